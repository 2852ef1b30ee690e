/* Stand-in for the Auction House mod (not served by any reachable registry): the market's data for one server, kept in memory: listings, orders, each owner's pending items
   (the mailbox) and messages, known player names and each owner's first balance of the day. */
package com.dtmpro621.createauctionhouse.service;

import com.dtmpro621.createauctionhouse.auction.Listing;
import com.dtmpro621.createauctionhouse.auction.Order;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class AuctionHouseSavedData {
    private static final Map<MinecraftServer, AuctionHouseSavedData> BY_SERVER = new WeakHashMap<>();

    private final Map<Long, Listing> listings = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<UUID, List<CompoundTag>> pendingItems = new HashMap<>();
    private final Map<UUID, List<String>> pendingMessages = new HashMap<>();
    private final Map<UUID, String> playerNames = new HashMap<>();
    private final Map<UUID, DayStart> dayStarts = new HashMap<>();
    private long nextId = 1;

    public static synchronized AuctionHouseSavedData get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, key -> new AuctionHouseSavedData());
    }

    /** Listings and orders draw their ids from one sequence. */
    public long nextId() {
        return nextId++;
    }

    public Collection<Listing> listings() {
        return listings.values();
    }

    public Collection<Order> orders() {
        return orders.values();
    }

    public Optional<Listing> getListing(long id) {
        return Optional.ofNullable(listings.get(id));
    }

    public Optional<Order> getOrder(long id) {
        return Optional.ofNullable(orders.get(id));
    }

    public void addListing(Listing listing) {
        listings.put(listing.id(), listing);
    }

    public void addOrder(Order order) {
        orders.put(order.id(), order);
    }

    public void removeListing(long id) {
        listings.remove(id);
    }

    public void removeOrder(long id) {
        orders.remove(id);
    }

    public void queuePendingItem(UUID ownerId, CompoundTag stackTag) {
        pendingItems.computeIfAbsent(ownerId, key -> new ArrayList<>()).add(stackTag);
    }

    public List<CompoundTag> pendingItems(UUID ownerId) {
        return pendingItems.getOrDefault(ownerId, List.of());
    }

    public int pendingItemCount(UUID ownerId) {
        return pendingItems(ownerId).size();
    }

    /** Null when the owner has no pending item at that index. */
    public CompoundTag pendingItemAt(UUID ownerId, int index) {
        List<CompoundTag> items = pendingItems(ownerId);
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** Later items move down one index. */
    public void removePendingItemAt(UUID ownerId, int index) {
        if (pendingItemAt(ownerId, index) != null) {
            pendingItems.get(ownerId).remove(index);
        }
    }

    public void queuePendingMessage(UUID ownerId, String message) {
        pendingMessages.computeIfAbsent(ownerId, key -> new ArrayList<>()).add(message);
    }

    public List<String> pendingMessages(UUID ownerId) {
        return pendingMessages.getOrDefault(ownerId, List.of());
    }

    public int pendingMessageCount(UUID ownerId) {
        return pendingMessages(ownerId).size();
    }

    public List<String> takePendingMessages(UUID ownerId) {
        List<String> messages = pendingMessages.remove(ownerId);
        return messages == null ? List.of() : messages;
    }

    public void rememberPlayerName(UUID id, String name) {
        playerNames.put(id, name);
    }

    public Optional<String> playerName(UUID id) {
        return Optional.ofNullable(playerNames.get(id));
    }

    /** The balance less the first balance seen for this owner today (UTC). */
    public long dayDelta(UUID id, long balance) {
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        DayStart start = dayStarts.get(id);
        if (start == null || start.day() != today) {
            start = new DayStart(today, balance);
            dayStarts.put(id, start);
        }
        return balance - start.balance();
    }

    private record DayStart(long day, long balance) {
    }
}
