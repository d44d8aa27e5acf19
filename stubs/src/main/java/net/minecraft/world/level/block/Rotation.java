// Stand-in for Minecraft: the ordinal counts clockwise quarter turns.
package net.minecraft.world.level.block;

public enum Rotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
