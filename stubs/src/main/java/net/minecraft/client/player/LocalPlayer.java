// Stand-in for Minecraft: the player, where it stands and the block under
// its crosshair (null for none).
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class LocalPlayer {

    public BlockPos position = new BlockPos(0, 64, 0);
    public BlockPos target;

    public BlockPos blockPosition() { return position; }

    public HitResult pick(double distance, float partialTicks, boolean fluids) {
        // Ignores distance; casts no ray.
        return target == null ? new HitResult(HitResult.Type.MISS) : new BlockHitResult(target);
    }
}
