// Stand-in for Minecraft: display entities. There is no renderer, so only
// the block state is kept; transform, light and view range are taken and dropped.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {

    public void setTransformation(Transformation transformation) {}

    public void setBrightnessOverride(Brightness brightness) {}

    public void setViewRange(float viewRange) {}

    public static final class BlockDisplay extends Display {

        private BlockState blockState;

        public void setBlockState(BlockState blockState) { this.blockState = blockState; }

        @Override
        public String toString() { return blockState + " at " + super.toString(); }
    }
}
