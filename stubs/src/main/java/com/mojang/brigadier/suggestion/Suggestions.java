// Stand-in for Brigadier's Suggestions: the candidates for the word being typed, sorted and without repeats.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public final class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    private Suggestions(List<Suggestion> list) {
        this.list = Collections.unmodifiableList(list);
    }

    public static Suggestions empty() {
        return EMPTY;
    }

    /** Sorts case-insensitively and drops repeated texts. */
    public static Suggestions create(Collection<Suggestion> suggestions) {
        TreeMap<String, Suggestion> byText = new TreeMap<>(String.CASE_INSENSITIVE_ORDER.thenComparing(s -> s));
        for (Suggestion s : suggestions) {
            byText.putIfAbsent(s.getText(), s);
        }
        return new Suggestions(new ArrayList<>(byText.values()));
    }

    /** Joins several lists into one. */
    public static Suggestions merge(Collection<Suggestions> all) {
        List<Suggestion> joined = new ArrayList<>();
        for (Suggestions s : all) {
            joined.addAll(s.list);
        }
        return create(joined);
    }

    public List<Suggestion> getList() {
        return list;
    }

    /** The texts of {@link #getList()}, in order. */
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>(list.size());
        for (Suggestion s : list) {
            texts.add(s.getText());
        }
        return texts;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        return getTexts().toString();
    }
}
