/*
 * Turns a BuildPayload into client-only block display entities in one ClientLevel. The constructor
 * computes the visible shell once; show removes any current displays, then makes one display per
 * voxel at the anchor, with x and z rotated and the block state turned to match, and clear removes
 * them. Block states are parsed lazily per palette index and cached. The level, anchor and turn
 * count are kept so callers can place the same blocks again and aliveIn can spot a level change.
 */
package net.evlaria.fabric.preview;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The shown preview: one client-side block display per visible block.
 *  {@code show} places the same set of blocks again at a new anchor or
 *  rotation. */
public final class Hologram {

    /** Display scale, slightly under a full cube. */
    private static final float SCALE = 0.86f;
    /** Negative client-only entity ids, counting down. */
    private static int nextId = -1_000_000;

    private final BuildPayload build;
    /**
     * Computed once in the constructor and reused by every show, so moving or rotating never
     * rescans the build.
     */
    private final List<BuildPayload.Voxel> voxels;
    /**
     * Parsed block state per palette index, filled on first use.
     */
    private final Map<Integer, BlockState> states = new HashMap<>();
    /**
     * The displays added to level, so clear can remove them.
     */
    private final List<Entity> entities = new ArrayList<>();
    private ClientLevel level;
    private BlockPos anchor;
    private int quarterTurns;

    public Hologram(BuildPayload build, int maxBlocks) {
        this.build = build;
        this.voxels = build.visible(maxBlocks);
    }

    public BuildPayload build() { return build; }
    public int shown() { return voxels.size(); }
    public BlockPos anchor() { return anchor; }
    public int quarterTurns() { return quarterTurns; }

    private BlockState state(int paletteIndex) {
        // A palette entry that fails to parse shows as tinted glass; the fallback is cached too,
        // so a bad entry is parsed only once.
        return states.computeIfAbsent(paletteIndex, i -> {
            try {
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, build.palette().get(i), false).blockState();
            } catch (Exception e) {
                return Blocks.TINTED_GLASS.defaultBlockState();
            }
        });
    }

    /** Place the whole build at {@code anchor}, minimum corner, rotated. */
    public void show(ClientLevel level, BlockPos anchor, int quarterTurns) {
        // Runs before level is replaced, so old displays are removed from the level they were
        // added to.
        clear();
        this.level = level;
        this.anchor = anchor;
        // floorMod keeps turns in 0..3: -1 becomes 3, 5 becomes 1.
        this.quarterTurns = Math.floorMod(quarterTurns, 4);
        // Relies on Rotation's declaration order matching 0 to 3 quarter turns.
        Rotation rotation = Rotation.values()[this.quarterTurns];
        // (1 - 0.86) / 2 = 0.07, which centres the shrunk cube in its block cell.
        float off = (1f - SCALE) / 2f;
        Transformation t = new Transformation(new Vector3f(off, off, off), new Quaternionf(),
            new Vector3f(SCALE, SCALE, SCALE), new Quaternionf());

        for (BuildPayload.Voxel v : voxels) {
            // With sx = 5, sz = 3 and one turn, voxel (0, 0) maps to (sz - 1 - 0, 0) = (2, 0); the
            // footprint stays non-negative, so the anchor remains the minimum corner.
            int[] xz = BuildPayload.rotate(v.x(), v.z(), build.sx(), build.sz(), this.quarterTurns);
            Display.BlockDisplay d = EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.COMMAND);
            if (d == null) continue;
            // Each display gets a fresh id from the shared static counter; clear later removes
            // displays by that id.
            d.setId(nextId--);
            d.setBlockState(state(v.paletteIndex()).rotate(rotation));
            d.setTransformation(t);
            d.setBrightnessOverride(Brightness.FULL_BRIGHT);
            d.setViewRange(4f);
            // Only x and z are rotated; height is the same at every rotation.
            d.setPos(anchor.getX() + xz[0], anchor.getY() + v.y(), anchor.getZ() + xz[1]);
            level.addEntity(d);
            entities.add(d);
        }
    }

    public void clear() {
        if (level != null) {
            for (Entity e : entities) level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
        }
        entities.clear();
    }

    /** True if the hologram is still placed in this exact level. */
    public boolean aliveIn(ClientLevel current) {
        return level == current;
    }
}
