package com.caltaro.splineroads.road;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * A road material: the blocks a road's surface, base and railing are built from.
 */
public enum RoadMaterial {
    /**
     * Arguments are id, surface, base and railing. Surfaces must differ between constants; base
     * and railing blocks may repeat, as stone and oak_fence do.
     */
    STONE_BRICKS("stone_bricks", "minecraft:stone_bricks", "minecraft:stone", "minecraft:stone_brick_wall"),
    MOSSY_STONE_BRICKS("mossy_stone_bricks", "minecraft:mossy_stone_bricks", "minecraft:stone",
            "minecraft:mossy_stone_brick_wall"),
    DEEPSLATE_BRICKS("deepslate_bricks", "minecraft:deepslate_bricks", "minecraft:deepslate",
            "minecraft:deepslate_brick_wall"),
    DEEPSLATE_TILES("deepslate_tiles", "minecraft:deepslate_tiles", "minecraft:cobbled_deepslate",
            "minecraft:deepslate_tile_wall"),
    COBBLESTONE("cobblestone", "minecraft:cobblestone", "minecraft:cobblestone", "minecraft:cobblestone_wall"),
    MOSSY_COBBLESTONE("mossy_cobblestone", "minecraft:mossy_cobblestone", "minecraft:cobblestone",
            "minecraft:mossy_cobblestone_wall"),
    BRICKS("bricks", "minecraft:bricks", "minecraft:bricks", "minecraft:brick_wall"),
    SANDSTONE("sandstone", "minecraft:smooth_sandstone", "minecraft:sandstone", "minecraft:sandstone_wall"),
    RED_SANDSTONE("red_sandstone", "minecraft:smooth_red_sandstone", "minecraft:red_sandstone",
            "minecraft:red_sandstone_wall"),
    BLACKSTONE("blackstone", "minecraft:polished_blackstone_bricks", "minecraft:blackstone",
            "minecraft:polished_blackstone_brick_wall"),
    NETHER_BRICKS("nether_bricks", "minecraft:nether_bricks", "minecraft:nether_bricks",
            "minecraft:nether_brick_wall"),
    END_STONE_BRICKS("end_stone_bricks", "minecraft:end_stone_bricks", "minecraft:end_stone",
            "minecraft:end_stone_brick_wall"),
    PRISMARINE("prismarine", "minecraft:prismarine_bricks", "minecraft:prismarine", "minecraft:prismarine_wall"),
    TUFF_BRICKS("tuff_bricks", "minecraft:tuff_bricks", "minecraft:tuff", "minecraft:tuff_brick_wall"),
    MUD_BRICKS("mud_bricks", "minecraft:mud_bricks", "minecraft:packed_mud", "minecraft:mud_brick_wall"),
    WOOD("wood", "minecraft:oak_planks", "minecraft:oak_log", "minecraft:oak_fence"),
    DIRT("dirt", "minecraft:coarse_dirt", "minecraft:dirt", "minecraft:oak_fence");

    private final String id;
    /** The block the road surface is built from. */
    private final ResourceLocation surface;
    /** The block below the surface. */
    private final ResourceLocation base;
    /** The block the railing is built from. */
    private final ResourceLocation railing;

    static {
        // bySurface recognizes a material by its surface block, so surfaces must be unique.
        long distinct = Stream.of(values()).map(RoadMaterial::surface).distinct().count();
        // Enum static initializers run after every constant is built, so values() is complete
        // here; a duplicate surface makes the enum fail to load.
        if (distinct != values().length)
            throw new IllegalStateException("RoadMaterial surfaces must be unique");
    }

    RoadMaterial(String id, String surface, String base, String railing) {
        this.id = id;
        // ResourceLocation.parse throws on a malformed string, so a bad literal also stops the
        // enum from loading.
        this.surface = ResourceLocation.parse(surface);
        this.base = ResourceLocation.parse(base);
        this.railing = ResourceLocation.parse(railing);
    }

    /** The material's string id. */
    public String id() { return id; }

    public ResourceLocation surface() { return surface; }
    public ResourceLocation base() { return base; }
    public ResourceLocation railing() { return railing; }

    /** The material with this id, or {@code null} if unknown. */
    public static RoadMaterial byId(String id) {
        // Linear scan over a small enum; a null id matches nothing and returns null.
        for (RoadMaterial m : values()) if (m.id.equals(id)) return m;
        return null;
    }

    /** True if {@code value} is the id of a known material. */
    public static boolean isValidId(Object value) {
        // Non-string values, including null, give false.
        return value instanceof String s && byId(s) != null;
    }

    /** Every material id, comma-separated, for error messages. */
    public static String idList() {
        return Stream.of(values()).map(RoadMaterial::id).collect(Collectors.joining(", "));
    }

    /** The material whose surface block is {@code surfaceBlock}, or the default if it's unknown. */
    public static RoadMaterial bySurface(ResourceLocation surfaceBlock) {
        // An unknown surface, such as a custom block in a profile, falls back to STONE_BRICKS
        // rather than null, so callers always get a material.
        for (RoadMaterial m : values()) if (m.surface.equals(surfaceBlock)) return m;
        return STONE_BRICKS;
    }
}
