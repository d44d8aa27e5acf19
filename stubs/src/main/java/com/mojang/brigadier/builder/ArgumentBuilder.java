// Stand-in for Brigadier: one builder that is also the tree node,
// a literal (no type) or an argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ArgumentBuilder<S> {

    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, ArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.put(child.name, child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Parses {@code input} below this node, a matching literal before an
     *  argument, and runs the command of the node it ends on. */
    public int run(String input, CommandContext<S> context) throws CommandSyntaxException {
        if (input.isEmpty()) {
            if (command == null) throw new CommandSyntaxException("Incomplete command");
            return command.run(context);
        }
        String word = input.split(" ", 2)[0];
        ArgumentBuilder<S> literal = children.get(word);
        if (literal != null && literal.type == null) return literal.run(input.substring(word.length()).stripLeading(), context);
        // Only the first argument child is tried; Brigadier tries each and keeps the best parse.
        ArgumentBuilder<S> argument = children.values().stream().filter(c -> c.type != null).findFirst()
            .orElseThrow(() -> new CommandSyntaxException("Unknown command at: " + input));
        String token = argument.type.greedy() ? input : word;
        context.putArgument(argument.name, argument.type.parse(token));
        return argument.run(input.substring(token.length()).stripLeading(), context);
    }
}
