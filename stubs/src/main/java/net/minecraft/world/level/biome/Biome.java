// Stand-in for the host (Minecraft): a biome, holding the features that generate in it.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class Biome {
    private final Map<GenerationStep.Decoration, List<ConfiguredFeature<?>>> features = new EnumMap<>(GenerationStep.Decoration.class);

    /**
     * The feature lists can be changed at any time here, while Minecraft's biome generation
     * settings are fixed once built.
     */
    public void addFeature(GenerationStep.Decoration step, ConfiguredFeature<?> feature) {
        features.computeIfAbsent(step, s -> new ArrayList<>()).add(feature);
    }

    public Map<GenerationStep.Decoration, List<ConfiguredFeature<?>>> features() { return features; }
}
