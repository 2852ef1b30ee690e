/*
 * Keeps per-server routing state for the auction house: the creator UUID behind each listing and
 * order id, the deliveries waiting in each team's numbered mailbox slots, and text notices queued
 * for each player. One instance lives in the overworld's data storage; get loads it through load
 * or starts empty, and the storage writes it back through save once a mutator has called setDirty.
 * Save emits one list of compounds per map, and load reads those lists back, dropping entries that
 * lack their key fields.
 */
package de.evnovik.forgestone.ahteamaccounts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class AhTeamRoutingSavedData extends SavedData {
    /**
     * Storage key under which computeIfAbsent finds the saved file, so renaming it starts from
     * empty data and leaves the old file unread.
     */
    private static final String DATA_NAME = "ah_team_accounts_routing";

    /**
     * Listing id to creator; a repeated id keeps only the last creator stored.
     */
    private final Map<Long, UUID> listingCreators = new HashMap<>();
    private final Map<Long, UUID> orderCreators = new HashMap<>();
    /**
     * Team to mailbox slot index to delivery. Inner maps are TreeMaps, so slots stay sorted by
     * index. A team key is removed once its map is empty.
     */
    private final Map<UUID, Map<Integer, TeamMailboxDelivery>> teamMailboxDeliveries = new HashMap<>();
    /**
     * Player to notices in the order they were added. A player is only present while at least one
     * notice is queued.
     */
    private final Map<UUID, List<String>> pendingClaimNotices = new HashMap<>();

    public static AhTeamRoutingSavedData get(MinecraftServer server) {
        // Uses the overworld's storage whatever level the caller is in, so every dimension shares
        // this one instance.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                AhTeamRoutingSavedData::new,
                AhTeamRoutingSavedData::load
        ), DATA_NAME);
    }

    /**
     * Each list is read as a list of compounds. A missing key yields an empty list, so older
     * saves without a section still load.
     */
    private static AhTeamRoutingSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AhTeamRoutingSavedData data = new AhTeamRoutingSavedData();
        data.readRoutes(tag.getList("listing_creators", Tag.TAG_COMPOUND), data.listingCreators);
        data.readRoutes(tag.getList("order_creators", Tag.TAG_COMPOUND), data.orderCreators);
        data.readTeamMailboxDeliveries(tag.getList("team_mailbox_deliveries", Tag.TAG_COMPOUND));
        data.readPendingClaimNotices(tag.getList("pending_claim_notices", Tag.TAG_COMPOUND));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("listing_creators", writeRoutes(listingCreators));
        tag.put("order_creators", writeRoutes(orderCreators));
        tag.put("team_mailbox_deliveries", writeTeamMailboxDeliveries());
        tag.put("pending_claim_notices", writePendingClaimNotices());
        return tag;
    }

    /**
     * Overwrites any creator already stored for this id and marks dirty even if the value is
     * unchanged.
     */
    public void rememberListingCreator(long listingId, UUID creatorId) {
        listingCreators.put(listingId, creatorId);
        setDirty();
    }

    public void rememberOrderCreator(long orderId, UUID creatorId) {
        orderCreators.put(orderId, creatorId);
        setDirty();
    }

    public Optional<UUID> listingCreator(long listingId) {
        return Optional.ofNullable(listingCreators.get(listingId));
    }

    public Optional<UUID> orderCreator(long orderId) {
        return Optional.ofNullable(orderCreators.get(orderId));
    }

    /**
     * Marks dirty only when an entry was really removed, so forgetting an unknown id triggers no
     * save.
     */
    public void forgetListing(long listingId) {
        if (listingCreators.remove(listingId) != null) {
            setDirty();
        }
    }

    public void forgetOrder(long orderId) {
        if (orderCreators.remove(orderId) != null) {
            setDirty();
        }
    }

    /**
     * Replaces any delivery already at this index. Unlike removal, insertion does not shift other
     * slots.
     */
    public void rememberTeamMailboxDelivery(UUID teamId, int mailboxIndex, UUID creatorId, String teamName, String itemName) {
        teamMailboxDeliveries
                .computeIfAbsent(teamId, ignored -> new TreeMap<>())
                .put(mailboxIndex, new TeamMailboxDelivery(creatorId, teamName, itemName));
        setDirty();
    }

    /**
     * Returns the delivery that was in the slot, or empty. Even when the slot was vacant, the
     * team's later slots are still renumbered and the data marked dirty, provided the team has any
     * deliveries.
     */
    public Optional<TeamMailboxDelivery> removeTeamMailboxDelivery(UUID teamId, int mailboxIndex) {
        Map<Integer, TeamMailboxDelivery> deliveries = teamMailboxDeliveries.get(teamId);
        if (deliveries == null || deliveries.isEmpty()) {
            return Optional.empty();
        }

        // Removing first means the loop below only renumbers the remaining slots.
        TeamMailboxDelivery removed = deliveries.remove(mailboxIndex);
        // Mailbox slots after the removed one move down by one
        Map<Integer, TeamMailboxDelivery> shifted = new TreeMap<>();
        for (Map.Entry<Integer, TeamMailboxDelivery> entry : deliveries.entrySet()) {
            int index = entry.getKey();
            // Example: slots {0, 1, 3} with slot 1 removed leave {0, 3}. Slot 0 stays and 3
            // becomes 2, giving {0, 2}. Removing a vacant slot 2 from {0, 1, 3} still turns 3 into
            // 2.
            shifted.put(index > mailboxIndex ? index - 1 : index, entry.getValue());
        }
        // Drops the team entirely when its last slot is gone, which keeps empty teams out of the
        // saved list.
        if (shifted.isEmpty()) {
            teamMailboxDeliveries.remove(teamId);
        } else {
            teamMailboxDeliveries.put(teamId, shifted);
        }
        setDirty();
        return Optional.ofNullable(removed);
    }

    public void addClaimNotice(UUID playerId, String message) {
        pendingClaimNotices
                .computeIfAbsent(playerId, ignored -> new ArrayList<>())
                .add(message);
        setDirty();
    }

    /**
     * Removes all of the player's notices at once, so each notice is handed out a single time.
     * Returns an immutable copy. When nothing is queued it returns an empty list without marking
     * dirty.
     */
    public List<String> takeClaimNotices(UUID playerId) {
        List<String> notices = pendingClaimNotices.remove(playerId);
        if (notices == null) {
            return List.of();
        }
        setDirty();
        return List.copyOf(notices);
    }

    /**
     * Adds into the given map, so a duplicate id in the saved list ends with its last occurrence.
     */
    private void readRoutes(ListTag routes, Map<Long, UUID> target) {
        for (int i = 0; i < routes.size(); i++) {
            CompoundTag route = routes.getCompound(i);
            // Entries missing either field are skipped silently.
            if (route.contains("id", Tag.TAG_LONG) && route.hasUUID("creator")) {
                target.put(route.getLong("id"), route.getUUID("creator"));
            }
        }
    }

    /**
     * Entries are written in HashMap iteration order, not sorted by id.
     */
    private static ListTag writeRoutes(Map<Long, UUID> routes) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, UUID> entry : routes.entrySet()) {
            CompoundTag route = new CompoundTag();
            route.putLong("id", entry.getKey());
            route.putUUID("creator", entry.getValue());
            list.add(route);
        }
        return list;
    }

    /**
     * Skips team compounds without a team UUID. A team whose rows are all invalid is not kept.
     */
    private void readTeamMailboxDeliveries(ListTag teams) {
        for (int i = 0; i < teams.size(); i++) {
            CompoundTag teamTag = teams.getCompound(i);
            if (!teamTag.hasUUID("team")) {
                continue;
            }
            UUID teamId = teamTag.getUUID("team");
            Map<Integer, TeamMailboxDelivery> deliveries = new TreeMap<>();
            ListTag rows = teamTag.getList("deliveries", Tag.TAG_COMPOUND);
            for (int j = 0; j < rows.size(); j++) {
                CompoundTag row = rows.getCompound(j);
                // Rows without an int index or a creator are dropped.
                if (!row.contains("index", Tag.TAG_INT) || !row.hasUUID("creator")) {
                    continue;
                }
                // The name fields are not checked, so a row with only an index and a creator still
                // loads. A duplicate index keeps the later row.
                deliveries.put(
                        row.getInt("index"),
                        new TeamMailboxDelivery(
                                row.getUUID("creator"),
                                row.getString("team_name"),
                                row.getString("item_name")
                        )
                );
            }
            if (!deliveries.isEmpty()) {
                teamMailboxDeliveries.put(teamId, deliveries);
            }
        }
    }

    /**
     * Writes each team's rows in ascending slot order, because the inner maps are TreeMaps.
     */
    private ListTag writeTeamMailboxDeliveries() {
        ListTag teams = new ListTag();
        for (Map.Entry<UUID, Map<Integer, TeamMailboxDelivery>> teamEntry : teamMailboxDeliveries.entrySet()) {
            CompoundTag teamTag = new CompoundTag();
            teamTag.putUUID("team", teamEntry.getKey());
            ListTag rows = new ListTag();
            for (Map.Entry<Integer, TeamMailboxDelivery> deliveryEntry : teamEntry.getValue().entrySet()) {
                TeamMailboxDelivery delivery = deliveryEntry.getValue();
                CompoundTag row = new CompoundTag();
                row.putInt("index", deliveryEntry.getKey());
                row.putUUID("creator", delivery.creatorId());
                row.putString("team_name", delivery.teamName());
                row.putString("item_name", delivery.itemName());
                rows.add(row);
            }
            teamTag.put("deliveries", rows);
            teams.add(teamTag);
        }
        return teams;
    }

    /**
     * Skips player compounds without a UUID. Notices keep their saved order.
     */
    private void readPendingClaimNotices(ListTag players) {
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.getCompound(i);
            if (!playerTag.hasUUID("player")) {
                continue;
            }
            List<String> notices = new ArrayList<>();
            // A list of any other element type reads as empty.
            ListTag rows = playerTag.getList("notices", Tag.TAG_STRING);
            for (int j = 0; j < rows.size(); j++) {
                notices.add(rows.getString(j));
            }
            // Players with no readable notices are not restored, keeping the rule that listed
            // players have at least one notice.
            if (!notices.isEmpty()) {
                pendingClaimNotices.put(playerTag.getUUID("player"), notices);
            }
        }
    }

    private ListTag writePendingClaimNotices() {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, List<String>> entry : pendingClaimNotices.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("player", entry.getKey());
            ListTag rows = new ListTag();
            for (String notice : entry.getValue()) {
                rows.add(StringTag.valueOf(notice));
            }
            playerTag.put("notices", rows);
            players.add(playerTag);
        }
        return players;
    }

    /**
     * One pending mailbox delivery: the creator it routes back to, plus the team and item names
     * stored as given.
     */
    public record TeamMailboxDelivery(UUID creatorId, String teamName, String itemName) {
    }
}
