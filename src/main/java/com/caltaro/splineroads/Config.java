/*
 * Declares the mod's common settings through one shared builder: boolean switches, integer and
 * double values with an accepted range, and enum material choices for each worldgen road tier.
 * Static fields initialize top to bottom, so every entry is defined on BUILDER before SPEC is
 * built from it at the end. SplineRoads registers SPEC as the COMMON config, and other code reads
 * entries with get(). For example, RoadCommands reads DEFAULT_WIDTH, SHOULDER_WIDTH and MAX_GRADE
 * when it plans and builds roads.
 */
package com.caltaro.splineroads;

import com.caltaro.splineroads.road.RoadMaterial;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config
{
    /**
     * Must stay the first field, because every entry below is defined on it during static
     * initialization.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue OCEAN_HIGHWAYS = BUILDER
            .comment("Allow worldgen highways to cross ocean biomes as long bridges; disable if sea-spanning roads feel wrong")
            .define("oceanHighways", true);

    public static final ModConfigSpec.BooleanValue BUILTIN_ROADSIDE = BUILDER
            .comment("Include the mod's built-in roadside features (highway lamp posts, forest fallen trees).",
                     "Datapack/addon roadside features are unaffected.")
            .define("builtinRoadsideFeatures", true);

    public static final ModConfigSpec.BooleanValue WORLDGEN_ROADS = BUILDER
            .comment("Automatically generate the tiered road network (highways / roads to villages & outposts / dirt roads",
                     "to other structures) in newly generated overworld chunks")
            .define("worldgenRoads", true);

    /**
     * Default 6 blocks of headroom, accepted range 2 to 32.
     */
    public static final ModConfigSpec.IntValue CLEARANCE_HEIGHT = BUILDER
            .comment("Vertical clearance carved out above the road surface, in blocks (tunnel height through hills)")
            .defineInRange("clearanceHeight", 6, 2, 32);

    /**
     * A road is raised on pillars only when the air gap under it exceeds this value. Smaller gaps
     * get a solid embankment.
     */
    public static final ModConfigSpec.IntValue BRIDGE_THRESHOLD = BUILDER
            .comment("Air gap below the road, in blocks, beyond which it becomes a bridge with pillars instead of a solid embankment")
            .defineInRange("bridgeThreshold", 6, 2, 32);

    public static final ModConfigSpec.IntValue PILLAR_SPACING = BUILDER
            .comment("Distance between bridge support pillars, in blocks along the road")
            .defineInRange("pillarSpacing", 8, 4, 32);

    public static final ModConfigSpec.BooleanValue BRIDGE_RAILINGS = BUILDER
            .comment("Place stone wall railings along the edges of bridge sections (roads at least 4 blocks wide)")
            .define("bridgeRailings", true);

    public static final ModConfigSpec.BooleanValue TUNNEL_LINING = BUILDER
            .comment("Line tunnel walls and ceiling with the road surface material")
            .define("tunnelLining", true);

    /**
     * Example: 0.35 rises 0.35 blocks per block of run, and atan(0.35) is about 19.3 degrees. The
     * upper bound of 1.0 is the 45-degree limit named in the comment. RoadCommands adds a warning
     * note for any route steeper than this value plus 0.01, and rejects routes steeper than
     * GradeLimiter.HARD_MAX_GRADE.
     */
    public static final ModConfigSpec.DoubleValue MAX_GRADE = BUILDER
            .comment("Preferred maximum road steepness as rise/run (0.35 = ~19 degrees). Roads are flattened toward this;",
                     "anything that would still exceed 1.0 (45 degrees) anywhere is rejected instead of built.")
            .defineInRange("maxGrade", 0.35, 0.1, 1.0);

    // Worldgen road tiers: each tier has its own material and width.
    public static final ModConfigSpec.EnumValue<RoadMaterial> HIGHWAY_MATERIAL = BUILDER
            .comment("Material for generated highways (surface, pillars and railings)")
            .defineEnum("highwayMaterial", RoadMaterial.DEEPSLATE_BRICKS);
    /**
     * Widths are doubles, so fractional widths such as the dirt tier's 3.5 are valid. The range 1
     * to 32 matches the range that /splineroad width accepts.
     */
    public static final ModConfigSpec.DoubleValue HIGHWAY_WIDTH = BUILDER
            .comment("Paved width of generated highways, in blocks")
            .defineInRange("highwayWidth", 16.0, 1.0, 32.0);

    public static final ModConfigSpec.EnumValue<RoadMaterial> ROAD_MATERIAL = BUILDER
            .comment("Material for generated roads to villages and outposts")
            .defineEnum("roadMaterial", RoadMaterial.STONE_BRICKS);
    public static final ModConfigSpec.DoubleValue ROAD_WIDTH = BUILDER
            .comment("Paved width of generated roads, in blocks")
            .defineInRange("roadWidth", 5.0, 1.0, 32.0);

    public static final ModConfigSpec.EnumValue<RoadMaterial> DIRT_MATERIAL = BUILDER
            .comment("Material for generated dirt roads to other structures")
            .defineEnum("dirtMaterial", RoadMaterial.DIRT);
    public static final ModConfigSpec.DoubleValue DIRT_WIDTH = BUILDER
            .comment("Paved width of generated dirt roads, in blocks")
            .defineInRange("dirtWidth", 3.5, 1.0, 32.0);

    /**
     * Read once, when a player's planner session is created. Changing it does not affect sessions
     * that already exist.
     */
    public static final ModConfigSpec.DoubleValue DEFAULT_WIDTH = BUILDER
            .comment("Default paved road width in blocks (per-road width is set with /splineroad width)")
            .defineInRange("defaultWidth", 5.0, 1.0, 32.0);

    /**
     * Passed as the shoulder argument of RoadProfile when a planned road is built. A value of 0 is
     * within range.
     */
    public static final ModConfigSpec.DoubleValue SHOULDER_WIDTH = BUILDER
            .comment("Width of the blended terrain shoulder on each side of the road, in blocks")
            .defineInRange("shoulderWidth", 3.0, 0.0, 16.0);

    /**
     * Built only after every entry above has been defined. Package-private, so only this package,
     * where SplineRoads registers it, can reach it.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
