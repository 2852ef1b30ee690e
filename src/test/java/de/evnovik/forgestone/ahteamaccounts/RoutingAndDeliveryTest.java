/*
 * Checks two things. The team routing records survive a save and a reload through a shared world
 * map. Delivered items go to an online player's inventory; whatever does not fit waits in the
 * mailbox with a notice, and an offline owner's items go to the mailbox with no queued message.
 */
package de.evnovik.forgestone.ahteamaccounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dtmpro621.createauctionhouse.service.AuctionHouseSavedData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RoutingAndDeliveryTest {

    @Test
    void routingDataSurvivesARestart() {
        // Both hosts get this same map, so the second server reads what the first one wrote.
        Map<String, CompoundTag> world = new HashMap<>();
        Host first = new Host(world);
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        UUID team = UUID.randomUUID();
        AhTeamRoutingSavedData routes = AhTeamRoutingSavedData.get(first.server);
        routes.rememberListingCreator(7, alice);
        routes.rememberOrderCreator(8, bob);
        routes.rememberTeamMailboxDelivery(team, 0, alice, "T", "coal");
        routes.rememberTeamMailboxDelivery(team, 1, bob, "T", "iron");
        routes.addClaimNotice(alice, "claimed");
        // The first server writes its data into the shared map before the second host is built
        // from that map.
        first.server.overworld().getDataStorage().save();

        AhTeamRoutingSavedData loaded = AhTeamRoutingSavedData.get(new Host(world).server);
        assertEquals(Optional.of(alice), loaded.listingCreator(7));
        assertEquals(Optional.of(bob), loaded.orderCreator(8));
        // Both removals use index 0. The asserted behaviour is that once bob's entry at index 0 is
        // taken out, the entry stored at index 1 moves down to index 0.
        assertEquals(Optional.of(new AhTeamRoutingSavedData.TeamMailboxDelivery(alice, "T", "coal")),
            loaded.removeTeamMailboxDelivery(team, 0));
        assertEquals(Optional.of(new AhTeamRoutingSavedData.TeamMailboxDelivery(bob, "T", "iron")),
            loaded.removeTeamMailboxDelivery(team, 0));
        assertEquals(List.of("claimed"), loaded.takeClaimNotices(alice));
        // Taking the notices also clears them, so a second take gives an empty list.
        assertEquals(List.of(), loaded.takeClaimNotices(alice));
    }

    @Test
    void itemsGoToTheOnlineInventoryElseWaitInTheMailbox() {
        Host host = new Host();
        host.run("join liz 0");
        AhItemDelivery.deliverItem(host.server, Host.id("liz"), new ItemStack("apple", 3));
        assertEquals(3, host.held("liz", "apple"));

        // Worked fill: the apples sit in slot 0, the 60 pears in slot 1, and the loop puts dirt in
        // slots 2 to 35, so all 36 slots are used. Of the 10 pears delivered next, 4 top the pear
        // stack up to 64 and the other 6 are queued, which the following asserts check.
        host.run("give liz pear 60");
        for (int slot = 2; slot < 36; slot++) {
            host.run("give liz dirt 64");
        }
        AhItemDelivery.deliverItem(host.server, Host.id("liz"), new ItemStack("pear", 10));
        assertTrue(host.run().contains("[liz] Auction House delivery queued because your inventory was full."));
        assertEquals(64, host.held("liz", "pear"));
        AuctionHouseSavedData data = AuctionHouseSavedData.get(host.server);
        assertEquals(1, data.pendingItemCount(Host.id("liz")));
        assertEquals(6, data.pendingItemAt(Host.id("liz"), 0).getInt("count"));

        UUID offline = UUID.randomUUID();
        // This id never joined, so no player is online for it. The whole stack is queued and no
        // message is added.
        AhItemDelivery.deliverItem(host.server, offline, new ItemStack("plum", 2));
        assertEquals(1, data.pendingItemCount(offline));
        assertEquals(0, data.pendingMessageCount(offline));
    }
}
