/* Stand-in for Create Numismatics (not served by any reachable registry): every bank account by id, kept in memory. */
package dev.ithundxr.createnumismatics.content.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Bank {
    public final Map<UUID, BankAccount> accounts = new LinkedHashMap<>();

    public BankAccount getAccount(UUID id) {
        return accounts.get(id);
    }

    /** The account under this id, whatever its type; a new one of the given type when there is none. */
    public BankAccount getOrCreateAccount(UUID id, BankAccount.Type type) {
        return accounts.computeIfAbsent(id, key -> new BankAccount(key, type));
    }
}
