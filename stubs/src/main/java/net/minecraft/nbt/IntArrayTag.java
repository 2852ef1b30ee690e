/* Stand-in for Minecraft (the game is not served by any reachable registry): an NBT int array (type 11), which is how UUIDs are stored. */
package net.minecraft.nbt;

public record IntArrayTag(int[] value) implements Tag {
    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(value.clone());
    }
}
