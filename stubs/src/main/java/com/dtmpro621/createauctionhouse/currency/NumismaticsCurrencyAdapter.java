/* Stand-in for the Auction House mod (not served by any reachable registry): reads and moves spurs through Numismatics bank accounts. */
package com.dtmpro621.createauctionhouse.currency;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class NumismaticsCurrencyAdapter {
    /** The owner's personal account, opened on first use. */
    public static BankAccount account(UUID ownerId) {
        return Numismatics.BANK.getOrCreateAccount(ownerId, BankAccount.Type.PLAYER);
    }

    /** The balance of every personal account, by owner id. */
    public Map<UUID, Long> leaderboardBalances(MinecraftServer server) {
        Map<UUID, Long> balances = new HashMap<>();
        for (BankAccount account : Numismatics.BANK.accounts.values()) {
            if (account.type == BankAccount.Type.PLAYER) {
                balances.put(account.id, (long) account.getBalance());
            }
        }
        return balances;
    }
}
