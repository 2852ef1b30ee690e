/*
 * Checks trading while a player acts as a team account, from start to finish. Money for listings,
 * orders, cancels and expiries moves through the team's bank account, never the members' own.
 * Returned items go to the trade's creator, and the creator is told. A filled team order goes to
 * its creator when that player is online, or else to the team mailbox, with the creator recorded
 * so the claim can be reported. The checks also cover the Server Sell refusal and the leaderboard
 * and state fields that show the team.
 */
package de.evnovik.forgestone.ahteamaccounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dtmpro621.createauctionhouse.currency.NumismaticsCurrencyAdapter;
import com.dtmpro621.createauctionhouse.service.AuctionHouseSavedData;
import com.dtmpro621.createauctionhouse.service.AuctionHouseService;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class TeamTradingTest {

    /** alice and bob (100 spurs each) trust the banker LABEL (500 spurs); alice acts as it, holding 10 diamond. */
    private static Host team(String label, String alice, String bob) {
        // alice's last /ah team line makes her act as the team before the diamonds are given to
        // her.
        Host host = new Host();
        host.run("join " + alice + " 100", "join " + bob + " 100", "banker " + label + " 500 " + alice + " " + bob,
            alice + " /ah team " + label, "give " + alice + " diamond 10");
        return host;
    }

    @Test
    void membersTradeWithTheTeamAccount() {
        Host host = team("Team8", "al8", "bo8");
        // The listing takes 2 of alice's 10 diamonds. The order escrows 3 × 4 = 12 from the team,
        // leaving 500 − 12 = 488. Listings and orders share one id sequence, so the listing is id
        // 1 and the order id 2.
        host.run("al8 ah createListing item=diamond qty=2 price=10", "al8 ah createOrder item=iron qty=3 price=4");
        AuctionHouseSavedData data = AuctionHouseSavedData.get(host.server);
        assertEquals(Host.team("Team8"), data.getListing(1).orElseThrow().seller());
        assertEquals(Host.team("Team8"), data.getOrder(2).orElseThrow().buyer());
        assertEquals(488, Host.balance(Host.team("Team8")));

        // bob, also acting as the team, buys the team's own listing: 20 leaves the team and 20
        // comes back as the seller's pay. Filling the order pays the 12 escrow to the team. The
        // team ends at 500, and both personal balances stay at 100.
        host.run("bo8 /ah team Team8", "give bo8 iron 3", "bo8 ah buyListing target_id=1", "bo8 ah fillOrder target_id=2");
        assertEquals(488 - 20 + 20 + 12, Host.balance(Host.team("Team8")));
        assertEquals(100, Host.balance(Host.id("al8")));
        assertEquals(100, Host.balance(Host.id("bo8")));
        assertEquals(8, host.held("al8", "diamond"));
        // al8 still acts as the team, so opening the AH shows Team8 and its 500.
        assertTrue(host.run("al8 ah open").contains("[al8] Auction House as Team8: 500 spurs"));
    }

    @Test
    void serverSellIsRefusedForTeamAccounts() {
        Host host = team("Team9", "al9", "bo9");
        // The refusal takes no diamond and no spurs. The first sell row also reports can_sell as
        // false while the team is active.
        assertTrue(host.run("al9 ah sellServerShop item=diamond qty=1").contains("[al9] Team accounts cannot use Server Sell."));
        assertEquals(10, host.held("al9", "diamond"));
        assertEquals(500, Host.balance(Host.team("Team9")));
        assertFalse(AuctionHouseService.buildServerShopSellRows(host.player("al9"), host.server.registryAccess(), "")
            .getFirst().getBoolean("can_sell"));

        // Back on the personal account, one diamond sells at the shop price of 5, so 100 becomes
        // 105.
        host.run("al9 /ah personal", "al9 ah sellServerShop item=diamond qty=1");
        assertEquals(105, Host.balance(Host.id("al9")));
        assertTrue(AuctionHouseService.buildServerShopSellRows(host.player("al9"), host.server.registryAccess(), "")
            .getFirst().getBoolean("can_sell"));
    }

    @Test
    void teamListingCancelReturnsItemsToItsCreatorForMembersAndAdminsOnly() {
        Host host = team("Team10", "al10", "bo10");
        // Two listings take 2 and then 3 diamonds, leaving al10 with 5. cy10 is on no trust list
        // and is no admin, so the cancel is refused.
        host.run("join cy10 10", "join op10 10", "al10 ah createListing item=diamond qty=2 price=10",
            "al10 ah createListing item=diamond qty=3 price=10");
        assertTrue(host.run("cy10 ah cancelListing target_id=1").contains("[cy10] You cannot cancel that listing."));

        // bob cancels as the team. The 2 diamonds go straight into creator al10's inventory (5 + 2
        // = 7), and al10 is told.
        String out = host.run("bo10 /ah team Team10", "bo10 ah cancelListing target_id=1");
        assertTrue(out.contains("[al10] Team listing #1 was cancelled and returned.\n[bo10] Listing cancelled."));
        assertEquals(7, host.held("al10", "diamond"));

        // An operator who is not a member can cancel too. The 3 diamonds go back to al10 (7 + 3 =
        // 10).
        host.server.getPlayerList().op(host.player("op10").getGameProfile());
        assertTrue(host.run("op10 ah cancelListing target_id=2").contains("[op10] Listing cancelled."));
        assertEquals(10, host.held("al10", "diamond"));
    }

    @Test
    void personalListingCancelTakesThePlainPath() {
        Host host = team("Team10b", "al10b", "bo10b");
        // A personal listing's cancel sends the 2 diamonds to the mailbox, not the inventory, so
        // al10b holds 8 and has one pending item.
        String out = host.run("al10b /ah personal", "al10b ah createListing item=diamond qty=2 price=10",
            "al10b ah cancelListing target_id=1");
        assertFalse(out.contains("Team listing"));
        assertEquals(8, host.held("al10b", "diamond"));
        assertEquals(1, AuctionHouseSavedData.get(host.server).pendingItemCount(Host.id("al10b")));
    }

    @Test
    void cancelledOrExpiredTeamTradesPayTheTeamAndTellTheirCreator() throws InterruptedException {
        Host host = team("Team11", "al11", "bo11");
        // The order escrows 2 × 5 = 10 from the team. al11 then switches to personal, yet the
        // notice still names the team, and the 10 returns to it.
        host.run("al11 ah createOrder item=iron qty=2 price=5", "al11 /ah personal");
        String cancel = host.run("bo11 /ah team Team11", "bo11 ah cancelOrder target_id=1");
        assertTrue(cancel.contains("[al11] Team order #1 was cancelled. Returned escrow to the team account: 10 spur."));
        assertEquals(500, Host.balance(Host.team("Team11")));

        // A duration of 1 second plus the 1100 ms sleep makes both trades due at the next tick.
        // The 7 escrow returns to the team, and offline al11 gets both notices at login. The 3
        // diamonds wait as one pending item.
        host.run("al11 /ah team Team11", "al11 ah createOrder item=iron qty=1 price=7 duration=1",
            "al11 ah createListing item=diamond qty=3 price=1 duration=1", "leave al11");
        Thread.sleep(1100);
        host.run("tick");
        assertEquals(500, Host.balance(Host.team("Team11")));
        String login = host.run("join al11");
        assertTrue(login.contains("[al11] Team order #2 expired. Returned escrow to the team account: 7 spur."));
        assertTrue(login.contains("[al11] Team listing #3 expired and was returned."));
        assertEquals(1, AuctionHouseSavedData.get(host.server).pendingItemCount(Host.id("al11")));
    }

    @Test
    void filledTeamOrderGoesToItsOnlineCreatorElseToTheTeamMailbox() {
        Host host = team("Team12", "al12", "bo12");
        // Both orders are the team's, ids 1 and 2, created by al12. While al12 is online, the 3
        // iron go straight into his inventory.
        host.run("join cy12 50", "give cy12 iron 3", "give cy12 coal 1", "al12 ah createOrder item=iron qty=3 price=2",
            "al12 ah createOrder item=coal qty=1 price=2");
        assertTrue(host.run("cy12 ah fillOrder target_id=1").contains("[al12] Your order #1 for 3 iron was filled."));
        assertEquals(3, host.held("al12", "iron"));

        // With al12 offline, the coal goes to the team mailbox. Online member bo12 is told, and
        // slot 0 records al12 as the creator.
        String offline = host.run("leave al12", "cy12 ah fillOrder target_id=2");
        assertTrue(offline.contains("[bo12] Team mailbox \"Team12\" received coal. Use /ah teammailbox Team12 to claim."));
        assertEquals(1, AuctionHouseSavedData.get(host.server).pendingItemCount(Host.team("Team12")));
        assertEquals(Host.id("al12"), AhTeamRoutingSavedData.get(host.server).removeTeamMailboxDelivery(Host.team("Team12"), 0)
            .orElseThrow().creatorId());
    }

    @Test
    void teamMailboxClaimTellsTheCreatorAtOnceOrAtNextLogin() {
        Host host = team("Team13", "al13", "bo13");
        // Both items are queued with al13 as their creator. The first claim takes coal from slot
        // 0, after which the iron moves down to slot 0, so the second claim also uses index 0.
        AhTeamMailbox.queueTeamMailboxItem(host.server, Host.team("Team13"), Host.id("al13"), new ItemStack("coal", 1));
        AhTeamMailbox.queueTeamMailboxItem(host.server, Host.team("Team13"), Host.id("al13"), new ItemStack("iron", 2));
        String online = host.run("bo13 /ah teammailbox Team13", "bo13 ah mailboxClaim mailbox_index=0");
        assertTrue(online.contains("[al13] Your delivery in team mailbox \"Team13\" (coal) was claimed by bo13."));
        assertEquals(1, host.held("bo13", "coal"));

        // al13 is offline for this claim, so the notice waits until al13's next join.
        host.run("leave al13", "bo13 ah mailboxClaim mailbox_index=0");
        assertEquals(2, host.held("bo13", "iron"));
        assertTrue(host.run("join al13").contains("[al13] Your delivery in team mailbox \"Team13\" (iron) was claimed by bo13."));
    }

    @Test
    void claimingAnEmptyTeamMailboxSlotTellsNobody() {
        Host host = team("Team13b", "al13b", "bo13b");
        AhTeamRoutingSavedData routes = AhTeamRoutingSavedData.get(host.server);
        // A recorded delivery at slot 0 is paired with an empty item tag. Claiming that slot
        // clears it, tells nobody and removes the record.
        routes.rememberTeamMailboxDelivery(Host.team("Team13b"), 0, Host.id("al13b"), "Team13b", "ghost");
        AuctionHouseSavedData.get(host.server).queuePendingItem(Host.team("Team13b"), new CompoundTag());
        String out = host.run("leave al13b", "bo13b /ah team Team13b", "bo13b ah mailboxClaim mailbox_index=0");
        assertTrue(out.contains("[bo13b] Cleared an empty slot."));
        assertTrue(routes.takeClaimNotices(Host.id("al13b")).isEmpty());
        assertTrue(routes.removeTeamMailboxDelivery(Host.team("Team13b"), 0).isEmpty());
    }

    @Test
    void adapterResolvesTeamIdsAndAddsNamedTeamsToTheLeaderboardBalances() {
        Host host = team("Team15", "al15", "bo15");
        // A team id resolves to the existing BLAZE_BANKER account, the very same instance, and
        // that account's 500 shows in the leaderboard balances.
        BankAccount account = NumismaticsCurrencyAdapter.account(Host.team("Team15"));
        assertSame(Numismatics.BANK.getAccount(Host.team("Team15")), account);
        assertEquals(BankAccount.Type.BLAZE_BANKER, account.type);
        assertEquals(500L, new NumismaticsCurrencyAdapter().leaderboardBalances(host.server).get(Host.team("Team15")));
    }

    @Test
    void ahNamesTheTeamAndItsLeaderboardHidesClosedAndStaleTeams() {
        Host host = team("Live16", "al16", "bo16");
        // Closed16 is a broken banker. Stale16 is a labelled BLAZE_BANKER account made directly in
        // the bank with no banker behind it. Neither should be ranked.
        host.run("join cy16 0", "banker Closed16 900 cy16", "break Closed16");
        Numismatics.BANK.getOrCreateAccount(Host.team("Stale16"), BankAccount.Type.BLAZE_BANKER).setLabel("Stale16");

        // al16 is acting as Live16, so the state names the team, ranks the team and reports the
        // team's balance as al16's own.
        CompoundTag state = AuctionHouseService.buildState(host.player("al16"), new CompoundTag());
        assertEquals("Live16", state.getString("owner_name"));
        ListTag rows = state.getList("baltop_rows", Tag.TAG_COMPOUND);
        Set<UUID> shown = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            // Ranks must run 1, 2, 3 and so on in row order.
            assertEquals(i + 1, row.getInt("rank"));
            shown.add(row.getUUID("uuid"));
            if (row.getUUID("uuid").equals(Host.team("Live16"))) {
                assertEquals(i + 1, state.getInt("self_rank"));
            }
        }
        assertTrue(shown.containsAll(Set.of(Host.team("Live16"), Host.id("cy16"))));
        assertFalse(shown.contains(Host.team("Closed16")) || shown.contains(Host.team("Stale16")));
        assertEquals(500, state.getLong("self_balance"));
    }
}
