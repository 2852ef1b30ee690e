/*
 * Gives item stacks to players: an online player gets them in the inventory, and a stack for an
 * offline player, or one the inventory refuses, is stored as a copy in Auction House saved data.
 * notifyPlayer applies the same online-or-queue rule to chat messages.
 */
package de.evnovik.forgestone.ahteamaccounts;

import com.dtmpro621.createauctionhouse.service.AuctionHouseSavedData;
import com.dtmpro621.createauctionhouse.util.AHCodecs;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Small item delivery helper: gives items to online players or queues them in Auction House
 * saved data.
 */
public final class AhItemDelivery {
    private AhItemDelivery() {
    }

    public static void deliverItem(MinecraftServer server, UUID playerId, ItemStack stack) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            // When add reports the stack did not fit, it is queued and the player is told in chat.
            if (!player.getInventory().add(stack)) {
                queuePendingItem(server, playerId, stack);
                notifyPlayer(server, playerId, "Auction House delivery queued because your inventory was full.");
            }
            return;
        }

        queuePendingItem(server, playerId, stack);
    }

    public static void notifyPlayer(MinecraftServer server, UUID playerId, String message) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.YELLOW), false);
            return;
        }

        AuctionHouseSavedData.get(server).queuePendingMessage(playerId, message);
    }

    public static void queuePendingItem(MinecraftServer server, UUID playerId, ItemStack stack) {
        // The stack is converted with AHCodecs.copyStackTag using the server's registry access
        // before it is stored.
        AuctionHouseSavedData.get(server).queuePendingItem(playerId, AHCodecs.copyStackTag(stack, server.registryAccess()));
    }
}
