/* Stand-in for Minecraft (the game is not served by any reachable registry): an NBT string (type 8). */
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    public String getAsString() {
        return value;
    }
}
