// Stand-in for the host (Minecraft): the kinds of column height the mod asks for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        /** Highest block that blocks motion or holds fluid, leaves not counted; read from the blocks. */
        MOTION_BLOCKING_NO_LEAVES,
        /** Highest solid block of the generated terrain, under any water. */
        OCEAN_FLOOR_WG,
        /** Highest block of the generated terrain, water included. */
        WORLD_SURFACE_WG
    }
}
