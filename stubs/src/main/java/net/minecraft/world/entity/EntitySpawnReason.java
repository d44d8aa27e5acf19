// Stand-in for Minecraft: why an entity is made.
package net.minecraft.world.entity;

public enum EntitySpawnReason { COMMAND }
