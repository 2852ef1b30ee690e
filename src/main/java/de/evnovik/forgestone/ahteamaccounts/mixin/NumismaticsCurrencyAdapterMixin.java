package de.evnovik.forgestone.ahteamaccounts.mixin;

import com.dtmpro621.createauctionhouse.currency.NumismaticsCurrencyAdapter;

import de.evnovik.forgestone.ahteamaccounts.AhAccountResolver;

import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the AH's per-owner account lookup ({@link NumismaticsCurrencyAdapter#account}) entirely
 * through {@link AhAccountResolver}.
 *
 * <p>The second inject adds the named team accounts to the AH's leaderboard balances.
 */
@Mixin(value = NumismaticsCurrencyAdapter.class, remap = false)
public abstract class NumismaticsCurrencyAdapterMixin {

    @Inject(method = "account", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ahTeamAccounts$resolveAccountByOwnerId(UUID ownerId,
                                                               CallbackInfoReturnable<BankAccount> cir) {
        // Setting the return value at HEAD cancels the original method, so the AH's own lookup
        // never runs and the resolver's result, null included, is what callers get.
        cir.setReturnValue(AhAccountResolver.resolveAccount(ownerId));
    }

    /**
     * Adds every named team account's balance to the leaderboard map, keyed by account id.
     */
    @Inject(method = "leaderboardBalances", at = @At("RETURN"), cancellable = true, remap = false)
    private void ahTeamAccounts$addTeamAccountsToBaltop(MinecraftServer server,
                                                        CallbackInfoReturnable<Map<UUID, Long>> cir) {
        // Writes into the map the original returned, so that map must be mutable.
        Map<UUID, Long> balances = cir.getReturnValue();
        for (BankAccount account : AhAccountResolver.allNamedTeamAccounts()) {
            // A team account whose id is already a key overwrites that entry rather than adding a
            // second one.
            balances.put(account.id, (long) account.getBalance());
        }
        cir.setReturnValue(balances);
    }
}
