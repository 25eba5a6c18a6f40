// Stand-in for Brigadier's CommandDispatcher: a tree of literals and arguments that runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Words are separated by single spaces. Literals match their word exactly and win over arguments;
 * otherwise the first argument takes the word if its type parses it. A node whose {@code requires}
 * fails for the source is treated as absent.
 */
public class CommandDispatcher<S> {
    /** The unnamed node whose children are the top-level commands. */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a top-level command. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Parses {@code input} for {@code source} and runs the command it ends at, returning its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = walk(input, words, words.length, source, arguments).getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /**
     * The candidates for the last word of {@code input} (empty when the input ends with a space),
     * given the words before it; empty when those words do not parse.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        String[] words = input.split(" ", -1);
        String typed = words[words.length - 1].toLowerCase(Locale.ROOT);
        Map<String, Object> arguments = new HashMap<>();
        List<String> texts = new ArrayList<>();
        try {
            ArgumentBuilder<S, ?> node = walk(input, words, words.length - 1, source, arguments);
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (!child.canUse(source)) continue;
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(typed)) texts.add(literal.getLiteral());
                } else if (child instanceof RequiredArgumentBuilder<?, ?> raw && raw.getSuggestionsProvider() != null) {
                    @SuppressWarnings("unchecked")
                    RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) raw;
                    CommandContext<S> context = new CommandContext<>(source, arguments);
                    texts.addAll(argument.getSuggestionsProvider().getSuggestions(context, new SuggestionsBuilder()).join().getTexts());
                }
            }
        } catch (CommandSyntaxException e) {
            // words that do not parse, or a provider that cannot suggest, add nothing more
        }
        return CompletableFuture.completedFuture(Suggestions.create(texts));
    }

    /** Matches the first {@code count} words from the root, putting parsed arguments in {@code arguments}. */
    private ArgumentBuilder<S, ?> walk(String input, String[] words, int count, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        int start = 0;
        for (int i = 0; i < count; i++) {
            node = child(node, words[i], source, arguments, input, start);
            start += words[i].length() + 1;
        }
        return node;
    }

    /** The child of {@code node} that {@code word} (at {@code start} in {@code input}) matches; throws when none does. */
    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String word, S source, Map<String, Object> arguments,
                                       String input, int start) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child.canUse(source) && child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return child;
            }
        }
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child.canUse(source) && child instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    throw new CommandSyntaxException(e.getRawMessage(), input, start);
                }
            }
        }
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
    }
}
