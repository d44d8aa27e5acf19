// Stand-in for Brigadier: a whole number from min to max.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record IntegerArgumentType(int min, int max) implements ArgumentType<Integer> {

    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String text) throws CommandSyntaxException {
        int value;
        try { value = Integer.parseInt(text); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Expected integer, found " + text); }
        // One message covers both ends here, while Brigadier reports too-low and too-high values
        // separately.
        if (value < min || value > max) throw new CommandSyntaxException("Integer must be within " + min + ".." + max + ", found " + value);
        return value;
    }
}
