/* Stand-in for Minecraft (the game is not served by any reachable registry): a player on the server; what the player is shown prints to the server console. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(gameProfile);
        this.server = server;
    }

    /** Chat and action bar both print as a line of the console. */
    public void displayClientMessage(Component message, boolean actionBar) {
        server.console.println("[" + getGameProfile().getName() + "] " + message.getString());
    }

    public HolderLookup.Provider registryAccess() {
        return server.registryAccess();
    }

    /** Operators hold every permission level; everyone else only level 0. */
    public boolean hasPermissions(int level) {
        return level <= 0 || server.getPlayerList().isOp(getGameProfile());
    }
}
