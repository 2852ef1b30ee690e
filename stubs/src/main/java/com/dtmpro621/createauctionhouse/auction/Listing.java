/* Stand-in for the Auction House mod (not served by any reachable registry): items offered for sale: qty of the item saved in the tag, at price spurs each; expiresAt 0 never expires. */
package com.dtmpro621.createauctionhouse.auction;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record Listing(long id, UUID seller, CompoundTag item, int qty, long price, long expiresAt) {
    public ItemStack item(HolderLookup.Provider registries) {
        return ItemStack.parseOptional(registries, item);
    }
}
