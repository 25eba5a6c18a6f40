// Stand-in for Brigadier's CommandDispatcher: a tree of literals and arguments that runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Words are separated by single spaces. Literals match their word exactly and win over arguments;
 * otherwise the first usable argument whose type parses the word takes it. A node whose
 * {@code requires} fails for the source is treated as absent. Registering the same literal twice
 * merges the two: children of both are offered, and the later command wins.
 */
public class CommandDispatcher<S> {
    /** The unnamed node whose children are the top-level commands. */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a top-level command. */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    /** Top-level literal names, in registration order, repeats removed. */
    public List<String> getRootLiterals() {
        List<String> names = new ArrayList<>();
        for (ArgumentBuilder<S, ?> command : root.getArguments()) {
            String name = ((LiteralArgumentBuilder<?>) command).getLiteral();
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    /** Parses {@code input} for {@code source} and runs the command it ends at, returning its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Walk<S> walk = walk(input, source, splitWords(input).size());
        Command<S> command = null;
        for (ArgumentBuilder<S, ?> node : walk.nodes) {
            if (node.getCommand() != null) command = node.getCommand();
        }
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return command.run(new CommandContext<>(source, input, walk.arguments));
    }

    /**
     * The candidates for the last word of {@code input} (empty when the input ends with a space),
     * given the words before it; empty when those words do not parse.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<int[]> words = splitWords(input);
        Walk<S> walk;
        try {
            walk = walk(input, source, words.size() - 1);
        } catch (CommandSyntaxException e) {
            return CompletableFuture.completedFuture(Suggestions.empty());
        }
        int start = words.get(words.size() - 1)[0];
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        CommandContext<S> context = new CommandContext<>(source, input, walk.arguments);
        List<Suggestion> literals = new ArrayList<>();
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children(walk.nodes, source)) {
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(typed)) {
                    literals.add(new Suggestion(start, literal.getLiteral()));
                }
            } else if (child instanceof RequiredArgumentBuilder<?, ?> raw && raw.getSuggestionsProvider() != null) {
                @SuppressWarnings("unchecked")
                RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) raw;
                try {
                    futures.add(argument.getSuggestionsProvider().getSuggestions(context, new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException e) {
                    // a provider that cannot suggest adds nothing
                }
            }
        }
        futures.add(CompletableFuture.completedFuture(Suggestions.create(literals)));
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(v -> {
            List<Suggestions> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> f : futures) all.add(f.join());
            return Suggestions.merge(all);
        });
    }

    /** Where the walk ended: the matched nodes (more than one when a literal was registered twice) and the parsed arguments. */
    private static final class Walk<S> {
        List<ArgumentBuilder<S, ?>> nodes;
        Map<String, Object> arguments = new LinkedHashMap<>();
    }

    /** Matches the first {@code count} words of {@code input}; throws when one of them matches nothing. */
    private Walk<S> walk(String input, S source, int count) throws CommandSyntaxException {
        List<int[]> words = splitWords(input);
        Walk<S> walk = new Walk<>();
        walk.nodes = List.of(root);
        for (int i = 0; i < count; i++) {
            int start = words.get(i)[0];
            String word = input.substring(start, words.get(i)[1]);
            boolean atRoot = i == 0;
            List<ArgumentBuilder<S, ?>> children = children(walk.nodes, source);
            List<ArgumentBuilder<S, ?>> next = new ArrayList<>();
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next.add(child);
                }
            }
            CommandSyntaxException argumentError = null;
            int argumentsTried = 0;
            if (next.isEmpty()) {
                for (ArgumentBuilder<S, ?> child : children) {
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                        argumentsTried++;
                        try {
                            Object value = argument.getType().parse(word);
                            walk.arguments.put(argument.getName(), value);
                            next.add(child);
                            break;
                        } catch (CommandSyntaxException e) {
                            argumentError = e;
                        }
                    }
                }
            }
            if (next.isEmpty()) {
                if (atRoot) {
                    throw new CommandSyntaxException("Unknown command", input, start);
                }
                if (argumentsTried == 1) {
                    throw new CommandSyntaxException(argumentError.getRawMessage(), input, start);
                }
                throw new CommandSyntaxException("Incorrect argument for command", input, start);
            }
            walk.nodes = next;
        }
        return walk;
    }

    private List<ArgumentBuilder<S, ?>> children(List<ArgumentBuilder<S, ?>> nodes, S source) {
        List<ArgumentBuilder<S, ?>> all = new ArrayList<>();
        for (ArgumentBuilder<S, ?> node : nodes) {
            all.addAll(usable(node.getArguments(), source));
        }
        return all;
    }

    private static <S, N extends ArgumentBuilder<S, ?>> List<N> usable(List<N> nodes, S source) {
        List<N> result = new ArrayList<>();
        for (N node : nodes) {
            if (node.canUse(source)) result.add(node);
        }
        return result;
    }

    /** [start, end) of each word; splitting on every single space, so "a  b" has an empty middle word. */
    private static List<int[]> splitWords(String input) {
        List<int[]> words = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= input.length(); i++) {
            if (i == input.length() || input.charAt(i) == ' ') {
                words.add(new int[] {start, i});
                start = i + 1;
            }
        }
        return words;
    }
}
