/* Stand-in for the Auction House mod (not served by any reachable registry): the market's actions. Each
   action takes the player's screen request and returns the screen state with a "toast"; open and
   openMailbox show the state to the player as lines. Listings and orders cost price spurs an item; the
   Server Shop buys and sells every item at SERVER_SHOP_PRICE. Bought and returned items wait in the
   owner's mailbox (pending items). */
package com.dtmpro621.createauctionhouse.service;

import com.dtmpro621.createauctionhouse.auction.Listing;
import com.dtmpro621.createauctionhouse.auction.Order;
import com.dtmpro621.createauctionhouse.currency.NumismaticsCurrencyAdapter;
import com.dtmpro621.createauctionhouse.currency.SpurCurrency;
import com.dtmpro621.createauctionhouse.currency.SpurMoney;
import com.dtmpro621.createauctionhouse.util.AHCodecs;
import com.dtmpro621.createauctionhouse.util.AHPermissions;
import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AuctionHouseService {
    public static final long SERVER_SHOP_PRICE = 5;
    private static final NumismaticsCurrencyAdapter CURRENCY = new NumismaticsCurrencyAdapter();

    private AuctionHouseService() {
    }

    public static void open(ServerPlayer player) {
        CompoundTag state = buildState(player, new CompoundTag());
        show(player, "Auction House as " + state.getString("owner_name") + ": "
            + SpurMoney.formatWholeSpur(state.getLong("balance")) + " spurs");
        showRows(player, state.getList("listings", Tag.TAG_COMPOUND), row -> "Listing #" + row.getLong("id") + ": " + trade(row));
        showRows(player, state.getList("orders", Tag.TAG_COMPOUND), row -> "Order #" + row.getLong("id") + ": " + trade(row));
        showRows(player, state.getList("server_sell_rows", Tag.TAG_COMPOUND), row -> "Server Sell: " + row.getInt("count") + " "
            + row.getString("item") + (row.getBoolean("can_sell") ? "" : " (cannot sell)"));
        showRows(player, state.getList("baltop_rows", Tag.TAG_COMPOUND), row -> "Top #" + row.getInt("rank") + " " + row.getString("name")
            + ": " + row.getLong("balance") + " spurs (" + row.getLong("day_change") + " today)");
        show(player, "Your rank: #" + state.getInt("self_rank") + ", " + state.getLong("self_balance") + " spurs ("
            + state.getLong("self_delta") + " today)");
    }

    public static void openMailbox(ServerPlayer player) {
        CompoundTag state = buildMailboxState(player);
        ListTag items = state.getList("items", Tag.TAG_COMPOUND);
        show(player, "Mailbox of " + state.getString("owner_name") + ": " + items.size() + " item(s)");
        showRows(player, items, row -> "Slot " + row.getInt("index") + ": " + row.getInt("count") + " " + row.getString("item"));
        ListTag messages = state.getList("messages", Tag.TAG_STRING);
        for (int i = 0; i < messages.size(); i++) {
            show(player, "Message: " + messages.getString(i));
        }
    }

    public static CompoundTag queryFrom(CompoundTag request) {
        return request.getCompound("query");
    }

    public static CompoundTag buildState(ServerPlayer player, CompoundTag query) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        UUID owner = player.getUUID();
        CompoundTag state = new CompoundTag();
        state.putUUID("owner", owner);
        state.putString("owner_name", resolvePlayerName(player.server, data, owner));
        state.putLong("balance", SpurCurrency.balance(player));
        ListTag listings = new ListTag();
        for (Listing listing : data.listings()) {
            listings.add(tradeRow(listing.id(), listing.item(), listing.qty(), listing.price(),
                resolvePlayerName(player.server, data, listing.seller())));
        }
        state.put("listings", listings);
        ListTag orders = new ListTag();
        for (Order order : data.orders()) {
            orders.add(tradeRow(order.id(), order.item(), order.qty(), order.price(),
                resolvePlayerName(player.server, data, order.buyer())));
        }
        state.put("orders", orders);
        ListTag sellRows = new ListTag();
        buildServerShopSellRows(player, player.registryAccess(), query.getString("search")).forEach(sellRows::add);
        state.put("server_sell_rows", sellRows);
        putLeaderboards(state, player, data);
        return state;
    }

    public static CompoundTag buildMailboxState(ServerPlayer player) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        UUID owner = player.getUUID();
        CompoundTag state = new CompoundTag();
        state.putString("owner_name", resolvePlayerName(player.server, data, owner));
        ListTag items = new ListTag();
        List<CompoundTag> pending = data.pendingItems(owner);
        for (int i = 0; i < pending.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), pending.get(i));
            CompoundTag row = new CompoundTag();
            row.putInt("index", i);
            row.putString("item", stack.getItemId());
            row.putInt("count", stack.getCount());
            items.add(row);
        }
        state.put("items", items);
        ListTag messages = new ListTag();
        data.pendingMessages(owner).forEach(message -> messages.add(StringTag.valueOf(message)));
        state.put("messages", messages);
        return state;
    }

    /** request: item, qty, price, duration (seconds, 0 never expires). */
    public static CompoundTag createListing(ServerPlayer player, CompoundTag request) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        String item = request.getString("item");
        int qty = request.getInt("qty");
        long price = request.getLong("price");
        if (price <= 0 || !takeItems(player, item, qty)) {
            return withToast(player, request, "You need " + qty + " " + item + " and a price above 0.");
        }
        data.addListing(new Listing(data.nextId(), player.getUUID(), itemTag(player, item), qty, price, expiresAt(request)));
        return withToast(player, request, "Listed " + qty + " " + item + ".");
    }

    /** request: item, qty, price, duration (seconds, 0 never expires); qty * price is paid into escrow. */
    public static CompoundTag createOrder(ServerPlayer player, CompoundTag request) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        String item = request.getString("item");
        int qty = request.getInt("qty");
        long price = request.getLong("price");
        if (qty <= 0 || price <= 0 || !SpurCurrency.withdraw(player, qty * price)) {
            return withToast(player, request, "You cannot pay for that order.");
        }
        data.addOrder(new Order(data.nextId(), player.getUUID(), itemTag(player, item), qty, price, qty * price,
            expiresAt(request)));
        return withToast(player, request, "Ordered " + qty + " " + item + ".");
    }

    /** request: target_id. */
    public static CompoundTag buyListing(ServerPlayer player, CompoundTag request) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        Listing listing = data.getListing(request.getLong("target_id")).orElse(null);
        if (listing == null) {
            return withToast(player, request, "That listing is gone.");
        }
        long cost = listing.qty() * listing.price();
        if (!SpurCurrency.withdraw(player, cost)) {
            return withToast(player, request, "You cannot afford that listing.");
        }
        SpurCurrency.deposit(player.server, listing.seller(), cost);
        queuePendingItem(player.server, player.getUUID(), listing.item(player.registryAccess()).copyWithCount(listing.qty()));
        data.removeListing(listing.id());
        return withToast(player, request, "Bought listing #" + listing.id() + "; it waits in your mailbox.");
    }

    /** request: target_id. The filler hands over the items and takes the escrow. */
    public static CompoundTag fillOrder(ServerPlayer player, CompoundTag request) {
        MinecraftServer server = player.server;
        AuctionHouseSavedData data = AuctionHouseSavedData.get(server);
        Order order = data.getOrder(request.getLong("target_id")).orElse(null);
        if (order == null) {
            return withToast(player, request, "That order is gone.");
        }
        ItemStack stack = order.item(player.registryAccess()).copyWithCount(order.qty());
        if (!takeItems(player, stack.getItemId(), order.qty())) {
            return withToast(player, request, "You need " + order.qty() + " " + stack.getItemId() + ".");
        }
        SpurCurrency.deposit(player, order.escrowBalance());
        queuePendingItem(server, order.buyer(), stack);
        String notice = "Your order #" + order.id() + " for " + order.qty() + " " + stack.getItemId() + " was filled.";
        if (server.getPlayerList().getPlayer(order.buyer()) != null) {
            notifyPlayer(server, order.buyer(), notice);
        } else {
            queuePendingMessage(server, order.buyer(), notice);
        }
        data.removeOrder(order.id());
        return withToast(player, request, "Filled order #" + order.id() + " for " + order.escrowBalance() + " spurs.");
    }

    /** request: target_id. The seller or an ah.admin; the items go back to the seller's mailbox. */
    public static CompoundTag cancelListing(ServerPlayer player, CompoundTag request) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        Listing listing = data.getListing(request.getLong("target_id")).orElse(null);
        if (listing == null) {
            return withToast(player, request, "That listing is gone.");
        }
        if (!listing.seller().equals(player.getUUID()) && !AHPermissions.has(player, "ah.admin")) {
            return withToast(player, request, "You cannot cancel that listing.");
        }
        queuePendingItem(player.server, listing.seller(), listing.item(player.registryAccess()).copyWithCount(listing.qty()));
        data.removeListing(listing.id());
        return withToast(player, request, "Listing cancelled.");
    }

    /** request: target_id. The buyer or an ah.admin; the escrow goes back to the buyer. */
    public static CompoundTag cancelOrder(ServerPlayer player, CompoundTag request) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        Order order = data.getOrder(request.getLong("target_id")).orElse(null);
        if (order == null) {
            return withToast(player, request, "That order is gone.");
        }
        if (!order.buyer().equals(player.getUUID()) && !AHPermissions.has(player, "ah.admin")) {
            return withToast(player, request, "You cannot cancel that order.");
        }
        SpurCurrency.deposit(player.server, order.buyer(), order.escrowBalance());
        data.removeOrder(order.id());
        return withToast(player, request, "Order cancelled.");
    }

    /** request: item, qty. */
    public static CompoundTag sellServerShop(ServerPlayer player, CompoundTag request) {
        String item = request.getString("item");
        int qty = request.getInt("qty");
        if (!takeItems(player, item, qty)) {
            return withToast(player, request, "You need " + qty + " " + item + ".");
        }
        SpurCurrency.deposit(player, qty * SERVER_SHOP_PRICE);
        return withToast(player, request, "Sold " + qty + " " + item + " for " + qty * SERVER_SHOP_PRICE + " spurs.");
    }

    /** request: item, qty. */
    public static CompoundTag buyServerShop(ServerPlayer player, CompoundTag request) {
        String item = request.getString("item");
        int qty = request.getInt("qty");
        if (qty <= 0 || !SpurCurrency.withdraw(player, qty * SERVER_SHOP_PRICE)) {
            return withToast(player, request, "You cannot afford that.");
        }
        queuePendingItem(player.server, player.getUUID(), new ItemStack(item, qty));
        return withToast(player, request, "Bought " + qty + " " + item + "; it waits in your mailbox.");
    }

    /** One row a held item, with the Server Shop's price, for items whose id holds the search text. */
    public static List<CompoundTag> buildServerShopSellRows(ServerPlayer player, HolderLookup.Provider registries, String search) {
        Map<String, Integer> held = new TreeMap<>();
        player.getInventory().items.forEach(stack -> held.merge(stack.getItemId(), stack.getCount(), Integer::sum));
        List<CompoundTag> rows = new ArrayList<>();
        held.forEach((item, count) -> {
            if (item.contains(search.toLowerCase(Locale.ROOT))) {
                CompoundTag row = new CompoundTag();
                row.putString("item", item);
                row.putInt("count", count);
                row.putLong("price", SERVER_SHOP_PRICE);
                row.putBoolean("can_sell", true);
                rows.add(row);
            }
        });
        return rows;
    }

    /** request: mailbox_index. An empty slot is cleared; a stack that fits only in part leaves the rest in the slot. */
    public static CompoundTag mailboxClaim(ServerPlayer player, CompoundTag request) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        UUID owner = player.getUUID();
        int index = request.getInt("mailbox_index");
        CompoundTag pending = data.pendingItemAt(owner, index);
        if (pending == null) {
            return withToast(player, request, "Nothing waits in that slot.");
        }
        ItemStack stack = ItemStack.parseOptional(player.registryAccess(), pending);
        boolean empty = stack.isEmpty();
        String claimed = stack.getCount() + " " + stack.getItemId();
        if (!empty && !player.getInventory().add(stack)) {
            pending.putInt("count", stack.getCount()); // what did not fit stays in the slot
            return withToast(player, request, "Your inventory is full.");
        }
        data.removePendingItemAt(owner, index);
        return withToast(player, request, empty ? "Cleared an empty slot." : "Claimed " + claimed + ".");
    }

    /** baltop_rows of every balance, richest first, and the owner's own rank, balance and day change. */
    public static void putLeaderboards(CompoundTag state, ServerPlayer player, AuctionHouseSavedData data) {
        List<Map.Entry<UUID, Long>> ranked = new ArrayList<>(CURRENCY.leaderboardBalances(player.server).entrySet());
        ranked.sort(Map.Entry.<UUID, Long>comparingByValue().reversed());
        UUID self = player.getUUID();
        ListTag rows = new ListTag();
        int selfRank = 0;
        for (int i = 0; i < ranked.size(); i++) {
            UUID id = ranked.get(i).getKey();
            long balance = ranked.get(i).getValue();
            CompoundTag row = new CompoundTag();
            row.putUUID("uuid", id);
            row.putInt("rank", i + 1);
            row.putString("name", resolvePlayerName(player.server, data, id));
            row.putLong("balance", balance);
            row.putLong("day_change", data.dayDelta(id, balance));
            rows.add(row);
            if (id.equals(self)) {
                selfRank = i + 1;
            }
        }
        long selfBalance = SpurCurrency.balance(player);
        state.put("baltop_rows", rows);
        state.putInt("self_rank", selfRank);
        state.putLong("self_balance", selfBalance);
        state.putLong("self_delta", data.dayDelta(self, selfBalance));
    }

    public static String resolvePlayerName(MinecraftServer server, AuctionHouseSavedData data, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            return online.getGameProfile().getName();
        }
        return server.getProfileCache().get(id).map(GameProfile::getName).or(() -> data.playerName(id)).orElse("Unknown");
    }

    /** Due listings go back to the seller's mailbox. */
    public static void expireListings(MinecraftServer server) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(server);
        for (Listing listing : new ArrayList<>(data.listings())) {
            if (isDue(listing.expiresAt())) {
                queuePendingItem(server, listing.seller(), listing.item(server.registryAccess()).copyWithCount(listing.qty()));
                data.removeListing(listing.id());
            }
        }
    }

    /** Due orders pay their escrow back to the buyer. */
    public static void expireOrders(MinecraftServer server) {
        AuctionHouseSavedData data = AuctionHouseSavedData.get(server);
        for (Order order : new ArrayList<>(data.orders())) {
            if (isDue(order.expiresAt())) {
                SpurCurrency.deposit(server, order.buyer(), order.escrowBalance());
                data.removeOrder(order.id());
            }
        }
    }

    public static void queuePendingItem(MinecraftServer server, UUID ownerId, ItemStack stack) {
        AuctionHouseSavedData.get(server).queuePendingItem(ownerId, AHCodecs.copyStackTag(stack, server.registryAccess()));
    }

    public static void queuePendingMessage(MinecraftServer server, UUID ownerId, String message) {
        AuctionHouseSavedData.get(server).queuePendingMessage(ownerId, message);
    }

    /** Shown at once to an online player, else kept until the owner's next login. */
    public static void notifyPlayer(MinecraftServer server, UUID ownerId, String message) {
        ServerPlayer player = server.getPlayerList().getPlayer(ownerId);
        if (player != null) {
            show(player, message);
        } else {
            queuePendingMessage(server, ownerId, message);
        }
    }

    /** The player is shown their own pending messages, which are then cleared. */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AuctionHouseSavedData.get(player.server).takePendingMessages(player.getUUID()).forEach(message -> show(player, message));
        }
    }

    private static CompoundTag withToast(ServerPlayer player, CompoundTag request, String toast) {
        CompoundTag state = buildState(player, queryFrom(request));
        state.putString("toast", toast);
        return state;
    }

    /** Takes qty of the item from the player's inventory, or nothing when the player holds fewer. */
    private static boolean takeItems(ServerPlayer player, String item, int qty) {
        List<ItemStack> items = player.getInventory().items;
        if (qty <= 0 || items.stream().filter(stack -> stack.getItemId().equals(item)).mapToInt(ItemStack::getCount).sum() < qty) {
            return false;
        }
        int left = qty;
        for (Iterator<ItemStack> slots = items.iterator(); slots.hasNext() && left > 0; ) {
            ItemStack stack = slots.next();
            if (stack.getItemId().equals(item)) {
                int taken = Math.min(left, stack.getCount());
                stack.setCount(stack.getCount() - taken);
                left -= taken;
                if (stack.isEmpty()) {
                    slots.remove();
                }
            }
        }
        return true;
    }

    private static CompoundTag itemTag(ServerPlayer player, String item) {
        return AHCodecs.copyStackTag(new ItemStack(item, 1), player.registryAccess());
    }

    private static long expiresAt(CompoundTag request) {
        int duration = request.getInt("duration");
        return duration == 0 ? 0 : Instant.now().getEpochSecond() + duration;
    }

    private static boolean isDue(long expiresAt) {
        return expiresAt > 0 && expiresAt <= Instant.now().getEpochSecond();
    }

    private static CompoundTag tradeRow(long id, CompoundTag item, int qty, long price, String by) {
        CompoundTag row = new CompoundTag();
        row.putLong("id", id);
        row.putString("item", item.getString("id"));
        row.putInt("qty", qty);
        row.putLong("price", price);
        row.putString("by", by);
        return row;
    }

    private static String trade(CompoundTag row) {
        return row.getInt("qty") + " " + row.getString("item") + " at " + row.getLong("price") + " spurs each, by "
            + row.getString("by");
    }

    private static void showRows(ServerPlayer player, ListTag rows, Function<CompoundTag, String> line) {
        for (int i = 0; i < rows.size(); i++) {
            show(player, line.apply(rows.getCompound(i)));
        }
    }

    private static void show(ServerPlayer player, String text) {
        player.displayClientMessage(Component.literal(text), false);
    }
}
