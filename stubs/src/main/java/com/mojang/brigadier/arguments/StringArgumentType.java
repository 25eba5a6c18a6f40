// Stand-in for Brigadier's StringArgumentType: only the single-word kind.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Checks each character of the whole word and throws at the first disallowed one, whereas
 * Brigadier's unquoted reading stops there without throwing.
 */
public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /** One word of letters, digits and {@code _ - . +}, as Brigadier's unquoted strings. */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected a word");
        }
        for (int i = 0; i < word.length(); i++) {
            if (!isAllowedInWord(word.charAt(i))) {
                throw new CommandSyntaxException("Invalid character '" + word.charAt(i) + "' in word");
            }
        }
        return word;
    }

    private static boolean isAllowedInWord(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
