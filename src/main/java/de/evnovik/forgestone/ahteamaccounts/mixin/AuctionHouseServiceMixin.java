/*
 * Mixin into the auction house service that swaps a player's own id for their active account id
 * wherever the service reads the id, withdraws, deposits or reads a balance, so a member acting
 * for a team trades under the team's id. Thread-local fields carry context from HEAD injections to
 * redirects inside the same call: the creating member, the server, the fill recipient and a
 * mailbox-claim snapshot. Matching RETURN injections clear that context. AhTeamRoutingSavedData
 * maps listing and order ids to the member who created them. The cancel, fill and expiry hooks
 * read that map to route items, escrow and notices, then forget the entry. The leaderboard hooks
 * rebuild the ranks after dropping closed or stale team rows.
 */
package de.evnovik.forgestone.ahteamaccounts.mixin;

import com.dtmpro621.createauctionhouse.auction.Listing;
import com.dtmpro621.createauctionhouse.auction.Order;
import com.dtmpro621.createauctionhouse.currency.SpurCurrency;
import com.dtmpro621.createauctionhouse.currency.SpurMoney;
import com.dtmpro621.createauctionhouse.service.AuctionHouseSavedData;
import com.dtmpro621.createauctionhouse.service.AuctionHouseService;
import com.dtmpro621.createauctionhouse.util.AHPermissions;

import de.evnovik.forgestone.ahteamaccounts.AhAccountResolver;
import de.evnovik.forgestone.ahteamaccounts.AhItemDelivery;
import de.evnovik.forgestone.ahteamaccounts.AhTeamMailbox;
import de.evnovik.forgestone.ahteamaccounts.AhTeamRoutingSavedData;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes Auction House flows through the player's *active* account, so a member acting as a team
 * trades "as the team": listings, orders, payouts and balances use the team account. Server Sell
 * is disabled for team accounts.
 *
 * <p>Listings and orders created under a team remember the member who created them. Cancelled or
 * expired team listings and orders, and items from filled team orders, are returned to that
 * creator directly or through the team mailbox.
 */
@Mixin(value = AuctionHouseService.class, remap = false)
public abstract class AuctionHouseServiceMixin {

    /** Member creating a listing/order while acting under a team account. */
    private static final ThreadLocal<ServerPlayer> ahTeamAccounts$teamCreationActor = new ThreadLocal<>();
    /** Where a fillOrder delivery should go. Non-null only while fillOrder runs. */
    private static final ThreadLocal<UUID> ahTeamAccounts$orderItemRecipient = new ThreadLocal<>();
    /** Server for the currently executing action. */
    private static final ThreadLocal<MinecraftServer> ahTeamAccounts$actionServer = new ThreadLocal<>();
    /** Captured before mailboxClaim removes the stack from the pending queue. */
    private static final ThreadLocal<MailboxClaimContext> ahTeamAccounts$mailboxClaim = new ThreadLocal<>();

    /**
     * Snapshot taken by rememberTeamMailboxClaim before the original code removes the pending
     * stack. trackTeamMailboxClaim records a claim only when the team id and index here match the
     * arguments of the actual removePendingItemAt call. stackWasEmpty tells recordMailboxClaim
     * whether anything was really taken.
     */
    private record MailboxClaimContext(
            MinecraftServer server,
            UUID teamId,
            int index,
            boolean stackWasEmpty,
            UUID claimerId,
            String claimerName) {
    }

    /* ------------------------------------------------------------------ *
     *  Vendor account = the player's ACTIVE account (team account while
     *  acting as a team). Every getUUID() call in the listed methods
     *  resolves to the active account instead.
     * ------------------------------------------------------------------ */

    @Redirect(
            method = {
                    "buildState", "mailboxClaim", "buildMailboxState",
                    "createListing", "createOrder", "buyListing", "buyServerShop",
                    "sellServerShop", "fillOrder", "cancelListing", "cancelOrder",
                    "buildListingRows", "buildServerShopSellRows", "buildOrderRows",
                    "buildTxHistoryRows", "buildHistoryTransactionRows",
                    "buildHistoryMainRows", "buildHistoryServerRows",
                    "buildMarketTxHistoryRows", "buildOverviewServerSellTx",
                    "putLeaderboards",
            },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;getUUID()Ljava/util/UUID;"))
    private static UUID ahTeamAccounts$useActiveOwnerId(final ServerPlayer player) {
        // Every ownership check, own-row lookup and id the listed methods store now sees the
        // active account. The handler methods in this mixin are not in that list, so their own
        // getUUID calls still return the member's personal id, and several hooks rely on that
        // difference.
        return AhAccountResolver.activeOwnerId(player);
    }

    /* ------------------------------------------------------------------ *
     *  Withdrawals and deposits resolve against the same active account.
     * ------------------------------------------------------------------ */

    /** Buyer spur is withdrawn from the active account. */
    @Redirect(
            method = {"createOrder", "buyListing", "buyServerShop"},
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/currency/SpurCurrency;withdraw(Lnet/minecraft/server/level/ServerPlayer;J)Z"))
    private static boolean ahTeamAccounts$withdrawFromActiveAccount(final ServerPlayer player, final long amount) {
        // The boolean result is passed back unchanged, so the original insufficient-funds branch
        // still runs, but against the active account's balance rather than the member's.
        return SpurCurrency.withdraw(
                player.server,
                AhAccountResolver.activeOwnerId(player),
                amount);
    }

    /** Proceeds land on the active account. */
    @Redirect(
            method = {"buyServerShop", "sellServerShop", "fillOrder"},
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/currency/SpurCurrency;deposit(Lnet/minecraft/server/level/ServerPlayer;J)V"))
    private static void ahTeamAccounts$depositToActiveAccount(final ServerPlayer player, final long amount) {
        // A team member who fills an order or sells to the server shop is paid into the team
        // account, not into their personal balance.
        SpurCurrency.deposit(player.server, AhAccountResolver.activeOwnerId(player), amount);
    }

    /* ------------------------------------------------------------------ *
     *  Listings/orders created under a team account remember the acting
     *  member as their creator.
     * ------------------------------------------------------------------ */

    @Inject(method = {"createListing", "createOrder"}, at = @At("HEAD"))
    private static void ahTeamAccounts$rememberTeamCreationActor(final ServerPlayer player,
                                                                 final CompoundTag request,
                                                                 final CallbackInfoReturnable<CompoundTag> cir) {
        // If the active id equals the personal id, the player is trading as themselves, so no
        // creator needs to be remembered.
        if (AhAccountResolver.activeOwnerId(player).equals(player.getUUID())) {
            // Clears any value left on this thread, so the addListing and addOrder redirects below
            // record nothing for a personal trade.
            ahTeamAccounts$teamCreationActor.remove();
            return;
        }
        // Read by recordTeamListingCreator and recordTeamOrderCreator later in this same
        // createListing or createOrder call.
        ahTeamAccounts$teamCreationActor.set(player);
    }

    /**
     * Clears the actor when the call returns, so a later personal call on this thread cannot pick
     * up a stale member.
     */
    @Inject(method = {"createListing", "createOrder"}, at = @At("RETURN"))
    private static void ahTeamAccounts$clearTeamCreationActor(final ServerPlayer player,
                                                              final CompoundTag request,
                                                              final CallbackInfoReturnable<CompoundTag> cir) {
        ahTeamAccounts$teamCreationActor.remove();
    }

    @Redirect(
            method = "createListing",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseSavedData;addListing(Lcom/dtmpro621/createauctionhouse/auction/Listing;)V"))
    private static void ahTeamAccounts$recordTeamListingCreator(final AuctionHouseSavedData data,
                                                                final Listing listing) {
        // The listing is stored first, and the route is written only afterwards.
        data.addListing(listing);
        final ServerPlayer actor = ahTeamAccounts$teamCreationActor.get();
        // Because of the getUUID redirect, the listing's seller is already the team id. A route is
        // written only when that seller differs from the member's personal id.
        if (actor != null && !listing.seller().equals(actor.getUUID())) {
            // Maps the listing id to the member's personal id, so a cancel or expiry can later
            // send the items back to that member.
            AhTeamRoutingSavedData.get(actor.server).rememberListingCreator(listing.id(), actor.getUUID());
        }
    }

    @Redirect(
            method = "createOrder",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseSavedData;addOrder(Lcom/dtmpro621/createauctionhouse/auction/Order;)V"))
    private static void ahTeamAccounts$recordTeamOrderCreator(final AuctionHouseSavedData data,
                                                              final Order order) {
        // Same pattern as for listings: the order is stored first, then its creator is remembered
        // if the buyer is a team id.
        data.addOrder(order);
        final ServerPlayer actor = ahTeamAccounts$teamCreationActor.get();
        if (actor != null && !order.buyer().equals(actor.getUUID())) {
            AhTeamRoutingSavedData.get(actor.server).rememberOrderCreator(order.id(), actor.getUUID());
        }
    }

    /** Server Sell is disabled while acting as a team account. */
    @Inject(method = "sellServerShop", at = @At("HEAD"), cancellable = true)
    private static void ahTeamAccounts$blockServerSellForTeamAccounts(final ServerPlayer player,
                                                                      final CompoundTag tag,
                                                                      final CallbackInfoReturnable<CompoundTag> cir) {
        // Personal accounts fall through to the normal Server Sell code.
        if (AhAccountResolver.activeOwnerId(player).equals(player.getUUID())) return;
        // Rebuilds the screen state from the request's query, so the view refreshes and shows the
        // toast. Setting the return value cancels the original body, so no items are taken and
        // nothing is paid.
        final CompoundTag replacement = AuctionHouseService.buildState(
                player,
                AuctionHouseService.queryFrom(tag));
        replacement.putString("toast", "Team accounts cannot use Server Sell.");
        cir.setReturnValue(replacement);
    }

    /** The server-sell row list also enables per-row "can sell?" — block it for team accounts. */
    @Inject(method = "buildServerShopSellRows", at = @At("RETURN"))
    private static void ahTeamAccounts$disableServerSellRowsForTeamAccounts(final ServerPlayer player,
                                                                            final HolderLookup.Provider registries,
                                                                            final String search,
                                                                            final CallbackInfoReturnable<List<CompoundTag>> cir) {
        if (AhAccountResolver.activeOwnerId(player).equals(player.getUUID())) return;
        // Changes the returned row tags in place, so the caller receives the same list with every
        // row marked unsellable.
        for (final CompoundTag row : cir.getReturnValue()) row.putBoolean("can_sell", false);
    }

    /* ------------------------------------------------------------------ *
     *  Mailbox: claims from a team account's pending queue are recorded
     *  with the member who claimed them.
     * ------------------------------------------------------------------ */

    @Inject(method = "mailboxClaim", at = @At("HEAD"))
    private static void ahTeamAccounts$rememberTeamMailboxClaim(final ServerPlayer player,
                                                                final CompoundTag request,
                                                                final CallbackInfoReturnable<CompoundTag> cir) {
        // Cleared first, so a snapshot from an earlier claim can never match this one.
        ahTeamAccounts$mailboxClaim.remove();
        final UUID active = AhAccountResolver.activeOwnerId(player);
        // Only claims made from a live team account's queue are tracked. Personal claims and
        // unknown ids skip the snapshot.
        if (active.equals(player.getUUID()) || AhAccountResolver.teamAccountById(active).isEmpty()) return;
        // A missing or non-int index gives -1, and the claim goes untracked.
        final int index = request.contains("mailbox_index", Tag.TAG_INT) ? request.getInt("mailbox_index") : -1;
        if (index < 0) return;
        final var data = AuctionHouseSavedData.get(player.server);
        // Read now, because the original claim removes the entry before any later hook could see
        // it.
        final CompoundTag pendingTag = data.pendingItemAt(active, index);
        // parseOptional turns an empty or unreadable tag into an empty stack. That makes
        // stackWasEmpty true, and the claim is then recorded as taking nothing.
        final ItemStack stack = ItemStack.parseOptional(player.registryAccess(), pendingTag);

        // Stores the member's personal id and profile name as the claimer, not the team id.
        ahTeamAccounts$mailboxClaim.set(new MailboxClaimContext(
                player.server, active, index, stack.isEmpty(), player.getUUID(), player.getGameProfile().getName()));
    }

    @Inject(method = "mailboxClaim", at = @At("RETURN"))
    private static void ahTeamAccounts$clearTeamMailboxClaim(final ServerPlayer player,
                                                             final CompoundTag request,
                                                             final CallbackInfoReturnable<CompoundTag> cir) {
        ahTeamAccounts$mailboxClaim.remove();
    }

    @Redirect(
            method = "mailboxClaim",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseSavedData;removePendingItemAt(Ljava/util/UUID;I)V"))
    private static void ahTeamAccounts$trackTeamMailboxClaim(final AuctionHouseSavedData data,
                                                             final UUID playerId,
                                                             final int index) {
        final MailboxClaimContext claim = ahTeamAccounts$mailboxClaim.get();
        // Any other removal in mailboxClaim, or one with a different account or index, passes
        // through without a record.
        if (claim != null && claim.teamId().equals(playerId) && claim.index() == index) {
            // The last argument is true only when the captured stack had contents.
            AhTeamMailbox.recordMailboxClaim(
                    claim.server(),
                    playerId,
                    index,
                    claim.claimerId(),
                    claim.claimerName(),
                    !claim.stackWasEmpty());
        }
        // The original removal always runs, whether or not the claim was recorded.
        data.removePendingItemAt(playerId, index);
    }

    /* ------------------------------------------------------------------ *
     *  Team listings and orders: cancelled, filled and expired ones are
     *  routed to the member who created them, and their routes are
     *  forgotten once they are removed.
     * ------------------------------------------------------------------ */

    @Inject(method = "buyListing", at = @At("HEAD"))
    private static void ahTeamAccounts$rememberListingActionServer(final ServerPlayer player,
                                                                   final CompoundTag request,
                                                                   final CallbackInfoReturnable<CompoundTag> cir) {
        // removeListing receives only the listing id, so the server has to travel through this
        // thread-local for the route lookup.
        ahTeamAccounts$actionServer.set(player.server);
    }

    @Inject(method = "buyListing", at = @At("RETURN"))
    private static void ahTeamAccounts$clearListingActionServer(final ServerPlayer player,
                                                                final CompoundTag request,
                                                                final CallbackInfoReturnable<CompoundTag> cir) {
        ahTeamAccounts$actionServer.remove();
    }

    @Redirect(
            method = "buyListing",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseSavedData;removeListing(J)V"))
    private static void ahTeamAccounts$removeSoldListingRoute(final AuctionHouseSavedData data,
                                                              final long listingId) {
        // The route is forgotten only after the sold listing has left the service data.
        data.removeListing(listingId);
        final MinecraftServer server = ahTeamAccounts$actionServer.get();
        // Outside a buyListing call the thread-local is empty, and then only the removal happens.
        if (server != null) AhTeamRoutingSavedData.get(server).forgetListing(listingId);
    }

    /**
     * Replaces the cancel flow for team listings. Ordinary listings return early and keep the
     * original behaviour.
     */
    @Inject(method = "cancelListing", at = @At("HEAD"), cancellable = true)
    private static void ahTeamAccounts$cancelTeamListingToCreator(final ServerPlayer player,
                                                                  final CompoundTag request,
                                                                  final CallbackInfoReturnable<CompoundTag> cir) {
        final AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        // An unknown target id falls through, so the original code produces its own response.
        final Listing listing = data.getListing(request.getLong("target_id")).orElse(null);
        if (listing == null) return;

        final AhTeamRoutingSavedData routes = AhTeamRoutingSavedData.get(player.server);
        final Optional<UUID> creator = routes.listingCreator(listing.id());
        // A listing counts as a team listing if a creator route exists or its seller is a live or
        // known-closed team account. The closed-team case lets listings of a closed team still be
        // cancelled through this path.
        final boolean teamListing = creator.isPresent()
                || AhAccountResolver.teamAccountById(listing.seller()).isPresent()
                || AhAccountResolver.isKnownClosedTeamAccount(listing.seller());
        if (!teamListing) return; // Ordinary player listing: use vanilla cancel behavior.

        final CompoundTag query = AuctionHouseService.queryFrom(request);
        // The active account must own the listing, or the player must hold ah.admin. A member
        // acting as the team passes this check. The same member acting personally does not.
        if (!listing.seller().equals(AhAccountResolver.activeOwnerId(player))
                && !AHPermissions.has(player, "ah.admin")) {
            final CompoundTag denied = AuctionHouseService.buildState(player, query);
            denied.putString("toast", "You cannot cancel that listing.");
            cir.setReturnValue(denied);
            return;
        }

        // Goes to the recorded creator. With no route, for example on a closed team's listing, the
        // items go to the member who cancels.
        final UUID recipient = creator.orElse(player.getUUID());
        // Rebuilds the full stack at the listing's quantity, for example qty 32 gives a copy of 32
        // items.
        final ItemStack stack = listing.item(player.registryAccess()).copyWithCount(listing.qty());
        AhItemDelivery.deliverItem(player.server, recipient, stack);
        // A notice is sent only when someone other than the canceller receives the items.
        if (!recipient.equals(player.getUUID())) {
            AhItemDelivery.notifyPlayer(
                    player.server,
                    recipient,
                    "Team listing #" + listing.id() + " was cancelled and returned.");
        }
        // The listing and its route are removed only after the items were delivered.
        data.removeListing(listing.id());
        routes.forgetListing(listing.id());

        final CompoundTag state = AuctionHouseService.buildState(player, query);
        state.putString("toast", "Listing cancelled.");
        cir.setReturnValue(state);
    }

    /**
     * Prepares the fill redirects. If the order is missing or has no route, the recipient stays
     * null and every redirect falls back to the original target id.
     */
    @Inject(method = "fillOrder", at = @At("HEAD"))
    private static void ahTeamAccounts$rememberOrderItemRecipient(final ServerPlayer player,
                                                                  final CompoundTag request,
                                                                  final CallbackInfoReturnable<CompoundTag> cir) {
        ahTeamAccounts$actionServer.set(player.server);
        ahTeamAccounts$orderItemRecipient.remove();
        final AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        data.getOrder(request.getLong("target_id"))
                .flatMap(order -> AhTeamRoutingSavedData.get(player.server).orderCreator(order.id()))
                .ifPresent(ahTeamAccounts$orderItemRecipient::set);
    }

    @Inject(method = "fillOrder", at = @At("RETURN"))
    private static void ahTeamAccounts$clearOrderItemRecipient(final ServerPlayer player,
                                                               final CompoundTag request,
                                                               final CallbackInfoReturnable<CompoundTag> cir) {
        // Both values are cleared together, because the fill redirects read both.
        ahTeamAccounts$orderItemRecipient.remove();
        ahTeamAccounts$actionServer.remove();
    }

    @Redirect(
            method = "fillOrder",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseService;queuePendingItem(Lnet/minecraft/server/MinecraftServer;Ljava/util/UUID;Lnet/minecraft/world/item/ItemStack;)V"))
    private static void ahTeamAccounts$routeFilledOrderItem(final MinecraftServer server,
                                                            final UUID playerId,
                                                            final ItemStack stack) {
        // Example: the team fills a member's order. If the member is online, the stack is
        // delivered straight to them. If they are offline, it is queued in the team mailbox under
        // the account id and tagged with the member. Without a route, the stack goes to the
        // original id through AhItemDelivery instead of the pending queue.
        final UUID recipient = ahTeamAccounts$orderItemRecipient.get();
        if (recipient == null) {
            AhItemDelivery.deliverItem(server, playerId, stack);
        } else if (server.getPlayerList().getPlayer(recipient) != null) {
            AhItemDelivery.deliverItem(server, recipient, stack);
        } else {
            AhTeamMailbox.queueTeamMailboxItem(server, playerId, recipient, stack);
        }
    }

    @Redirect(
            method = "fillOrder",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseService;queuePendingMessage(Lnet/minecraft/server/MinecraftServer;Ljava/util/UUID;Ljava/lang/String;)V"))
    private static void ahTeamAccounts$routeFilledOrderPendingMessage(final MinecraftServer server,
                                                                      final UUID playerId,
                                                                      final String message) {
        // Instead of queueing the message, this sends it immediately through AhItemDelivery, to
        // the creator if one is recorded and online, otherwise to the original id. If a creator is
        // recorded but offline, no message is sent here.
        final UUID recipient = ahTeamAccounts$orderItemRecipient.get();
        if (recipient == null || server.getPlayerList().getPlayer(recipient) != null) {
            AhItemDelivery.notifyPlayer(server, recipient != null ? recipient : playerId, message);
        }
    }

    @Redirect(
            method = "fillOrder",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseService;notifyPlayer(Lnet/minecraft/server/MinecraftServer;Ljava/util/UUID;Ljava/lang/String;)V"))
    private static void ahTeamAccounts$routeFilledOrderNotice(final MinecraftServer server,
                                                              final UUID playerId,
                                                              final String message) {
        // Uses the same routing rule as the pending message above, applied to the fill's direct
        // notice.
        final UUID recipient = ahTeamAccounts$orderItemRecipient.get();
        if (recipient == null || server.getPlayerList().getPlayer(recipient) != null) {
            AhItemDelivery.notifyPlayer(server, recipient != null ? recipient : playerId, message);
        }
    }

    @Redirect(
            method = "fillOrder",
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/service/AuctionHouseSavedData;removeOrder(J)V"))
    private static void ahTeamAccounts$removeFilledOrderRoute(final AuctionHouseSavedData data,
                                                              final long orderId) {
        // Removal means the order is finished, so its route is dropped as well. This is guarded by
        // the server thread-local set at the head of fillOrder.
        data.removeOrder(orderId);
        final MinecraftServer server = ahTeamAccounts$actionServer.get();
        if (server != null) AhTeamRoutingSavedData.get(server).forgetOrder(orderId);
    }

    /**
     * Only orders with a recorded creator are handled here. Any other order, including a team
     * order without a route, keeps the original cancel and refund.
     */
    @Inject(method = "cancelOrder", at = @At("HEAD"), cancellable = true)
    private static void ahTeamAccounts$cancelTeamOrderToCreator(final ServerPlayer player,
                                                                final CompoundTag request,
                                                                final CallbackInfoReturnable<CompoundTag> cir) {
        final AuctionHouseSavedData data = AuctionHouseSavedData.get(player.server);
        final Order order = data.getOrder(request.getLong("target_id")).orElse(null);
        if (order == null) return;

        final AhTeamRoutingSavedData routes = AhTeamRoutingSavedData.get(player.server);
        final Optional<UUID> creator = routes.orderCreator(order.id());
        if (creator.isEmpty()) return; // Ordinary order: use vanilla cancel / refund behavior.

        final CompoundTag query = AuctionHouseService.queryFrom(request);
        // Same ownership rule as for listings: the active account must be the buyer, or the player
        // must hold ah.admin.
        if (!order.buyer().equals(AhAccountResolver.activeOwnerId(player))
                && !AHPermissions.has(player, "ah.admin")) {
            final CompoundTag denied = AuctionHouseService.buildState(player, query);
            denied.putString("toast", "You cannot cancel that order.");
            cir.setReturnValue(denied);
            return;
        }

        // The escrow goes back to the order's buyer, which is the team account, while the creator
        // only receives the notice.
        SpurCurrency.deposit(player.server, order.buyer(), order.escrowBalance());
        AhItemDelivery.notifyPlayer(
                player.server,
                creator.get(),
                "Team order #" + order.id() + " was cancelled. Returned escrow to the team account: "
                        + SpurMoney.formatWholeSpur(order.escrowBalance())
                        + " spur.");
        // The order and its route are removed only after the refund.
        data.removeOrder(order.id());
        routes.forgetOrder(order.id());

        final CompoundTag state = AuctionHouseService.buildState(player, query);
        state.putString("toast", "Order cancelled.");
        cir.setReturnValue(state);
    }

    /**
     * Runs before the original expiry pass, so expired listings that have a route are returned to
     * their creator and removed here first. Everything else is left to the original code.
     */
    @Inject(method = "expireListings", at = @At("HEAD"))
    private static void ahTeamAccounts$expireTeamListingsToCreator(final MinecraftServer server,
                                                                   final CallbackInfo ci) {
        final AuctionHouseSavedData data = AuctionHouseSavedData.get(server);
        final AhTeamRoutingSavedData routes = AhTeamRoutingSavedData.get(server);
        final long now = Instant.now().getEpochSecond();
        // Iterates over a copy, because removeListing changes the live collection during the loop.
        for (final Listing listing : new ArrayList<>(data.listings())) {
            // expiresAt of 0 or less means the listing never expires. Example: with expiresAt 1000
            // and now 1000, the listing is treated as expired.
            if (listing.expiresAt() <= 0 || listing.expiresAt() > now) continue;
            final Optional<UUID> creator = routes.listingCreator(listing.id());
            if (creator.isEmpty()) continue;
            // The world registry rebuilds the item, because no player is involved in an expiry
            // pass.
            final ItemStack stack = listing.item(server.registryAccess()).copyWithCount(listing.qty());
            AhItemDelivery.deliverItem(server, creator.get(), stack);
            AhItemDelivery.notifyPlayer(
                    server,
                    creator.get(),
                    "Team listing #" + listing.id() + " expired and was returned.");
            data.removeListing(listing.id());
            routes.forgetListing(listing.id());
        }
    }

    @Inject(method = "expireOrders", at = @At("HEAD"))
    private static void ahTeamAccounts$expireTeamOrdersToCreator(final MinecraftServer server,
                                                                 final CallbackInfo ci) {
        final AuctionHouseSavedData data = AuctionHouseSavedData.get(server);
        final AhTeamRoutingSavedData routes = AhTeamRoutingSavedData.get(server);
        final long now = Instant.now().getEpochSecond();
        // Iterates over a copy for the same reason as with listings, since removeOrder changes the
        // live collection.
        for (final Order order : new ArrayList<>(data.orders())) {
            if (order.expiresAt() <= 0 || order.expiresAt() > now) continue;
            final Optional<UUID> creator = routes.orderCreator(order.id());
            if (creator.isEmpty()) continue;
            // When the escrow is zero, the deposit is skipped, but the notice is still sent and
            // shows 0 spur.
            if (order.escrowBalance() > 0) {
                SpurCurrency.deposit(server, order.buyer(), order.escrowBalance());
            }
            AhItemDelivery.notifyPlayer(
                    server,
                    creator.get(),
                    "Team order #" + order.id() + " expired. Returned escrow to the team account: "
                            + SpurMoney.formatWholeSpur(order.escrowBalance())
                            + " spur.");
            data.removeOrder(order.id());
            routes.forgetOrder(order.id());
        }
    }

    /* ------------------------------------------------------------------ *
     *  Balance reads resolve to the active account balance.
     * ------------------------------------------------------------------ */

    @Redirect(
            method = {"buildState", "putLeaderboards"},
            at = @At(value = "INVOKE",
                     target = "Lcom/dtmpro621/createauctionhouse/currency/SpurCurrency;balance(Lnet/minecraft/server/level/ServerPlayer;)J"))
    private static long ahTeamAccounts$balanceOfActiveAccount(final ServerPlayer player) {
        // The sidebar and the leaderboard show the team balance while the player acts as a team.
        return SpurCurrency.balance(
                player.server,
                AhAccountResolver.activeOwnerId(player));
    }

    /**
     * If ownerId is a live team account, its label replaces the player-name lookup and is cached
     * in the service data. Any other id falls through to the original lookup.
     */
    @Inject(method = "resolvePlayerName", at = @At("HEAD"), cancellable = true)
    private static void ahTeamAccounts$resolveTeamName(final MinecraftServer server,
                                                       final AuctionHouseSavedData data,
                                                       final UUID ownerId,
                                                       final CallbackInfoReturnable<String> cir) {
        AhAccountResolver.teamAccountById(ownerId).ifPresent(account -> {
            final String name = AhAccountResolver.displayLabel(account);
            data.rememberPlayerName(ownerId, name);
            cir.setReturnValue(name);
        });
    }

    /**
     * Re-ranks the balance leaderboard without closed or stale team rows and reports the self
     * rank, balance and day change for the active account.
     */
    @Inject(method = "putLeaderboards", at = @At("RETURN"))
    private static void ahTeamAccounts$fixSidebarSelfAndClosedTeams(final CompoundTag state,
                                                                    final ServerPlayer player,
                                                                    final AuctionHouseSavedData data,
                                                                    final CallbackInfo ci) {
        // The self values start from the active account's live balance and dayDelta, with rank 0
        // meaning the account is not on the board. They are replaced only if the account's own row
        // is found.
        final UUID active = AhAccountResolver.activeOwnerId(player);
        final ListTag rows = state.getList("baltop_rows", Tag.TAG_COMPOUND);
        final ListTag fixed = new ListTag();
        int rank = 0;
        long balance = SpurCurrency.balance(player.server, active);
        long change = data.dayDelta(active, balance);
        int visibleRank = 1;
        for (int i = 0; i < rows.size(); i++) {
            // Copies each row so the original list is not changed while the new one is built.
            final CompoundTag row = rows.getCompound(i).copy();
            final UUID id = row.hasUUID("uuid") ? row.getUUID("uuid") : null;
            // Hidden rows use up no rank. Example: rows A, closed team, B become A with rank 1 and
            // B with rank 2.
            if (id != null && ahTeamAccounts$hideClosedOrStaleTeamRow(player.server, data, id, row)) continue;
            row.putInt("rank", visibleRank);
            // When the active account appears on the board, its self values come from its own row,
            // so they match the rank shown beside it.
            if (id != null && id.equals(active)) {
                rank = visibleRank;
                // Rows without a long "balance" fall back to "value".
                balance = row.contains("balance", Tag.TAG_LONG) ? row.getLong("balance") : row.getLong("value");
                change = row.getLong("day_change");
            }
            fixed.add(row);
            visibleRank++;
        }
        state.put("baltop_rows", fixed);
        state.putInt("self_rank", rank);
        state.putLong("self_balance", balance);
        state.putLong("self_delta", change);
    }

    /**
     * Checks run in a fixed order. A known-closed team is always hidden. A live team, an online
     * player or an id with a cached profile is kept. Any other id is hidden only under the final
     * balance check.
     */
    private static boolean ahTeamAccounts$hideClosedOrStaleTeamRow(
            final MinecraftServer server,
            final AuctionHouseSavedData data,
            final UUID accountId,
            final CompoundTag row) {
        if (AhAccountResolver.isKnownClosedTeamAccount(accountId)) return true;
        if (AhAccountResolver.isLiveTeamAccount(accountId)) return false;
        if (server.getPlayerList().getPlayer(accountId) != null) return false;
        if (server.getProfileCache().get(accountId).isPresent()) return false;

        final long balance = row.contains("balance", Tag.TAG_LONG) ? row.getLong("balance") : row.getLong("value");
        // Example: an unknown id with balance 0 and a remembered name is hidden. The same id with
        // a balance of 5 stays on the board.
        return balance == 0L && data.playerName(accountId).isPresent();
    }

}
