/* Stand-in for Create Numismatics (not served by any reachable registry): ties a blaze banker block to its bank account. */
package dev.ithundxr.createnumismatics.content.bank.blaze_banker;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class BankAccountBehaviour {
    private UUID accountUUID;

    public UUID getAccountUUID() {
        return accountUUID;
    }

    public void read(CompoundTag tag) {
        accountUUID = tag.hasUUID("AccountUUID") ? tag.getUUID("AccountUUID") : null;
    }

    /** The block is gone: it lets go of its account, which stays in the bank with its spurs. */
    public void destroy() {
        accountUUID = null;
    }
}
