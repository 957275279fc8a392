// Stand-in for the host (Minecraft): the blocks of one 16x16 column of the world, kept in
// 16-block-tall sections; a section with nothing in it is not stored.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    private final int minY;
    private final BlockState[][] sections;
    private int topY;
    /** Set once the chunk's features have been placed. */
    public boolean decorated;

    public LevelChunk(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new BlockState[height >> 4][];
        this.topY = minY;
    }

    public ChunkPos getPos() { return pos; }

    /** The highest y that ever held a block other than air. */
    public int getTopY() { return topY; }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState[] section = sections[(y - minY) >> 4];
        BlockState state = section == null ? null : section[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Returns whether the block changed. */
    public boolean setBlockState(int x, int y, int z, BlockState state) {
        int s = (y - minY) >> 4;
        if (sections[s] == null) {
            if (state.isAir()) return false;
            sections[s] = new BlockState[4096];
        }
        int i = index(x, y, z);
        BlockState old = sections[s][i] == null ? Blocks.AIR.defaultBlockState() : sections[s][i];
        if (old == state) return false;
        sections[s][i] = state;
        if (!state.isAir()) topY = Math.max(topY, y);
        return true;
    }

    private int index(int x, int y, int z) { return ((y - minY) & 15) << 8 | (z & 15) << 4 | (x & 15); }
}
