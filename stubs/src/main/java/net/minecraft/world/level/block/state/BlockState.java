// Stand-in for Minecraft: a block id and its properties, as id[key=value,…].
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Rotation;

public record BlockState(String block, Map<String, String> properties) {

    private static final List<String> HORIZONTAL = List.of("north", "east", "south", "west");

    /** This state turned: a horizontal {@code facing} turns with it. */
    public BlockState rotate(Rotation rotation) {
        // Only facing turns here; Minecraft lets each block turn its own properties.
        int facing = HORIZONTAL.indexOf(properties.getOrDefault("facing", ""));
        if (facing < 0) return this;
        Map<String, String> turned = new LinkedHashMap<>(properties);
        turned.put("facing", HORIZONTAL.get((facing + rotation.ordinal()) % 4));
        return new BlockState(block, turned);
    }

    @Override
    public String toString() {
        return properties.isEmpty() ? block : properties.entrySet().stream()
            .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", block + "[", "]"));
    }
}
