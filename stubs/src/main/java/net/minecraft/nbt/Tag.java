/* Stand-in for Minecraft (the game is not served by any reachable registry): an NBT value; type ids as in the game. */
package net.minecraft.nbt;

public interface Tag {
    byte getId();

    /** Values that cannot change are their own copy. */
    default Tag copy() {
        return this;
    }
}
