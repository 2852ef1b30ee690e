/* Stand-in for Minecraft (the game is not served by any reachable registry): a player's 36 slots, stacks of up to 64 of one item. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOTS = 36;
    public static final int MAX_STACK = 64;
    public final List<ItemStack> items = new ArrayList<>();

    /**
     * As the game does: fills held stacks of the same item up to 64, then free slots, taking what is stored
     * from the stack. True once all of it is stored; false, with the rest left in the stack, when room ran out.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (ItemStack held : items) {
            if (held.getItemId().equals(stack.getItemId()) && held.getCount() < MAX_STACK) {
                int moved = Math.min(stack.getCount(), MAX_STACK - held.getCount());
                held.setCount(held.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        while (!stack.isEmpty() && items.size() < SLOTS) {
            int moved = Math.min(stack.getCount(), MAX_STACK);
            items.add(stack.copyWithCount(moved));
            stack.setCount(stack.getCount() - moved);
        }
        return stack.isEmpty();
    }
}
