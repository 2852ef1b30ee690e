package de.evnovik.forgestone.ahteamaccounts.mixin;

import com.google.common.collect.ImmutableList;

import de.evnovik.forgestone.ahteamaccounts.AhAccountResolver;

import dev.ithundxr.createnumismatics.content.bank.blaze_banker.BlazeBankerBlockEntity;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the resolver's in-memory trust memory in step with the banker BE's trust list: every
 * hooked path syncs the whole live list for the banker's account.
 */
@Mixin(value = BlazeBankerBlockEntity.class, remap = false)
public abstract class BlazeBankerBlockEntityMixin {

    /**
     * Both shadows read the banker's own state, so every hook below syncs from the live block
     * entity.
     */
    @Shadow public abstract UUID getAccountId();
    @Shadow public abstract ImmutableList<UUID> getTrustList();

    /** After loading, the loaded trust list is remembered. */
    @Inject(method = "read", at = @At("RETURN"))
    private void ahTeamAccounts$rememberAfterRead(CompoundTag tag, HolderLookup.Provider registries,
                                                  boolean clientPacket, CallbackInfo ci) {
        // At RETURN, so the remembered list is the one the tag has just filled in.
        ahTeamAccounts$rememberLiveTrusts();
    }

    /** The live trust list changed. */
    @Inject(method = "onTrustListChanged", at = @At("RETURN"))
    private void ahTeamAccounts$rememberAfterTrustListChange(CallbackInfo ci) {
        ahTeamAccounts$rememberLiveTrusts();
    }

    /** Periodic resync on the lazy tick. */
    @Inject(method = "lazyTick", at = @At("RETURN"))
    private void ahTeamAccounts$rememberOnLazyTick(CallbackInfo ci) {
        // Resends the full list on every lazy tick, so the resolver's memory is refreshed even
        // without a read or a trust change.
        ahTeamAccounts$rememberLiveTrusts();
    }

    private void ahTeamAccounts$rememberLiveTrusts() {
        UUID accountId = getAccountId();
        // Bankers without an account id are skipped, so no trust list is stored under a null key.
        if (accountId != null) {
            AhAccountResolver.rememberTeamAccount(accountId, getTrustList());
        }
    }
}
