// Stand-in for Brigadier's ArgumentType: turns one typed word into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one word (no spaces); throws when the word is not a valid value. */
    T parse(String word) throws CommandSyntaxException;
}
