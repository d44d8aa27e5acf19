// Stand-in for Brigadier: how an argument reads its value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    /** Parses one word, or the whole rest of the line if {@link #greedy()}. */
    T parse(String text) throws CommandSyntaxException;

    default boolean greedy() { return false; }
}
