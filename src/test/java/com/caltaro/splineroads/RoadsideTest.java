/*
 * Integration tests that write roadside JSON entries and a copied structure template into a
 * temporary world's datapack, start a server on that folder, and count the blocks placed beside
 * roads. The first two tests take a highway from WorldgenTest.plan and teleport there with
 * WorldgenTest.visit, so that worldgen decorates the chunks. The third builds a straight road by
 * hand and calls RoadsidePlacer.place chunk by chunk, so its counts depend only on the entry
 * rules. Counts come from scanning columns within 40 blocks of a point, relative to each column's
 * heightmap top.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import com.caltaro.splineroads.gen.WorldgenRoadPlanner;
import com.caltaro.splineroads.math.SplineSample;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadTier;
import com.caltaro.splineroads.worldgen.RoadsidePlacer;
import com.caltaro.splineroads.worldgen.RoadsideRegistry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Job 10: roadside decorations, built in and from datapacks. */
class RoadsideTest {
    /**
     * A fresh folder for each test, serving as both game folder and world root. Each test writes
     * its pack and config here before starting the server.
     */
    @TempDir
    Path folder;

    /**
     * Lays out a datapack with namespace testpack under world/datapacks. Entries go in
     * splineroads/roadside, and the pointer template from the test resources goes in structure, so
     * entries can name it testpack:pointer.
     */
    private Path pack() throws IOException {
        Path pack = folder.resolve("world/datapacks/testpack/data/testpack");
        Files.createDirectories(pack.resolve("splineroads/roadside"));
        Files.createDirectories(pack.resolve("structure"));
        // getResourceAsStream returns null when the resource is missing, and Files.copy then
        // throws NullPointerException.
        try (InputStream in = RoadsideTest.class.getResourceAsStream("/pointer.nbt")) {
            Files.copy(in, pack.resolve("structure/pointer.nbt"));
        }
        return pack;
    }

    /**
     * The file name becomes the entry id: a file named broken is reported as testpack:broken.
     */
    private static void set(Path pack, String name, String json) throws IOException {
        Files.writeString(pack.resolve("splineroads/roadside/" + name + ".json"), json);
    }

    /** Blocks matching test within 40 blocks (horizontally) of at. */
    private static int count(TestServer s, Vec3 at, Predicate<BlockState> test) {
        // Scans 81 columns each way, from floor(at) - 40 through at + 40. In each column it checks
        // 12 blocks below to 8 above the MOTION_BLOCKING_NO_LEAVES height, so pieces on slopes or
        // raised posts still count.
        int n = 0;
        for (int x = Mth.floor(at.x) - 40; x <= at.x + 40; x++) {
            for (int z = Mth.floor(at.z) - 40; z <= at.z + 40; z++) {
                int top = s.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int y = top - 12; y <= top + 8; y++) if (test.test(s.block(x, y, z))) n++;
            }
        }
        return n;
    }

    /** Logs lying on their side: a log beside another, with no log above or below. */
    private static int fallenLogs(TestServer s, Vec3 at) {
        int n = 0;
        for (int x = Mth.floor(at.x) - 40; x <= at.x + 40; x++) {
            for (int z = Mth.floor(at.z) - 40; z <= at.z + 40; z++) {
                int top = s.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int y = top - 4; y <= top + 4; y++) {
                    // Any oak log with another directly above or below is skipped, which rules out
                    // upright trunks.
                    if (!s.block(x, y, z).is(Blocks.OAK_LOG) || s.block(x, y + 1, z).is(Blocks.OAK_LOG)
                            || s.block(x, y - 1, z).is(Blocks.OAK_LOG)) continue;
                    // Only the +x and +z neighbours are checked, so a lying row of n logs counts n
                    // - 1 times, not twice that.
                    if (s.block(x + 1, y, z).is(Blocks.OAK_LOG) || s.block(x, y, z + 1).is(Blocks.OAK_LOG)) n++;
                }
            }
        }
        return n;
    }

    /**
     * Looks up a vanilla block by bare name: "lantern" becomes minecraft:lantern.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id));
    }

    /**
     * The first highway among the edges planned within 64 chunks of the origin. orElseThrow fails
     * the test if the seed plans none.
     */
    private static WorldgenRoadPlanner.PlannedEdge highway(TestServer s) {
        return WorldgenTest.plan(s, 64).stream().filter(e -> e.tier() == RoadTier.HIGHWAY).findFirst().orElseThrow();
    }

    @Test
    @Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void builtInAndDatapackSetsDecorateWorldgenRoads() throws IOException {
        Path pack = pack();
        set(pack, "markers", "{\"tiers\": [\"highway\"], \"spacing\": 64, \"chance\": 1.0, "
                + "\"blocks\": [{\"at\": [0, 6, 0], \"block\": \"minecraft:glowstone\"}]}");
        set(pack, "pointers", "{\"tiers\": [\"highway\"], \"spacing\": 64, \"chance\": 1.0, \"offset\": 12.0, "
                + "\"template\": \"testpack:pointer\"}");
        set(pack, "broken", "{\"tiers\": \"highway\"}");
        set(pack, "no_spacing", "{\"tiers\": [\"highway\"], \"spacing\": 0, \"chance\": 1.0, "
                + "\"blocks\": [{\"at\": [0, 6, 0], \"block\": \"minecraft:glowstone\"}]}");
        // The server starts only after every file is written. Its standard error during start
        // becomes startLog.
        TestServer s = TestServer.start(folder);
        // broken gives tiers as a string instead of a list, and no_spacing has spacing 0. Each is
        // logged as a bad entry while the start goes on.
        assertTrue(s.startLog.contains("[splineroads] bad roadside entry testpack:broken: "), s.startLog);
        assertTrue(s.startLog.contains("[splineroads] bad roadside entry testpack:no_spacing: "), s.startLog);
        assertEquals(4, RoadsideRegistry.entries().size());

        // Teleporting to the highway's middle point makes its chunks generate, so the decorations
        // exist before counting.
        Vec3 at = WorldgenTest.visit(s, highway(s));
        // Lanterns must appear, and must never outnumber deepslate brick walls, as lamp posts
        // would require.
        assertTrue(count(s, at, b -> b.is(block("lantern"))) > 0, "lamp posts beside the highway");
        assertTrue(count(s, at, b -> b.is(block("lantern"))) <= count(s, at,
                b -> b.is(block("deepslate_brick_wall"))));
        // The glowstone comes from the markers entry, placed 6 blocks above its station.
        assertTrue(count(s, at, b -> b.is(block("glowstone"))) > 0);
        // Mossy cobblestone is part of the pointer template, as the facing check in the last test
        // relies on.
        assertTrue(count(s, at, b -> b.is(block("mossy_cobblestone"))) > 0);

        // A road or dirt road through a forest.
        Vec3 forest = WorldgenTest.plan(s, 128).stream().filter(e -> e.tier() != RoadTier.HIGHWAY)
                .flatMap(e -> e.toRoadEdge().sample(16.0).stream().map(SplineSample::pos))
                .filter(p -> s.level().getUncachedNoiseBiome(QuartPos.fromBlock(Mth.floor(p.x)), 16,
                        QuartPos.fromBlock(Mth.floor(p.z))).is(BiomeTags.IS_FOREST))
                .findFirst().orElseThrow();
        // The forest point is the first 16-block sample, across 128 chunks of plan, whose biome at
        // quart y 16 (block 64) is tagged as forest. QuartPos.fromBlock converts block x and z
        // into the 4-block quart coordinates that getUncachedNoiseBiome takes. Teleporting there
        // generates the chunks before fallen logs are counted.
        s.run(String.format("tp %.1f %.1f %.1f", forest.x, forest.y, forest.z));
        assertTrue(fallenLogs(s, forest) > 0, "fallen trees beside the forest road");
    }
    @Test
    void withTheBuiltInSetsOffOnlyTheDatapacksRemain() throws IOException {
        Path pack = pack();
        set(pack, "markers", "{\"tiers\": [\"highway\"], \"spacing\": 64, \"chance\": 1.0, "
                + "\"blocks\": [{\"at\": [0, 6, 0], \"block\": \"minecraft:glowstone\"}]}");
        // The common config turns the built-in sets off, yet the pack's markers must still place
        // glowstone while no lantern appears.
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/splineroads-common.toml"), "builtinRoadsideFeatures = false\n");
        TestServer s = TestServer.start(folder);
        Vec3 at = WorldgenTest.visit(s, highway(s));
        assertEquals(0, count(s, at, b -> b.is(block("lantern"))));
        assertTrue(count(s, at, b -> b.is(block("glowstone"))) > 0);
    }

    @Test
    void entriesFollowTheirTiersBiomesChanceSidesAndFacing() throws IOException {
        // Every entry targets the road tier, and each probes one rule: both_sides, chance 0, tier
        // names, two biome filters, and a template at a negative offset.
        Path pack = pack();
        set(pack, "both", "{\"tiers\": [\"road\"], \"spacing\": 16, \"chance\": 1.0, \"offset\": 4.0, \"both_sides\": true, "
                + "\"blocks\": [{\"at\": [0, 0, 0], \"block\": \"minecraft:tuff_bricks\"}]}");
        set(pack, "never", "{\"tiers\": [\"road\"], \"spacing\": 16, \"chance\": 0.0, "
                + "\"blocks\": [{\"at\": [0, 0, 0], \"block\": \"minecraft:glowstone\"}]}");
        set(pack, "other_tier", "{\"tiers\": [\"dirt\", \"Road\"], \"spacing\": 16, \"chance\": 1.0, "
                + "\"blocks\": [{\"at\": [0, 0, 0], \"block\": \"minecraft:end_stone\"}]}");
        set(pack, "ocean_only", "{\"tiers\": [\"road\"], \"spacing\": 16, \"chance\": 1.0, \"biomes\": \"#minecraft:is_ocean\", "
                + "\"blocks\": [{\"at\": [0, 0, 0], \"block\": \"minecraft:prismarine\"}]}");
        set(pack, "overworld", "{\"tiers\": [\"road\"], \"spacing\": 16, \"chance\": 1.0, \"biomes\": \"#minecraft:is_overworld\", "
                + "\"offset\": 2.0, \"blocks\": [{\"at\": [0, 0, 0], \"block\": \"minecraft:prismarine_bricks\"}]}");
        set(pack, "facing", "{\"tiers\": [\"road\"], \"spacing\": 32, \"chance\": 1.0, \"offset\": -6.0, "
                + "\"template\": \"testpack:pointer\"}");
        TestServer s = TestServer.start(folder);
        // A straight road heading south (+z) over dry land, 64 blocks long.
        int x0 = 2000;
        int z0 = 2000;
        // Steps east in 64-block jumps until both ends of the road are dry. WORLD_SURFACE_WG
        // equals OCEAN_FLOOR_WG only where no water stands over the floor.
        while (s.level().getHeight(Heightmap.Types.WORLD_SURFACE_WG, x0, z0) != s.level().getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x0, z0)
                || s.level().getHeight(Heightmap.Types.WORLD_SURFACE_WG, x0, z0 + 64) != s.level().getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x0, z0 + 64)) {
            x0 += 64;
        }
        // The road is flat at the start column's surface height for its whole 64 blocks.
        int y = s.level().getHeight(Heightmap.Types.WORLD_SURFACE_WG, x0, z0);
        // The road runs along +z at x0 + 0.5, the middle of column x0. Offsets 4, 2 and -6
        // therefore land in columns x0 + 4, x0 + 2 and x0 - 6.
        RoadEdge edge = new RoadEdge(UUID.randomUUID(), UUID.randomUUID(),
                List.of(new Vec3(x0 + 0.5, y, z0), new Vec3(x0 + 0.5, y, z0 + 64)), RoadTier.ROAD.profile());
        // Places decorations in every chunk from 16 blocks west to 16 east of the road, along its
        // whole length, one chunk per call, as worldgen would.
        for (int cx = (x0 - 16) >> 4; cx <= (x0 + 16) >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= (z0 + 64) >> 4; cz++) RoadsidePlacer.place(s.level(), edge, new ChunkPos(cx, cz), RoadTier.ROAD);
        }
        // middle is 32 blocks from each end, so the 40-block scan covers the whole road and both
        // sides.
        Vec3 middle = new Vec3(x0, y, z0 + 32);
        // Spacing 16 over 64 blocks gives 4 stations a side. Both sides together give 8 tuff
        // bricks, halved to 4.
        assertEquals(4, count(s, middle, b -> b.is(block("tuff_bricks")) ) / 2);
        // Counts only column x0 + 4, one side of the road.
        int east = 0;
        for (int z = z0; z <= z0 + 64; z++) {
            for (int dy = -12; dy <= 12; dy++) if (s.block(x0 + 4, y + dy, z).is(block("tuff_bricks"))) east++;
        }
        assertEquals(4, east, "one side's stations");
        // Chance 0, a tier list without the lowercase road tier, and an ocean-only biome filter on
        // dry land each place nothing.
        assertEquals(0, count(s, middle, b -> b.is(block("glowstone")) || b.is(block("end_stone")) || b.is(block("prismarine"))));
        // The overworld tag matches and the entry is one-sided at offset 2, so its four stations
        // give four blocks.
        assertEquals(4, count(s, middle, b -> b.is(block("prismarine_bricks"))));
        // The pointer's second block lies ahead of its first, along the road.
        int facing = 0;
        for (int z = z0; z <= z0 + 64; z++) {
            for (int dy = -12; dy <= 12; dy++) {
                // The template's bricks sit at offset -6, in column x0 - 6.
                if (s.block(x0 - 6, y + dy, z).is(block("bricks"))) {
                    assertTrue(s.block(x0 - 6, y + dy, z + 1).is(block("mossy_cobblestone")));
                    facing++;
                }
            }
        }
        // Spacing 32 over 64 blocks on one side gives two pointers.
        assertEquals(2, facing);
    }
}
