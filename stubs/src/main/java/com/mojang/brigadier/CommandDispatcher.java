// Stand-in for Brigadier: the registered command tree, run on typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class CommandDispatcher<S> {

    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    /** Adds a top-level command; one of the same name is replaced. */
    public void register(ArgumentBuilder<S> command) { root.then(command); }

    /** Parses {@code input} (without the slash) and runs its command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return root.run(input.trim(), new CommandContext<>(source));
    }
}
