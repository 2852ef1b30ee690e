/* Stand-in for the Auction House mod (not served by any reachable registry): an owner's spurs, by owner id or for a player's own id. */
package com.dtmpro621.createauctionhouse.currency;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SpurCurrency {
    private SpurCurrency() {
    }

    public static long balance(ServerPlayer player) {
        return balance(player.server, player.getUUID());
    }

    public static long balance(MinecraftServer server, UUID ownerId) {
        return NumismaticsCurrencyAdapter.account(ownerId).getBalance();
    }

    public static boolean withdraw(ServerPlayer player, long amount) {
        return withdraw(player.server, player.getUUID(), amount);
    }

    /** False, and nothing taken, when the balance does not cover the amount. */
    public static boolean withdraw(MinecraftServer server, UUID ownerId, long amount) {
        return NumismaticsCurrencyAdapter.account(ownerId).deduct(Math.toIntExact(amount));
    }

    public static void deposit(ServerPlayer player, long amount) {
        deposit(player.server, player.getUUID(), amount);
    }

    public static void deposit(MinecraftServer server, UUID ownerId, long amount) {
        NumismaticsCurrencyAdapter.account(ownerId).deposit(Math.toIntExact(amount));
    }
}
