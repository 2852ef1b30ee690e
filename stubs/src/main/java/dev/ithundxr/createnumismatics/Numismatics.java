/* Stand-in for Create Numismatics (not served by any reachable registry): the mod's entry point, here only its bank. */
package dev.ithundxr.createnumismatics;

import dev.ithundxr.createnumismatics.content.backend.Bank;

public final class Numismatics {
    public static final Bank BANK = new Bank();

    private Numismatics() {
    }
}
