// Stand-in for Minecraft: the block registry holds nothing, as the
// stand-in parser takes any well-formed id.
package net.minecraft.core.registries;

public final class BuiltInRegistries {
    public static final Object BLOCK = new Object();
}
