/* Stand-in for the Auction House mod (not served by any reachable registry): permission nodes; ah.admin belongs to operators, every other node to everyone. */
package com.dtmpro621.createauctionhouse.util;

import net.minecraft.server.level.ServerPlayer;

public final class AHPermissions {
    private AHPermissions() {
    }

    public static boolean has(ServerPlayer player, String node) {
        return player.hasPermissions("ah.admin".equals(node) ? 2 : 0);
    }
}
