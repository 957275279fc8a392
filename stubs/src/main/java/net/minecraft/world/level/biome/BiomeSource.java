// Stand-in for the host (Minecraft): picks the biome of a place from its climate and height.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class BiomeSource {
    private final Registry<Biome> biomes;

    public BiomeSource(Registry<Biome> biomes) {
        this.biomes = biomes;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Samples the climate at the quart's centre column and ignores quartY, so biomes never
        // change with height, unlike Minecraft's three-dimensional noise biomes.
        int x = QuartPos.toBlock(quartX) + 2;
        int z = QuartPos.toBlock(quartZ) + 2;
        return biomes.getHolder(pick(sampler, x, z).location()).orElseThrow();
    }

    private static ResourceKey<Biome> pick(Climate.Sampler sampler, int x, int z) {
        int h = sampler.height(x, z);
        if (h < 60 && sampler.continentalness(x, z) < -0.25) return Biomes.OCEAN;
        double t = sampler.temperature(x, z);
        double w = sampler.humidity(x, z);
        if (t < -0.45) return Biomes.SNOWY_PLAINS;
        if (t < -0.15) return Biomes.TAIGA;
        if (t > 0.35) {
            if (w < -0.1) return Biomes.DESERT;
            if (w < 0.2) return Biomes.SAVANNA;
            return h < 66 ? Biomes.MANGROVE_SWAMP : Biomes.JUNGLE;
        }
        if (w > 0.45 && h < 67) return Biomes.SWAMP;
        if (h > 105 && t > 0) return Biomes.CHERRY_GROVE;
        if (w > 0.35) return Biomes.DARK_FOREST;
        if (w > 0.15) return Biomes.BIRCH_FOREST;
        if (w > -0.05) return Biomes.FOREST;
        return Biomes.PLAINS;
    }
}
