// Stand-in for Minecraft: the blocks the mod names, each a block by its id.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {

    public static final Block TINTED_GLASS = new Block("minecraft:tinted_glass");

    public record Block(String id) {
        public BlockState defaultBlockState() { return new BlockState(id, Map.of()); }
    }
}
