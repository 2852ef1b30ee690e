/* Stand-in for Minecraft (the game is not served by any reachable registry): a player's 36 slots, one stack each. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOTS = 36;
    public final List<ItemStack> items = new ArrayList<>();

    /** Stores the stack in a free slot and empties it; false, with the stack kept, when none is free. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty() || items.size() >= SLOTS) {
            return false;
        }
        items.add(stack.copyWithCount(stack.getCount()));
        stack.setCount(0);
        return true;
    }
}
