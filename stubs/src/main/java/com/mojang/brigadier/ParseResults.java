// Stand-in for Brigadier's ParseResults: how far a command line matched the tree (nodes and where each ended).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;

public record ParseResults<S>(String input, CommandContext<S> context, List<ArgumentBuilder<S, ?>> nodes,
        List<Integer> ends, CommandSyntaxException error) {
}
