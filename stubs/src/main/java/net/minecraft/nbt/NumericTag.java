/* Stand-in for Minecraft (the game is not served by any reachable registry): an NBT number of any width. */
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();
}
