// Stand-in for the host (Minecraft): climate sampling for the biome source.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.RandomState;

public final class Climate {
    private Climate() {}

    public record Sampler(RandomState noise) {
        public double temperature(int x, int z) { return noise.temperature(x, z); }
        public double humidity(int x, int z) { return noise.humidity(x, z); }
        public double continentalness(int x, int z) { return noise.continentalness(x, z); }
        /**
         * Minecraft's sampler has no height and samples erosion, depth and weirdness instead.
         */
        public int height(int x, int z) { return noise.terrainHeight(x, z); }
    }
}
