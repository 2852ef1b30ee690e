/*
 * Routes items into a team account's mailbox and tracks who sent them. Queuing records creator,
 * team name and item name in AhTeamRoutingSavedData under the index the item is expected to take
 * in the team's Auction House pending list, then stores the item and tells online trusted members.
 * Recording a claim removes that record and tells the creator who claimed, at once or on their
 * next login. Login also shows stored claim notices and pending counts for each usable team
 * mailbox.
 */
package de.evnovik.forgestone.ahteamaccounts;

import com.dtmpro621.createauctionhouse.service.AuctionHouseSavedData;

import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Mailbox behavior for team-account deliveries and mailbox claims.
 *
 * Pending delivered items are stored in Auction House saved data. This wrapper adds claim
 * metadata, member notifications and login reminders for team mailboxes.
 */
public final class AhTeamMailbox {
    private AhTeamMailbox() {
    }

    public static void queueTeamMailboxItem(MinecraftServer server, UUID teamId, UUID creatorId, ItemStack stack) {
        AuctionHouseSavedData auctionData = AuctionHouseSavedData.get(server);
        String teamName = teamName(teamId);
        // Read before queuing: with 3 items pending, the new delivery's record goes under index 3,
        // the slot it takes if queuing appends.
        int mailboxIndex = auctionData.pendingItemCount(teamId);
        AhTeamRoutingSavedData.get(server).rememberTeamMailboxDelivery(teamId, mailboxIndex, creatorId,
            teamName, stack.getHoverName().getString());
        AhItemDelivery.queuePendingItem(server, teamId, stack);
        notifyOnlineMembers(server, teamId, teamName, stack.getHoverName().getString());
    }

    public static void recordMailboxClaim(MinecraftServer server, UUID teamId, int mailboxIndex,
                                          UUID claimerId, String claimerName, boolean notifyCreator) {
        Optional<AhTeamRoutingSavedData.TeamMailboxDelivery> delivery =
            AhTeamRoutingSavedData.get(server).removeTeamMailboxDelivery(teamId, mailboxIndex);
        // No notice when notifying is off, no record exists for the index, or the claimer is the
        // creator.
        if (!notifyCreator || delivery.isEmpty() || delivery.get().creatorId().equals(claimerId)) {
            return;
        }

        String message = "Your delivery in team mailbox \"" + delivery.get().teamName()
            + "\" (" + delivery.get().itemName() + ") was claimed by " + claimerName + ".";
        notifyOrQueueClaimNotice(server, delivery.get().creatorId(), message);
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        AhTeamRoutingSavedData routes = AhTeamRoutingSavedData.get(player.server);
        // Stored claim notices are shown first, then one reminder per team mailbox with anything
        // pending.
        for (String notice : routes.takeClaimNotices(player.getUUID())) {
            player.displayClientMessage(Component.literal(notice).withStyle(ChatFormatting.YELLOW), false);
        }

        AuctionHouseSavedData auctionData = AuctionHouseSavedData.get(player.server);
        for (BankAccount account : AhAccountResolver.availableTeamAccounts(player.getUUID())) {
            int pendingItems = auctionData.pendingItemCount(account.id);
            int pendingMessages = auctionData.pendingMessageCount(account.id);
            if (pendingItems <= 0 && pendingMessages <= 0) {
                continue;
            }
            String label = AhAccountResolver.displayLabel(account);
            player.displayClientMessage(Component.literal("Team mailbox \"" + label + "\" has "
                + pendingItems + " item(s) waiting. Use /ah teammailbox " + label + " to claim.")
                .withStyle(ChatFormatting.YELLOW), false);
        }
    }

    private static void notifyOnlineMembers(MinecraftServer server, UUID teamId, String teamName, String itemName) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players in the remembered trust set are told; a player with no trust entry is
            // skipped.
            if (!AhAccountResolver.isIdCardTrusted(teamId, player.getUUID())) {
                continue;
            }
            player.displayClientMessage(Component.literal("Team mailbox \"" + teamName + "\" received "
                + itemName + ". Use /ah teammailbox " + teamName + " to claim.")
                .withStyle(ChatFormatting.YELLOW), false);
        }
    }

    /**
     * An offline creator gets the notice stored in routing saved data, shown by onPlayerLoggedIn.
     */
    private static void notifyOrQueueClaimNotice(MinecraftServer server, UUID playerId, String message) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.YELLOW), false);
            return;
        }
        AhTeamRoutingSavedData.get(server).addClaimNotice(playerId, message);
    }

    /**
     * Falls back to "Team Account" when the id is not a labelled BLAZE_BANKER account.
     */
    private static String teamName(UUID teamId) {
        return AhAccountResolver.teamAccountById(teamId)
            .map(AhAccountResolver::displayLabel)
            .orElse("Team Account");
    }
}
