/* Stand-in for NeoForge (not served by any reachable registry): the loader's record of one loaded mod. */
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
