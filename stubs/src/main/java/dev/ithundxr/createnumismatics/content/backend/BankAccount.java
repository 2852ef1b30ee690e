/* Stand-in for Create Numismatics (not served by any reachable registry): an account of whole spurs, a player's own or a blaze banker's. */
package dev.ithundxr.createnumismatics.content.backend;

import java.util.UUID;

public class BankAccount {
    public final UUID id;
    public final Type type;
    private String label;
    private int balance;

    public BankAccount(UUID id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getBalance() {
        return balance;
    }

    public void deposit(int amount) {
        balance += amount;
    }

    /** Takes the amount only when the balance covers it. */
    public boolean deduct(int amount) {
        if (amount > balance) {
            return false;
        }
        balance -= amount;
        return true;
    }

    public enum Type {
        PLAYER,
        BLAZE_BANKER
    }
}
