/* Stand-in for Mojang's brigadier (not served by any reachable registry): runs a typed line through the
   registered command trees (literal words, then a greedy string taking the rest) and completes partial lines. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Roots sharing a literal stay separate and the first registered wins; brigadier merges them
     * into one node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        Command<S> command = null;
        String rest = input;
        do {
            ArgumentBuilder<S, ?> next = null;
            String remaining = "";
            for (ArgumentBuilder<S, ?> child : children) {
                // Children are tried in order and an argument node takes the whole rest; brigadier
                // tries literals first.
                if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    arguments.put(argument.getName(), argument.getType().parse(rest));
                    next = child;
                    break;
                }
                String[] words = rest.split(" ", 2);
                if (words[0].equals(((LiteralArgumentBuilder<?>) child).getLiteral())) {
                    next = child;
                    remaining = words.length > 1 ? words[1] : "";
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            children = next.getArguments();
            command = next.getCommand();
            rest = remaining;
        } while (!rest.isEmpty());
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Completes the last word of a partial line, or the argument that takes the rest of it. */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = roots;
        int start = 0;
        while (true) {
            String rest = input.substring(start);
            int space = rest.indexOf(' ');
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            List<ArgumentBuilder<S, ?>> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                    // The provider's context holds no parsed arguments, so getArgument throws
                    // there, unlike brigadier.
                    return provider == null ? builder.buildFuture()
                        : provider.getSuggestions(new CommandContext<>(source, Map.of()), builder);
                }
                String literal = ((LiteralArgumentBuilder<?>) child).getLiteral();
                if (space < 0 && literal.startsWith(rest)) {
                    builder.suggest(literal);
                } else if (space >= 0 && rest.substring(0, space).equals(literal)) {
                    next = child.getArguments();
                }
            }
            if (next == null) {
                return builder.buildFuture();
            }
            children = next;
            start += space + 1;
        }
    }
}
