// Stand-in for the host (Minecraft): random-spread placement. The world is cut into square
// regions of `spacing` chunks; each region holds one candidate chunk, chosen by a random seeded
// from the world seed, the region and the salt, at least `separation` chunks from the next.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public StructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        Random random = new Random(regionX * 341873128712L + regionZ * 132897987541L + state.getLevelSeed() + salt);
        int x = regionX * spacing + random.nextInt(spacing - separation);
        int z = regionZ * spacing + random.nextInt(spacing - separation);
        return x == chunkX && z == chunkZ;
    }
}
