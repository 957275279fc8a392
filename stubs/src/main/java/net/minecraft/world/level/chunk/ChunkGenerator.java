// Stand-in for the host (Minecraft): generates a chunk's terrain from the seed's noise (stone,
// dirt and grass or sand, water up to sea level, ice in the cold, grass, flowers and trees) and
// answers terrain heights without loading chunks.
package net.minecraft.world.level.chunk;

import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** The first free y above the generated terrain, water counted for WORLD_SURFACE_WG. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int ground = random.terrainHeight(x, z);
        // The level argument is ignored, and only WORLD_SURFACE_WG differs from the other types:
        // for ground 50 it gives max(50, 62) + 1 = 63, and every other type gives 51.
        return (type == Heightmap.Types.WORLD_SURFACE_WG ? Math.max(ground, RandomState.SEA_LEVEL - 1) : ground) + 1;
    }

    public Holder<Biome> biomeAt(int x, int z, RandomState random) {
        // The biome is sampled at quart y 0 only, so every height in a column gets the same biome,
        // unlike Minecraft, whose biomes also vary with height.
        return biomeSource.getNoiseBiome(QuartPos.fromBlock(x), 0, QuartPos.fromBlock(z), random.sampler());
    }

    public void fillTerrain(LevelChunk chunk, int minY, RandomState random, long seed) {
        ChunkPos pos = chunk.getPos();
        Random rand = new Random(seed ^ pos.toLong() * 0x9E3779B97F4A7C15L);
        BlockState stone = Blocks.STONE.defaultBlockState();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.getMinBlockX() + lx;
                int z = pos.getMinBlockZ() + lz;
                int h = random.terrainHeight(x, z);
                Holder<Biome> biome = biomeAt(x, z, random);
                boolean sandy = biome.is(Biomes.DESERT) || biome.is(Biomes.OCEAN) || h < RandomState.SEA_LEVEL;
                for (int y = minY; y <= h - 4; y++) chunk.setBlockState(lx, y, lz, stone);
                for (int y = Math.max(minY, h - 3); y < h; y++)
                    chunk.setBlockState(lx, y, lz, (sandy ? Blocks.SAND : Blocks.DIRT).defaultBlockState());
                chunk.setBlockState(lx, h, lz, (sandy ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState());
                for (int y = h + 1; y < RandomState.SEA_LEVEL; y++) {
                    boolean frozen = y == RandomState.SEA_LEVEL - 1 && biome.is(Biomes.SNOWY_PLAINS);
                    chunk.setBlockState(lx, y, lz, (frozen ? Blocks.ICE : Blocks.WATER).defaultBlockState());
                }
                if (!sandy && h >= RandomState.SEA_LEVEL) {
                    int roll = rand.nextInt(100);
                    if (roll < 8) chunk.setBlockState(lx, h + 1, lz, Blocks.SHORT_GRASS.defaultBlockState());
                    else if (roll < 9) chunk.setBlockState(lx, h + 1, lz, Blocks.POPPY.defaultBlockState());
                }
            }
        }
        Holder<Biome> biome = biomeAt(pos.getMinBlockX() + 8, pos.getMinBlockZ() + 8, random);
        String wood = woodOf(biome);
        int trees = treesPerChunk(biome);
        for (int i = 0; i < trees; i++) {
            int lx = 2 + rand.nextInt(12);
            int lz = 2 + rand.nextInt(12);
            int h = random.terrainHeight(pos.getMinBlockX() + lx, pos.getMinBlockZ() + lz);
            if (h < RandomState.SEA_LEVEL || !chunk.getBlockState(lx, h, lz).is(Blocks.GRASS_BLOCK)) continue;
            growTree(chunk, lx, h + 1, lz, 4 + rand.nextInt(3), wood);
        }
    }

    private static int treesPerChunk(Holder<Biome> biome) {
        if (biome.is(Biomes.DARK_FOREST)) return 9;
        if (biome.is(Biomes.FOREST) || biome.is(Biomes.BIRCH_FOREST) || biome.is(Biomes.JUNGLE)) return 5;
        if (biome.is(Biomes.TAIGA) || biome.is(Biomes.CHERRY_GROVE) || biome.is(Biomes.MANGROVE_SWAMP)) return 3;
        return biome.is(Biomes.SWAMP) ? 2 : 0;
    }

    private static String woodOf(Holder<Biome> biome) {
        if (biome.is(Biomes.BIRCH_FOREST)) return "birch";
        if (biome.is(Biomes.DARK_FOREST)) return "dark_oak";
        if (biome.is(Biomes.TAIGA)) return "spruce";
        if (biome.is(Biomes.JUNGLE)) return "jungle";
        if (biome.is(Biomes.CHERRY_GROVE)) return "cherry";
        if (biome.is(Biomes.MANGROVE_SWAMP)) return "mangrove";
        return "oak";
    }

    /** A trunk with two wide layers of leaves and a narrow crown; leaves only fill air. */
    private static void growTree(LevelChunk chunk, int lx, int y, int lz, int height, String wood) {
        BlockState log = block(wood + "_log").defaultBlockState();
        BlockState leaves = block(wood + "_leaves").defaultBlockState();
        int top = y + height - 1;
        for (int dy = -2; dy <= 1; dy++) {
            int r = dy < 0 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && r == 2) continue;
                    if (chunk.getBlockState(lx + dx, top + dy, lz + dz).isAir())
                        chunk.setBlockState(lx + dx, top + dy, lz + dz, leaves);
                }
            }
        }
        for (int ty = y; ty <= top; ty++) chunk.setBlockState(lx, ty, lz, log);
    }

    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id));
    }
}
