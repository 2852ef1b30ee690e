package de.evnovik.forgestone.ahteamaccounts.mixin;

import de.evnovik.forgestone.ahteamaccounts.AhAccountResolver;

import dev.ithundxr.createnumismatics.content.bank.blaze_banker.BankAccountBehaviour;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a blaze banker's account behaviour is destroyed, drops exactly that account's id from
 * the resolver's caches, matched by id.
 */
@Mixin(value = BankAccountBehaviour.class, remap = false)
public abstract class BankAccountBehaviourMixin {

    @Shadow private UUID accountUUID;

    /**
     * Runs at HEAD, so the account id is read before the original destroy body executes.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void ahTeamAccounts$forgetDestroyedTeamAccount(CallbackInfo ci) {
        // A behaviour with no account id has nothing cached, so the resolver is never called with
        // null.
        if (accountUUID != null) {
            AhAccountResolver.forgetTeamAccount(accountUUID);
        }
    }
}
