// Stand-in for Brigadier's SuggestionsBuilder: collects candidates for the word starting at an offset.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    /** {@code start} is where the word being typed begins in {@code input}. */
    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    /** What has been typed of the word so far. */
    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase(Locale.ROOT);
    }

    /** Adds a candidate. Like Brigadier, it does not filter by what was typed; providers do that if they wish. */
    public SuggestionsBuilder suggest(String text) {
        result.add(new Suggestion(start, text));
        return this;
    }

    public Suggestions build() {
        return Suggestions.create(result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
