/*
 * Tracks in memory which team bank account each player has selected and which players each team
 * account trusts, and answers account questions for the other classes against the Numismatics
 * bank. A team account is usable for a player only when it is a BLAZE_BANKER account with a
 * non-blank label and the player is in the trust set last stored by rememberTeamAccount.
 * Selections are checked again on every read and dropped once the account stops qualifying, so
 * callers fall back to the player's own id. rememberTeamAccount and forgetTeamAccount move an
 * account between the live and closed states, and all four collections start empty with the class.
 */
package de.evnovik.forgestone.ahteamaccounts;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves which Numismatics account a player is currently operating as inside Auction House.
 *
 * Team accounts are BLAZE_BANKER accounts with a non-blank label. The player's selected team
 * account and the known trust lists are kept in memory here.
 */
public final class AhAccountResolver {
    /**
     * Player id to selected team account id; a missing entry means the personal account is active.
     */
    private static final Map<UUID, UUID> SELECTED_TEAM_ACCOUNTS = new ConcurrentHashMap<>();
    /**
     * Team account id to an immutable snapshot of trusted player ids; having a key here is what
     * makes an account live.
     */
    private static final Map<UUID, Set<UUID>> LIVE_TEAM_TRUSTS = new ConcurrentHashMap<>();
    /**
     * Every id ever passed to rememberTeamAccount; nothing removes from it, so an id here without
     * a live trust entry reads as closed.
     */
    private static final Set<UUID> KNOWN_TEAM_ACCOUNTS = ConcurrentHashMap.newKeySet();
    /**
     * Filled by forgetTeamAccount and emptied again per id by rememberTeamAccount.
     */
    private static final Set<UUID> CLOSED_TEAM_ACCOUNTS = ConcurrentHashMap.newKeySet();

    private AhAccountResolver() {
    }

    /**
     * An id whose own account is a BLAZE_BANKER resolves to that team account; any other id goes
     * through getOrCreateAccount with the PLAYER type.
     */
    public static BankAccount resolveAccount(UUID playerId) {
        var directTeamAccount = Numismatics.BANK.getAccount(playerId);
        if (directTeamAccount != null && directTeamAccount.type == BankAccount.Type.BLAZE_BANKER) {
            return directTeamAccount;
        }
        return Numismatics.BANK.getOrCreateAccount(playerId, BankAccount.Type.PLAYER);
    }

    public static UUID activeOwnerId(ServerPlayer player) {
        return activeOwnerId(player.getUUID());
    }

    /**
     * Example: a player selected "Miners", then the label was cleared; hasUsableLabel fails, the
     * stale entry is removed and the player's own id is returned.
     */
    public static UUID activeOwnerId(UUID playerId) {
        UUID selectedAccountId = SELECTED_TEAM_ACCOUNTS.get(playerId);
        if (selectedAccountId == null) {
            return playerId;
        }

        BankAccount selected = Numismatics.BANK.getAccount(selectedAccountId);
        if (isUsableTeamAccount(selected, playerId)) {
            return selected.id;
        }

        // The two-argument remove drops the entry only if it still points at this account, so a
        // concurrent selectTeam to another account is kept.
        SELECTED_TEAM_ACCOUNTS.remove(playerId, selectedAccountId);
        return playerId;
    }

    public static void selectPersonal(UUID playerId) {
        SELECTED_TEAM_ACCOUNTS.remove(playerId);
    }

    public static void forgetTeamAccount(UUID accountId) {
        // Clears the selection of every player pointing at this account so none keeps acting as
        // it.
        SELECTED_TEAM_ACCOUNTS.entrySet().removeIf(entry -> entry.getValue().equals(accountId));
        LIVE_TEAM_TRUSTS.remove(accountId);
        CLOSED_TEAM_ACCOUNTS.add(accountId);
    }

    public static void rememberTeamAccount(UUID accountId, List<UUID> trustedPlayers) {
        if (accountId == null) {
            return;
        }
        KNOWN_TEAM_ACCOUNTS.add(accountId);
        CLOSED_TEAM_ACCOUNTS.remove(accountId);
        // Set.copyOf replaces any earlier trust set with a snapshot without duplicates, and throws
        // on a null list or a null element.
        LIVE_TEAM_TRUSTS.put(accountId, Set.copyOf(trustedPlayers));
    }

    /**
     * Example: remembered then forgotten gives true; an id never remembered gives false, so
     * unknown accounts are not reported as closed.
     */
    public static boolean isKnownClosedTeamAccount(UUID accountId) {
        return CLOSED_TEAM_ACCOUNTS.contains(accountId)
            || KNOWN_TEAM_ACCOUNTS.contains(accountId) && !LIVE_TEAM_TRUSTS.containsKey(accountId);
    }

    /**
     * Returns true only when this server knows the account's current shared trust list and the
     * account is still a named team account.
     */
    public static boolean isLiveTeamAccount(UUID accountId) {
        return LIVE_TEAM_TRUSTS.containsKey(accountId) && teamAccountById(accountId).isPresent();
    }

    /**
     * Only the remembered trust set counts; an account without one trusts nobody.
     */
    public static boolean isIdCardTrusted(UUID accountId, UUID playerId) {
        Set<UUID> trustedPlayers = LIVE_TEAM_TRUSTS.get(accountId);
        return trustedPlayers != null && trustedPlayers.contains(playerId);
    }

    public static Set<UUID> trustedPlayerIds(UUID accountId) {
        Set<UUID> trustedPlayers = LIVE_TEAM_TRUSTS.get(accountId);
        // Returns an empty set when no trust set is stored, otherwise a separate copy.
        return trustedPlayers == null ? Set.of() : Set.copyOf(trustedPlayers);
    }

    /**
     * Precondition: the account must already be usable for this player, otherwise
     * IllegalArgumentException is thrown and nothing is stored.
     */
    public static void selectTeam(UUID playerId, BankAccount account) {
        if (!isUsableTeamAccount(account, playerId)) {
            throw new IllegalArgumentException("Account is not a usable team account for this player");
        }
        SELECTED_TEAM_ACCOUNTS.put(playerId, account.id);
    }

    public static Optional<BankAccount> selectedTeamAccount(UUID playerId) {
        UUID selectedAccountId = SELECTED_TEAM_ACCOUNTS.get(playerId);
        if (selectedAccountId == null) {
            return Optional.empty();
        }

        BankAccount account = Numismatics.BANK.getAccount(selectedAccountId);
        if (!isUsableTeamAccount(account, playerId)) {
            SELECTED_TEAM_ACCOUNTS.remove(playerId, selectedAccountId);
            return Optional.empty();
        }
        return Optional.of(account);
    }

    /**
     * Returns an empty list when the bank map is null; otherwise sorted by trimmed lower-case
     * label, so "alpha" comes before "Beta".
     */
    public static List<BankAccount> availableTeamAccounts(UUID playerId) {
        List<BankAccount> accounts = new ArrayList<>();
        if (Numismatics.BANK.accounts == null) {
            return accounts;
        }

        for (BankAccount account : Numismatics.BANK.accounts.values()) {
            if (isUsableTeamAccount(account, playerId)) {
                accounts.add(account);
            }
        }
        accounts.sort(Comparator.comparing(AhAccountResolver::labelKey));
        return accounts;
    }

    /**
     * Same filter as availableTeamAccounts minus the trust check, so accounts with no stored trust
     * set are included.
     */
    public static List<BankAccount> allNamedTeamAccounts() {
        List<BankAccount> accounts = new ArrayList<>();
        if (Numismatics.BANK.accounts == null) {
            return accounts;
        }

        for (BankAccount account : Numismatics.BANK.accounts.values()) {
            if (account != null && account.type == BankAccount.Type.BLAZE_BANKER && hasUsableLabel(account)) {
                accounts.add(account);
            }
        }
        accounts.sort(Comparator.comparing(AhAccountResolver::labelKey));
        return accounts;
    }

    public static Optional<BankAccount> teamAccountById(UUID accountId) {
        BankAccount account = Numismatics.BANK.getAccount(accountId);
        if (account != null && account.type == BankAccount.Type.BLAZE_BANKER && hasUsableLabel(account)) {
            return Optional.of(account);
        }
        return Optional.empty();
    }

    /**
     * Matching ignores case and surrounding spaces, so " MINERS " finds "miners"; several accounts
     * can match the same name.
     */
    public static List<BankAccount> findAvailableTeamAccounts(UUID playerId, String teamName) {
        String wanted = normalizeLabel(teamName);
        return availableTeamAccounts(playerId).stream()
            .filter(account -> normalizeLabel(account.getLabel()).equals(wanted))
            .toList();
    }

    public static boolean isUsableTeamAccount(BankAccount account, UUID playerId) {
        return account != null
            && account.type == BankAccount.Type.BLAZE_BANKER
            && hasUsableLabel(account)
            && isIdCardTrusted(account.id, playerId);
    }

    /**
     * Gives "<unnamed>" for a null account or a blank label, else the trimmed label.
     */
    public static String displayLabel(BankAccount account) {
        String label = account == null ? null : account.getLabel();
        if (label == null || label.isBlank()) {
            return "<unnamed>";
        }
        return label.trim();
    }

    private static boolean hasUsableLabel(BankAccount account) {
        String label = account.getLabel();
        return label != null && !label.isBlank();
    }

    private static String labelKey(BankAccount account) {
        return normalizeLabel(account.getLabel());
    }

    /**
     * Locale.ROOT keeps lower-casing the same on every server locale; null becomes an empty key.
     */
    private static String normalizeLabel(String label) {
        return label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
    }
}
