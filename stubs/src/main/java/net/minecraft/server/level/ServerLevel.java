// Stand-in for the host (Minecraft): the overworld. Chunks are generated on demand: reading a
// block gives its chunk terrain; getChunk also places the chunk's features once, those that the
// biome modifiers added to its biomes, at the chunk's origin.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final long seed;
    private final RegistryAccess registries;
    private final ServerChunkCache chunkSource;
    private final StructureTemplateManager templates;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager(this);
    private final RandomSource random;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final BlockPos spawn;

    public ServerLevel(ResourceKey<Level> dimension, long seed, RegistryAccess registries,
            ServerChunkCache chunkSource, StructureTemplateManager templates, Path worldFolder) {
        super(dimension);
        this.seed = seed;
        this.registries = registries;
        this.chunkSource = chunkSource;
        this.templates = templates;
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"), registries);
        this.random = RandomSource.create(seed);
        this.spawn = findSpawn();
    }

    /** The first dry land found walking out from the origin. */
    private BlockPos findSpawn() {
        RandomState noise = chunkSource.randomState();
        for (int r = 0; r < 4096; r += 16) {
            for (int step = 0; step < Math.max(1, r / 2); step++) {
                double angle = step * Math.PI * 2 / Math.max(1, r / 2);
                int x = (int) Math.round(Math.cos(angle) * r);
                int z = (int) Math.round(Math.sin(angle) * r);
                int h = noise.terrainHeight(x, z);
                if (h >= RandomState.SEA_LEVEL && !chunkSource.getGenerator().biomeAt(x, z, noise).is(BiomeTags.IS_OCEAN))
                    return new BlockPos(x, h + 1, z);
            }
        }
        return new BlockPos(0, noise.terrainHeight(0, 0) + 1, 0);
    }

    public long getSeed() { return seed; }
    public RegistryAccess registryAccess() { return registries; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureTemplateManager getStructureManager() { return templates; }
    public StructureManager structureManager() { return structureManager; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public RandomSource getRandom() { return random; }
    public int getSeaLevel() { return RandomState.SEA_LEVEL; }
    public BlockPos getSharedSpawnPos() { return spawn; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public int getMinBuildHeight() { return MIN_Y; }

    @Override
    public int getMaxBuildHeight() { return MIN_Y + HEIGHT; }

    /** The chunk with its terrain, generated if needed, but not its features. */
    private LevelChunk terrainChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> {
            LevelChunk chunk = new LevelChunk(new ChunkPos(cx, cz), MIN_Y, HEIGHT);
            chunkSource.getGenerator().fillTerrain(chunk, MIN_Y, chunkSource.randomState(), seed);
            return chunk;
        });
    }

    /** The full chunk: terrain, then its features in step order, placed once. */
    public LevelChunk getChunk(int cx, int cz) {
        LevelChunk chunk = terrainChunk(cx, cz);
        if (!chunk.decorated) {
            chunk.decorated = true;
            Set<Holder<Biome>> biomes = new LinkedHashSet<>();
            for (int x = 2; x < 16; x += 4) {
                for (int z = 2; z < 16; z += 4) {
                    biomes.add(chunkSource.getGenerator().biomeAt(chunk.getPos().getMinBlockX() + x,
                            chunk.getPos().getMinBlockZ() + z, chunkSource.randomState()));
                }
            }
            BlockPos origin = new BlockPos(chunk.getPos().getMinBlockX(), MIN_Y, chunk.getPos().getMinBlockZ());
            // Unlike Minecraft, features come only from the biomes at sixteen sample points, and
            // each one is placed once at the chunk's corner at y -64.
            for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
                Set<ConfiguredFeature<?>> features = new LinkedHashSet<>();
                for (Holder<Biome> biome : biomes) features.addAll(biome.value().features().getOrDefault(step, List.of()));
                for (ConfiguredFeature<?> feature : features) feature.place(this, origin);
            }
        }
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Gives plain air above or below the build range, where Minecraft gives void air.
        if (pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT) return Blocks.AIR.defaultBlockState();
        // Reads terrain only, so reading a block never places features, whereas Minecraft serves
        // the fully generated chunk.
        return terrainChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT) return false;
        // The flags are ignored here, so there are no neighbour updates or client syncing as in
        // Minecraft.
        return terrainChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Other heightmap kinds come from the generator's noise, so placed blocks don't move them,
        // unlike Minecraft's stored heightmaps.
        if (type != Heightmap.Types.MOTION_BLOCKING_NO_LEAVES)
            return chunkSource.getGenerator().getBaseHeight(x, z, type, this, chunkSource.randomState());
        LevelChunk chunk = terrainChunk(x >> 4, z >> 4);
        for (int y = chunk.getTopY(); y >= MIN_Y; y--) {
            BlockState state = chunk.getBlockState(x, y, z);
            if (state.blocksMotion() && !state.is(BlockTags.LEAVES)) return y + 1;
        }
        return MIN_Y;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ,
                chunkSource.randomState().sampler());
    }
}
