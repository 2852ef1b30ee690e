/* Stand-in for Create Numismatics (not served by any reachable registry): a blaze banker block: its account (through its behaviour), the label it gives that account and
   its trust list. Edits go to trustList; onTrustListChanged publishes them. */
package dev.ithundxr.createnumismatics.content.bank.blaze_banker;

import com.google.common.collect.ImmutableList;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

public class BlazeBankerBlockEntity {
    public final BankAccountBehaviour behaviour = new BankAccountBehaviour();
    public final List<UUID> trustList = new ArrayList<>();
    private ImmutableList<UUID> publishedTrustList = ImmutableList.of();
    private String label = "";

    public UUID getAccountId() {
        return behaviour.getAccountUUID();
    }

    public ImmutableList<UUID> getTrustList() {
        return publishedTrustList;
    }

    /** Loads the account id, label and trust list (UUID int arrays under "TrustList") from the block's tag. */
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        behaviour.read(tag);
        label = tag.getString("Label");
        trustList.clear();
        ListTag trusted = tag.getList("TrustList", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < trusted.size(); i++) {
            trustList.add(NbtUtils.loadUUID(trusted.get(i)));
        }
        publishedTrustList = ImmutableList.copyOf(trustList);
        labelAccount();
    }

    public void onTrustListChanged() {
        publishedTrustList = ImmutableList.copyOf(trustList);
    }

    /** Keeps the banker's account in the bank and labelled with the banker's label. */
    public void lazyTick() {
        labelAccount();
    }

    private void labelAccount() {
        if (getAccountId() != null) {
            Numismatics.BANK.getOrCreateAccount(getAccountId(), BankAccount.Type.BLAZE_BANKER).setLabel(label);
        }
    }
}
