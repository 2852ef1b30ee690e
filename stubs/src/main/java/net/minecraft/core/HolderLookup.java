/* Stand-in for Minecraft (the game is not served by any reachable registry): the registries that item tags are read and written with. */
package net.minecraft.core;

public interface HolderLookup {
    /** The server's registries; this stand-in's items need none of their content. */
    interface Provider {
    }
}
