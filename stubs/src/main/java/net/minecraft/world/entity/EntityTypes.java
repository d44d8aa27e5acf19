// Stand-in for Minecraft: a kind of entity, which makes new ones.
package net.minecraft.world.entity;

import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;

public record EntityTypes<T extends Entity>(Supplier<T> factory) {

    public static final EntityTypes<Display.BlockDisplay> BLOCK_DISPLAY = new EntityTypes<>(Display.BlockDisplay::new);

    public T create(ClientLevel level, EntitySpawnReason reason) { return factory.get(); }
}
