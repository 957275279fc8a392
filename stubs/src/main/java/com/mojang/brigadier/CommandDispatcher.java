// Stand-in for the host (Mojang's brigadier): holds the command tree and runs command lines
// against it. Literals are tried before arguments; a node the source may not use is unknown.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Appends a new root without merging a same-named literal, unlike brigadier, which merges into
     * the existing node and returns it.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        reader.skipWhitespace();
        while (reader.canRead()) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException argumentError = null;
            int start = reader.getCursor();
            for (ArgumentBuilder<S, ?> child : sorted(children)) {
                if (!child.getRequirement().test(source)) continue;
                reader.setCursor(start);
                try {
                    // The first child that parses is followed with no backtracking; brigadier
                    // tries each relevant child and keeps the best full parse.
                    Object value = child.parse(reader);
                    if (value != null) arguments.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (!child.isLiteral()) argumentError = e;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                throw argumentError != null ? argumentError
                        : new CommandSyntaxException(node == null ? "Unknown or incomplete command, see below for error"
                                : "Incorrect argument for command");
            }
            node = next;
            children = node.getArguments();
            reader.skipWhitespace();
        }
        if (node == null || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private List<ArgumentBuilder<S, ?>> sorted(List<ArgumentBuilder<S, ?>> nodes) {
        List<ArgumentBuilder<S, ?>> out = new ArrayList<>(nodes);
        out.sort((a, b) -> Boolean.compare(b.isLiteral(), a.isLiteral()));
        return out;
    }
}
