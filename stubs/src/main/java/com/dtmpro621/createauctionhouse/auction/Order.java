/* Stand-in for the Auction House mod (not served by any reachable registry): a buy order: qty of the item at price spurs each, paid ahead into escrowBalance; expiresAt 0 never expires. */
package com.dtmpro621.createauctionhouse.auction;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record Order(long id, UUID buyer, CompoundTag item, int qty, long price, long escrowBalance, long expiresAt) {
    public ItemStack item(HolderLookup.Provider registries) {
        return ItemStack.parseOptional(registries, item);
    }
}
