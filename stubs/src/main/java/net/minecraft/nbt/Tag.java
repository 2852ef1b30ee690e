/* Stand-in for Minecraft (the game is not served by any reachable registry): an NBT value; type ids as in the game. */
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** Values that cannot change are their own copy. */
    default Tag copy() {
        return this;
    }
}
