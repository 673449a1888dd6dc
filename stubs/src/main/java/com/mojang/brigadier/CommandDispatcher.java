// Stand-in for Brigadier's CommandDispatcher: parses command lines against the registered tree, runs and completes them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    // Words are separated by single spaces. A literal child that matches wins, otherwise the first argument
    // child (in registration order) that parses; no backtracking. Branches whose requirement fails are invisible.
    public ParseResults<S> parse(String line, S source) {
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> nodes = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        StringReader reader = new StringReader(line);
        ArgumentBuilder<S, ?> node = root;
        CommandSyntaxException error = null;
        while (true) {
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException bad = null;
            for (boolean literals : new boolean[] {true, false}) {
                for (ArgumentBuilder<S, ?> child : node.children()) {
                    if (next != null || start == line.length() || !child.canUse(source)
                            || child instanceof LiteralArgumentBuilder != literals) continue;
                    reader.setCursor(start);
                    try {
                        Object value = child.parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw new CommandSyntaxException("Expected whitespace to end one argument");
                        }
                        if (value != null) args.put(child.name, value);
                        next = child;
                    } catch (CommandSyntaxException e) {
                        if (bad == null && !literals) bad = e;
                    }
                }
            }
            if (next == null) {
                error = fail(bad == null ? "Unknown or incomplete command" : bad.getMessage(), line, start);
                break;
            }
            nodes.add(node = next);
            ends.add(reader.getCursor());
            if (!reader.canRead()) break;
            reader.skip();
        }
        return new ParseResults<>(line, new CommandContext<>(source, args), nodes, ends, error);
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        return execute(parse(line, source));
    }

    // Runs the command of the deepest node reached.
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) throw parse.error();
        Command<S> command = parse.nodes().getLast().command();
        if (command == null) throw fail("Unknown or incomplete command", parse.input(), parse.input().length());
        return command.run(parse.context());
    }

    // Completes the last word: the literals and argument suggestions of the deepest node followed by a space.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        ArgumentBuilder<S, ?> parent = root;
        int start = 0;
        for (int i = 0; i < parse.nodes().size(); i++) {
            if (parse.ends().get(i) < parse.input().length()) {
                parent = parse.nodes().get(i);
                start = parse.ends().get(i) + 1;
            }
        }
        CommandContext<S> context = parse.context();
        // The TreeSet removes duplicates and sorts the texts case-sensitively, with no range.
        // Brigadier's Suggestions sort ignoring case and keep the range being replaced.
        TreeSet<String> texts = new TreeSet<>();
        for (ArgumentBuilder<S, ?> child : parent.children()) {
            if (!child.canUse(context.getSource())) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(parse.input(), start);
            try {
                child.listSuggestions(context, builder).join().getList().forEach(s -> texts.add(s.getText()));
            } catch (CommandSyntaxException e) {
                // no completions from this branch
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(texts.stream().map(Suggestion::new).toList()));
    }

    private static CommandSyntaxException fail(String message, String line, int at) {
        // Brigadier's message shows at most the last 10 characters before <--[HERE], with a
        // leading "..." when more text comes before them; this stub shows the whole prefix.
        return new CommandSyntaxException(message + " at position " + at + ": " + line.substring(0, at) + "<--[HERE]");
    }
}
