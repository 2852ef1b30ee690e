/*
 * Registers /ah subcommands that switch the Auction House between the player's personal account
 * and a team account. Without a name, both team and teammailbox list the player's usable team
 * accounts; with a name they look it up through AhAccountResolver, require exactly one match,
 * store it as the selection, then open the main Auction House screen or the mailbox. Tab
 * completion offers the display labels of the same usable accounts, and /ah personal clears the
 * selection before opening the screen.
 */
package de.evnovik.forgestone.ahteamaccounts;

import com.dtmpro621.createauctionhouse.service.AuctionHouseService;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Selector for the active Auction House account: adds /ah personal, /ah team ... and
 * /ah teammailbox ....
 */
public final class AhTeamAccountCommands {
    private AhTeamAccountCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // greedyString takes the rest of the input, so team names may contain spaces and the
        // argument must stay last.
        event.getDispatcher().register(Commands.literal("ah")
            .then(Commands.literal("personal")
                .executes(AhTeamAccountCommands::selectPersonal))
            .then(Commands.literal("team")
                .executes(AhTeamAccountCommands::listTeams)
                .then(Commands.argument("teamName", StringArgumentType.greedyString())
                    .suggests(AhTeamAccountCommands::suggestTeams)
                    .executes(AhTeamAccountCommands::selectTeam)))
            .then(Commands.literal("teammailbox")
                .executes(AhTeamAccountCommands::listTeams)
                .then(Commands.argument("teamName", StringArgumentType.greedyString())
                    .suggests(AhTeamAccountCommands::suggestTeams)
                    .executes(AhTeamAccountCommands::openTeamMailbox))));
    }

    /**
     * The command result is the number of accounts listed, or 0 with a failure message when there
     * are none.
     */
    private static int listTeams(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        UUID playerId = player.getUUID();
        List<BankAccount> accounts = AhAccountResolver.availableTeamAccounts(playerId);
        if (accounts.isEmpty()) {
            context.getSource().sendFailure(Component.literal("No shared AH team accounts found."));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.literal("Shared AH team accounts:")
            .withStyle(ChatFormatting.GOLD), false);
        for (BankAccount account : accounts) {
            // The balance is printed as the raw getBalance value followed by "spurs".
            context.getSource().sendSuccess(() -> Component.literal("- " + AhAccountResolver.displayLabel(account)
                + ": " + account.getBalance() + " spurs").withStyle(ChatFormatting.YELLOW), false);
        }
        return accounts.size();
    }

    private static int selectTeam(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String teamName = StringArgumentType.getString(context, "teamName");
        List<BankAccount> matches = AhAccountResolver.findAvailableTeamAccounts(player.getUUID(), teamName);
        // No match covers both unknown names and accounts the player is not trusted on, because
        // the search only sees usable accounts.
        if (matches.isEmpty()) {
            context.getSource().sendFailure(Component.literal("No shared AH team account named \""
                + teamName.trim() + "\" was found."));
            return 0;
        }
        // Labels equal after trimming and lower-casing are rejected instead of picking one of
        // them.
        if (matches.size() > 1) {
            context.getSource().sendFailure(Component.literal("Multiple shared AH team accounts are named \""
                + teamName.trim() + "\". Rename one of them so the name is unique."));
            return 0;
        }

        BankAccount account = matches.getFirst();
        // The selection stays active after this command until /ah personal or until the account
        // stops qualifying.
        AhAccountResolver.selectTeam(player.getUUID(), account);
        context.getSource().sendSuccess(() -> Component.literal("AH is now using team account \""
            + AhAccountResolver.displayLabel(account) + "\".").withStyle(ChatFormatting.GREEN), false);
        AuctionHouseService.open(player);
        return 1;
    }

    private static int openTeamMailbox(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String teamName = StringArgumentType.getString(context, "teamName");
        List<BankAccount> matches = AhAccountResolver.findAvailableTeamAccounts(player.getUUID(), teamName);
        if (matches.isEmpty()) {
            context.getSource().sendFailure(Component.literal("No shared AH team account named \""
                + teamName.trim() + "\" was found."));
            return 0;
        }
        if (matches.size() > 1) {
            context.getSource().sendFailure(Component.literal("Multiple shared AH team accounts are named \""
                + teamName.trim() + "\". Rename one of them so the name is unique."));
            return 0;
        }

        BankAccount account = matches.getFirst();
        // Opening the mailbox also makes this team the player's active account, just as /ah team
        // does.
        AhAccountResolver.selectTeam(player.getUUID(), account);
        context.getSource().sendSuccess(() -> Component.literal("Opening AH team mailbox \""
            + AhAccountResolver.displayLabel(account) + "\".").withStyle(ChatFormatting.GREEN), false);
        AuctionHouseService.openMailbox(player);
        return 1;
    }

    private static int selectPersonal(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // With no selection, activeOwnerId returns the player's own id.
        AhAccountResolver.selectPersonal(player.getUUID());
        context.getSource().sendSuccess(() -> Component.literal("AH is now using your personal account.")
            .withStyle(ChatFormatting.GREEN), false);
        AuctionHouseService.open(player);
        return 1;
    }

    /**
     * Suggestions are trimmed display labels, which findAvailableTeamAccounts matches after
     * trimming and lower-casing.
     */
    private static CompletableFuture<Suggestions> suggestTeams(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
        throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        List<String> labels = AhAccountResolver.availableTeamAccounts(player.getUUID()).stream()
            .map(AhAccountResolver::displayLabel)
            .toList();
        return SharedSuggestionProvider.suggest(labels, builder);
    }
}
