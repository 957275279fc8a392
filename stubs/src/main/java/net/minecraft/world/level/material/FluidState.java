// Stand-in for the host (Minecraft): the fluid in a block; the stand-in has water or nothing.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState WATER = new FluidState(false);
}
