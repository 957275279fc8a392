package com.caltaro.splineroads.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.caltaro.splineroads.road.RoadTier;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * One roadside decoration set, per {@code data/<ns>/splineroads/roadside/*.json}. Stations sit
 * every {@code spacing} blocks along a road of a matching tier, and each station is used with
 * probability {@code chance}. The {@code offset} sets the lateral distance from the road
 * centreline; {@code both_sides} places one instance on each side instead. A station places
 * either a structure {@code template} or a list of inline {@code blocks}, optionally limited to
 * the {@code biomes} tag.
 */
public record RoadsideEntry(List<String> tiers, int spacing, float chance, double offset,
                            boolean bothSides, boolean faceRoad,
                            Optional<TagKey<Biome>> biomes,
                            Optional<ResourceLocation> template, List<InlineBlock> blocks) {

    /**
     * Only tiers is required, and spacing must be at least 1. Defaults: spacing 512, chance 0.25,
     * offset 0, one side, facing the road. The biomes field takes a '#'-prefixed tag id. An entry
     * with neither template nor blocks parses but places nothing.
     */
    public static final Codec<RoadsideEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.listOf().fieldOf("tiers").forGetter(RoadsideEntry::tiers),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("spacing", 512).forGetter(RoadsideEntry::spacing),
        Codec.FLOAT.optionalFieldOf("chance", 0.25F).forGetter(RoadsideEntry::chance),
        Codec.DOUBLE.optionalFieldOf("offset", 0.0).forGetter(RoadsideEntry::offset),
        Codec.BOOL.optionalFieldOf("both_sides", false).forGetter(RoadsideEntry::bothSides),
        Codec.BOOL.optionalFieldOf("face_road", true).forGetter(RoadsideEntry::faceRoad),
        TagKey.hashedCodec(Registries.BIOME).optionalFieldOf("biomes").forGetter(RoadsideEntry::biomes),
        ResourceLocation.CODEC.optionalFieldOf("template").forGetter(RoadsideEntry::template),
        InlineBlock.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(RoadsideEntry::blocks)
    ).apply(i, RoadsideEntry::new));

    /**
     * Matched against the lower-case enum name, so HIGHWAY needs "highway" in the file. The match
     * is case-sensitive, so "Highway" matches no tier.
     */
    public boolean appliesTo(RoadTier tier) {
        return this.tiers.contains(tier.name().toLowerCase(Locale.ROOT));
    }

    /** A single block to set: {@code at} is {@code [forward, up, right]} blocks relative to the
     *  side-line anchor, with forward and right following the road direction. */
    public record InlineBlock(List<Integer> at, ResourceLocation block, Map<String, String> props) {
        /**
         * at must hold exactly three integers, or the entry fails to parse. props default to
         * empty, and the placer ignores names or values the block does not accept.
         */
        public static final Codec<InlineBlock> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.listOf(3, 3).fieldOf("at").forGetter(InlineBlock::at),
            ResourceLocation.CODEC.fieldOf("block").forGetter(InlineBlock::block),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                .optionalFieldOf("props", Map.of()).forGetter(InlineBlock::props)
        ).apply(i, InlineBlock::new));
    }
}
