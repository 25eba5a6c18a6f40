// Stand-in for Brigadier's SuggestionsBuilder: collects candidates for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> result = new ArrayList<>();

    /** Adds a candidate. Like Brigadier, it does not filter by what was typed; providers do that if they wish. */
    public SuggestionsBuilder suggest(String text) {
        result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(Suggestions.create(result));
    }
}
