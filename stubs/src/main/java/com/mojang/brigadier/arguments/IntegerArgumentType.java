// Stand-in for Brigadier's IntegerArgumentType: a whole number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType {
    public static ArgumentType<Integer> integer(int min, int max) {
        return reader -> {
            int start = reader.getCursor(), value = reader.readInt();
            // Brigadier has separate too-low and too-high errors; this stub throws one range
            // message.
            if (value >= min && value <= max) return value;
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must be between " + min + " and " + max + ", found " + value);
        };
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
