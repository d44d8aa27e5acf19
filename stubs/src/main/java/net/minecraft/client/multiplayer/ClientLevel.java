// Stand-in for Minecraft: the client's level, as far as its entities, by id.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public final class ClientLevel {

    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public void addEntity(Entity entity) { entities.put(entity.getId(), entity); }

    public void removeEntity(int id, Entity.RemovalReason reason) { entities.remove(id); }

    public Collection<Entity> entities() { return entities.values(); }
}
