// Stand-in for Brigadier's ArgumentBuilder: a node of the command tree (the builder is the node).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    public final String name;
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    ArgumentBuilder(String name) {
        this.name = name;
    }

    // Reads this node's word; an argument's value is kept in the context, a literal gives null.
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;

    public T then(ArgumentBuilder<S, ?> child) {
        // Here a child whose name is already used replaces the old one. Brigadier merges the two,
        // keeping both sets of children, and builds the child into a node at this call.
        children.put(child.name, child);
        return (T) this;
    }

    public T executes(Command<S> command) {
        this.command = command;
        return (T) this;
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return (T) this;
    }

    public Collection<ArgumentBuilder<S, ?>> children() {
        return children.values();
    }

    public Command<S> command() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }
}
