// Stand-in for Brigadier's Suggestions: the candidates for the word being typed, sorted and without repeats.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public final class Suggestions {
    private final List<String> texts;

    private Suggestions(List<String> texts) {
        this.texts = texts;
    }

    /** Sorts case-insensitively and drops repeated texts. */
    public static Suggestions create(Collection<String> texts) {
        TreeSet<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.thenComparing(s -> s));
        sorted.addAll(texts);
        return new Suggestions(List.copyOf(sorted));
    }

    /** The candidate texts, in order. */
    public List<String> getTexts() {
        return texts;
    }
}
