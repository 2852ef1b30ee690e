/* Stand-in for Minecraft (the game is not served by any reachable registry): the chat colours the mod uses. */
package net.minecraft;

public enum ChatFormatting {
    YELLOW,
    GOLD,
    GREEN
}
