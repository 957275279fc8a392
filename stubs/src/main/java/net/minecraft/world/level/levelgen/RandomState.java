// Stand-in for the host (Minecraft): the world's seeded noise. The stand-in terrain is a height
// field: continents and oceans, plains, hills high enough for tunnels, and river valleys below
// sea level; temperature and humidity choose the biomes.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    public static final int SEA_LEVEL = 63;

    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public Climate.Sampler sampler() { return new Climate.Sampler(this); }

    /** Below about -0.3 the land falls away to ocean. */
    public double continentalness(double x, double z) { return fbm(1, x / 900, z / 900); }

    public double temperature(double x, double z) { return fbm(5, x / 800, z / 800); }

    public double humidity(double x, double z) { return fbm(6, x / 800, z / 800); }

    /** The y of the column's top solid block. */
    public int terrainHeight(int x, int z) {
        double c = continentalness(x, z);
        double land = 64 + (c + 0.3) * 12;
        double hilliness = smoothstep((fbm(2, x / 500.0, z / 500.0) + 0.2) / 0.5);
        double hills = fbm(3, x / 160.0, z / 160.0) * 0.5 + 0.5;
        land += hilliness * hills * 70;
        double river = Math.abs(fbm(4, x / 350.0, z / 350.0));
        if (river < 0.05) land = Mth.lerp(smoothstep(1 - river / 0.05), land, 57);
        double ocean = 54 + (c + 0.3) * 60;
        double h = c < -0.3 ? ocean : c < -0.2 ? Mth.lerp((c + 0.3) / 0.1, Math.min(ocean, land), land) : land;
        return Mth.floor(Math.max(h, 20));
    }

    private static double smoothstep(double t) {
        t = Mth.clamp(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /** Three octaves of value noise, in about [-1, 1]. */
    private double fbm(int salt, double x, double z) {
        return (noise(salt, x, z) * 4 + noise(salt + 100, x * 2, z * 2) * 2 + noise(salt + 200, x * 4, z * 4)) / 7 * 1.6;
    }

    private double noise(int salt, double x, double z) {
        int ix = Mth.floor(x);
        int iz = Mth.floor(z);
        double fx = smoothstep(x - ix);
        double fz = smoothstep(z - iz);
        double a = Mth.lerp(fx, lattice(salt, ix, iz), lattice(salt, ix + 1, iz));
        double b = Mth.lerp(fx, lattice(salt, ix, iz + 1), lattice(salt, ix + 1, iz + 1));
        return Mth.lerp(fz, a, b);
    }

    private double lattice(int salt, int x, int z) {
        long h = seed * 6364136223846793005L + salt * 1442695040888963407L + x * 341873128712L + z * 132897987541L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53) * 2 - 1;
    }
}
