/*
 * Drives the team commands as typed console lines. The lines are join with a name and starting
 * spurs, banker with a label, spurs and member names, a name followed by /ah or tab, trust, break,
 * tick and leave. Each test then checks either the printed text or the account the resolver makes
 * active for the player. Only players named on a banker see that team. Names match ignoring case
 * and surrounding spaces, and a closed, untrusted or forgotten team reads as not found.
 */
package de.evnovik.forgestone.ahteamaccounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dtmpro621.createauctionhouse.currency.NumismaticsCurrencyAdapter;
import com.dtmpro621.createauctionhouse.service.AuctionHouseSavedData;
import com.dtmpro621.createauctionhouse.service.AuctionHouseService;

import dev.ithundxr.createnumismatics.content.bank.blaze_banker.BankAccountBehaviour;
import dev.ithundxr.createnumismatics.content.bank.blaze_banker.BlazeBankerBlockEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class TeamCommandsTest {

    @Test
    void modLoadsAppliesItsMixinsAndRegistersItsCommand() {
        Host host = new Host();
        for (Class<?> target : List.of(AuctionHouseService.class, NumismaticsCurrencyAdapter.class,
                BlazeBankerBlockEntity.class, BankAccountBehaviour.class)) {
            // A mixin is detected by handler methods whose names contain "ahTeamAccounts$". Each
            // of the four target classes must declare at least one such method.
            assertTrue(Arrays.stream(target.getDeclaredMethods()).anyMatch(method -> method.getName().contains("ahTeamAccounts$")),
                target + " has no mixin handlers");
        }
        assertTrue(host.run("join loader 0", "loader /ah personal").contains("[loader] AH is now using your personal account."));
    }

    @Test
    void teamAndTeammailboxWithoutNameListTeamsWithBalances() {
        Host host = new Host();
        // The entries are sorted ignoring case and show each banker's balance.
        String listing = "[ann] Shared AH team accounts:\n[ann] - Farm2: 20 spurs\n[ann] - quarry2: 300 spurs\n";
        String out = host.run("join ann 10", "join ben 10", "banker quarry2 300 ann", "banker Farm2 20 ann", "ann /ah team",
            "ann /ah teammailbox", "ben /ah team");
        // The first match plus its own length equals the last match. So the listing appears
        // exactly twice, back to back: once for /ah team and once for a bare /ah teammailbox. ben
        // belongs to no banker.
        assertEquals(out.indexOf(listing), out.lastIndexOf(listing) - listing.length());
        assertTrue(out.contains("[ben] No shared AH team accounts found."));
    }

    @Test
    void teamNameIgnoresCaseAndSpacesAndOpensTheAhAsTheTeam() {
        // The extra spaces and the odd case still select Ore3. The banker's label keeps its own
        // spelling in the reply.
        String out = new Host().run("join cat 10", "banker Ore3 70 cat", "cat /ah team  oRE3 ");
        assertTrue(out.contains("[cat] AH is now using team account \"Ore3\".\n[cat] Auction House as Ore3: 70 spurs"));
        assertEquals(Host.team("Ore3"), AhAccountResolver.activeOwnerId(Host.id("cat")));
    }

    @Test
    void unknownAndAmbiguousTeamNamesAreRefused() {
        // Dup3 and DUP3 differ only in case, so "dup3" matches both and is refused. The
        // teammailbox refusal text lacks the rename hint.
        String out = new Host().run("join dan 10", "banker Dup3 1 dan", "banker DUP3 1 dan", "dan /ah team Nope",
            "dan /ah team dup3", "dan /ah teammailbox  Dup3");
        assertTrue(out.contains("[dan] No shared AH team account named \"Nope\" was found."));
        assertTrue(out.contains("[dan] Multiple shared AH team accounts are named \"dup3\". Rename one of them so the name is unique."));
        assertTrue(out.contains("[dan] Multiple shared AH team accounts are named \"Dup3\"."));
        // After every refusal, the active account stays the player's own id.
        assertEquals(Host.id("dan"), AhAccountResolver.activeOwnerId(Host.id("dan")));
    }

    @Test
    void personalGoesBackToTheOwnAccount() {
        String out = new Host().run("join eve 10", "banker Mine4 40 eve", "eve /ah team Mine4", "eve /ah personal");
        assertTrue(out.contains("[eve] AH is now using your personal account.\n[eve] Auction House as eve: 10 spurs"));
        assertEquals(Host.id("eve"), AhAccountResolver.activeOwnerId(Host.id("eve")));
    }

    @Test
    void teammailboxWithNameSelectsTheTeamAndOpensItsMailbox() {
        Host host = new Host();
        // The item is queued to the team id before the banker line runs. The later assert shows
        // that this is the same id the banker gets.
        AuctionHouseService.queuePendingItem(host.server, Host.team("Box5"), new ItemStack("coal", 2));
        String out = host.run("join fay 10", "banker Box5 5 fay", "fay /ah teammailbox box5");
        assertTrue(out.contains("[fay] Opening AH team mailbox \"Box5\".\n[fay] Mailbox of Box5: 1 item(s)\n[fay] Slot 0: 2 coal"));
        assertEquals(Host.team("Box5"), AhAccountResolver.activeOwnerId(Host.id("fay")));
    }

    @Test
    void teamNamesCompleteFromTheTypedStartIgnoringCase() {
        // Mint6 names no members, so gus cannot see it. "mi" matches Mill6 and Mine6, listed in
        // sorted order, and "QU" matches Quarry6.
        String out = new Host().run("join gus 10", "banker Mine6 1 gus", "banker Mill6 1 gus", "banker Quarry6 1 gus",
            "banker Mint6 1", "gus tab /ah team mi", "gus tab /ah teammailbox QU");
        assertTrue(out.contains("[gus] Suggestions: Mill6, Mine6\n[gus] Suggestions: Quarry6\n"));
    }

    @Test
    void trustListReadChangeAndLazyTickDecideWhoMayActAsTheTeam() {
        Host host = new Host();
        String refusal = "[ivy] No shared AH team account named \"Guild7\" was found.";
        // ivy is not yet on the trust list, so the team is reported as not found rather than
        // forbidden.
        assertTrue(host.run("join hal 10", "join ivy 10", "banker Guild7 50 hal", "ivy /ah team Guild7").contains(refusal));
        assertTrue(host.run("trust Guild7 hal ivy", "ivy /ah team Guild7").contains("[ivy] AH is now using team account"));

        // The trust list is rewritten to hal alone, which switches ivy, who was acting as the
        // team, back to her personal account.
        host.run("trust Guild7 hal");
        assertEquals(Host.id("ivy"), AhAccountResolver.activeOwnerId(Host.id("ivy")));

        // Once the team is forgotten, hal is refused until a tick finds the banker again.
        AhAccountResolver.forgetTeamAccount(Host.team("Guild7"));
        assertTrue(host.run("hal /ah team Guild7").contains("[hal] No shared AH team account named"));
        assertTrue(host.run("tick", "hal /ah team Guild7").contains("[hal] AH is now using team account \"Guild7\"."));
    }

    @Test
    void brokenBankerClosesTheTeamForItsMembers() {
        Host host = new Host();
        // Breaking the banker moves jan back to her own account, marks the team as closed and
        // drops it from her list.
        host.run("join jan 10", "banker Camp7 50 jan", "jan /ah team Camp7", "break Camp7");
        assertEquals(Host.id("jan"), AhAccountResolver.activeOwnerId(Host.id("jan")));
        assertTrue(AhAccountResolver.isKnownClosedTeamAccount(Host.team("Camp7")));
        assertTrue(host.run("jan /ah team").contains("[jan] No shared AH team accounts found."));
    }

    @Test
    void loginShowsClaimNoticesOnceAndRemindsOfWaitingTeamMailboxes() {
        Host host = new Host();
        // kim leaves before anything is queued, so everything queued here is shown at her next
        // join. Empty14 has nothing waiting, so it gets no reminder.
        host.run("join kim 10", "banker Post14 1 kim", "banker Note14 1 kim", "banker Empty14 1 kim", "leave kim");
        AhTeamRoutingSavedData.get(host.server).addClaimNotice(Host.id("kim"), "Your delivery was claimed.");
        AhTeamMailbox.queueTeamMailboxItem(host.server, Host.team("Post14"), Host.id("kim"), new ItemStack("apple", 2));
        // A team mailbox that holds only a message still gets a reminder, with 0 items.
        AuctionHouseSavedData.get(host.server).queuePendingMessage(Host.team("Note14"), "A team message.");

        String first = host.run("join kim");
        assertTrue(first.contains("[kim] Your delivery was claimed."));
        assertTrue(first.contains("[kim] Team mailbox \"Note14\" has 0 item(s) waiting. Use /ah teammailbox Note14 to claim."));
        assertTrue(first.contains("[kim] Team mailbox \"Post14\" has 1 item(s) waiting. Use /ah teammailbox Post14 to claim."));
        assertFalse(first.contains("Empty14"));

        // The claim notice was used up at the first login. The Post14 reminder repeats because its
        // item still waits.
        String second = host.run("leave kim", "join kim");
        assertFalse(second.contains("claimed"));
        assertTrue(second.contains("Team mailbox \"Post14\" has 1 item(s) waiting."));
    }
}
