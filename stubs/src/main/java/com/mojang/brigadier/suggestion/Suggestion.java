// Stand-in for Brigadier's Suggestion: one candidate text replacing the input from a start offset.
package com.mojang.brigadier.suggestion;

public final class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    /** Offset in the input where the replaced word begins. */
    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    /** The input with the word at {@link #getStart()} replaced by this text. */
    public String apply(String input) {
        return input.substring(0, Math.min(start, input.length())) + text;
    }

    @Override
    public String toString() {
        return text;
    }
}
