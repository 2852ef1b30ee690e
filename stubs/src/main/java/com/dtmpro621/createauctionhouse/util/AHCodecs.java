/* Stand-in for the Auction House mod (not served by any reachable registry): item stacks to tags. */
package com.dtmpro621.createauctionhouse.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class AHCodecs {
    private AHCodecs() {
    }

    /** A new tag holding the stack, which later changes to the stack do not touch. */
    public static CompoundTag copyStackTag(ItemStack stack, HolderLookup.Provider registries) {
        return stack.save(registries);
    }
}
