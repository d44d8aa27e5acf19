// Stand-in for Minecraft: an entity, as far as its id and position.
package net.minecraft.world.entity;

public abstract class Entity {

    public enum RemovalReason { DISCARDED }

    private int id;
    private double x, y, z;

    public void setId(int id) { this.id = id; }

    public int getId() { return id; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() { return x + ", " + y + ", " + z; }
}
