// Stand-in for the host (Minecraft): a structure type. A start is a main building at the start
// chunk's centre on the ground, and for a spread-out structure (a village) more buildings
// scattered up to 40 blocks around it.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class Structure {
    private final HolderSet<Biome> biomes;
    private final GenerationStep.Decoration step;
    private final int pieceCount;
    private final int pieceSize;

    public Structure(HolderSet<Biome> biomes, GenerationStep.Decoration step, int pieceCount, int pieceSize) {
        this.biomes = biomes;
        this.step = step;
        this.pieceCount = pieceCount;
        this.pieceSize = pieceSize;
    }

    public HolderSet<Biome> biomes() { return biomes; }

    public GenerationStep.Decoration step() { return step; }

    /**
     * Vanilla structure types each find their own generation point and build real pieces; here
     * every type makes only plain boxes, the extra ones 7 to 11 blocks wide, and the registries,
     * templates and references arguments are ignored.
     */
    public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        int cx = chunk.getMinBlockX() + 8;
        int cz = chunk.getMinBlockZ() + 8;
        int ground = generator.getBaseHeight(cx, cz, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
        Holder<Biome> biome = biomeSource.getNoiseBiome(QuartPos.fromBlock(cx), QuartPos.fromBlock(ground),
                QuartPos.fromBlock(cz), randomState.sampler());
        if (!validBiome.test(biome)) return StructureStart.INVALID_START;
        Random random = new Random(seed ^ chunk.toLong() * 0x5DEECE66DL);
        List<StructurePiece> pieces = new ArrayList<>();
        pieces.add(piece(cx, ground, cz, pieceSize));
        for (int i = 1; i < pieceCount; i++) {
            int x = cx + random.nextInt(81) - 40;
            int z = cz + random.nextInt(81) - 40;
            int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
            pieces.add(piece(x, y, z, 7 + random.nextInt(5)));
        }
        return new StructureStart(List.copyOf(pieces));
    }

    private static StructurePiece piece(int x, int y, int z, int size) {
        int half = size / 2;
        return new StructurePiece(new BoundingBox(x - half, y - 1, z - half, x - half + size - 1, y + 8, z - half + size - 1));
    }
}
