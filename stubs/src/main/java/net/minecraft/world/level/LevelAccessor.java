// Stand-in for the host (Minecraft): a world that blocks, heights and biomes can be read from
// and written to.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelAccessor extends BlockGetter, LevelHeightAccessor {
    /** Returns whether the block changed. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** The first free y above the column's highest block of the heightmap's kind. */
    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);
}
