// Stand-in for Brigadier's StringArgumentType: one unquoted word, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType {
    public static ArgumentType<String> word() {
        return reader -> {
            String word = reader.readUnquotedString();
            // Brigadier's word() returns an empty string here rather than throwing.
            if (word.isEmpty()) throw new CommandSyntaxException("Expected a word");
            return word;
        };
    }

    public static ArgumentType<String> greedyString() {
        return reader -> {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
