// Stand-in for the host (Minecraft): keys of the vanilla biomes the stand-in world and the mod name.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares only fourteen vanilla keys, far fewer than Minecraft's Biomes; OLD_GROWTH_BIRCH_FOREST
 * is left out of GENERATED, which matches BiomeSource, because it never picks it.
 */
public final class Biomes {
    public static final ResourceKey<Biome> OCEAN = create("ocean");
    public static final ResourceKey<Biome> PLAINS = create("plains");
    public static final ResourceKey<Biome> FOREST = create("forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = create("birch_forest");
    public static final ResourceKey<Biome> OLD_GROWTH_BIRCH_FOREST = create("old_growth_birch_forest");
    public static final ResourceKey<Biome> DARK_FOREST = create("dark_forest");
    public static final ResourceKey<Biome> TAIGA = create("taiga");
    public static final ResourceKey<Biome> DESERT = create("desert");
    public static final ResourceKey<Biome> SAVANNA = create("savanna");
    public static final ResourceKey<Biome> JUNGLE = create("jungle");
    public static final ResourceKey<Biome> SWAMP = create("swamp");
    public static final ResourceKey<Biome> SNOWY_PLAINS = create("snowy_plains");
    public static final ResourceKey<Biome> CHERRY_GROVE = create("cherry_grove");
    public static final ResourceKey<Biome> MANGROVE_SWAMP = create("mangrove_swamp");

    /** The biomes the stand-in world generates. */
    public static final List<ResourceKey<Biome>> GENERATED = List.of(OCEAN, PLAINS, FOREST, BIRCH_FOREST, DARK_FOREST,
            TAIGA, DESERT, SAVANNA, JUNGLE, SWAMP, SNOWY_PLAINS, CHERRY_GROVE, MANGROVE_SWAMP);

    private Biomes() {}

    private static ResourceKey<Biome> create(String name) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }
}
