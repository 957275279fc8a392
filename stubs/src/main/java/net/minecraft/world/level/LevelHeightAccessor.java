// Stand-in for the host (Minecraft): a world's build height.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();

    /** Exclusive. */
    int getMaxBuildHeight();
}
