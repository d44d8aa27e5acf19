// Stand-in for Minecraft: parses namespace:path[key=value,…], any
// well-formed id, and throws on malformed text.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {

    private static final String PROPERTY = "[a-z0-9_]+=[a-z0-9_]+";
    private static final Pattern STATE = Pattern.compile(
        "([a-z0-9_.-]+:[a-z0-9_./-]+)(?:\\[(" + PROPERTY + "(?:," + PROPERTY + ")*)?])?");

    public record BlockResult(BlockState blockState) {}

    /**
     * This stub ignores the registry and allowNbt, while Minecraft rejects unknown blocks and
     * properties and reads NBT when allowed.
     */
    public static BlockResult parseForBlock(Object registry, String text, boolean allowNbt) throws CommandSyntaxException {
        Matcher m = STATE.matcher(text);
        if (!m.matches()) throw new CommandSyntaxException("Malformed block state: " + text);
        Map<String, String> properties = new LinkedHashMap<>();
        if (m.group(2) != null) {
            for (String p : m.group(2).split(",")) properties.put(p.split("=")[0], p.split("=")[1]);
        }
        return new BlockResult(new BlockState(m.group(1), properties));
    }
}
