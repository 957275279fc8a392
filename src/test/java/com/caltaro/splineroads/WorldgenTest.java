/*
 * Integration tests on a started server that collect planned worldgen edges, teleport the player
 * onto them so chunks generate, and check the results. They cover pavement, the registered
 * RoadNetworkData, the start log, the debug report, config switches, per-seed plans, village
 * clearance and branching. plan asks WorldgenRoadPlanner.edgesTouching about a sparse grid of
 * chunks, and RoadsideTest reuses plan and visit. paved decides whether a road was built by
 * looking for any of several surface blocks just around each spline sample.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.phys.Vec3;

import com.caltaro.splineroads.block.RoadSurfaceBlock;
import com.caltaro.splineroads.gen.WorldgenRoadPlanner;
import com.caltaro.splineroads.math.SplineSample;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadNetworkData;
import com.caltaro.splineroads.road.RoadTier;

/** Jobs 8 and 9: the worldgen road network, and the plan report. */
class WorldgenTest {
    @TempDir
    Path folder;

    /** The planned edges of every sixth chunk within the given number of chunks of the origin. */
    static List<WorldgenRoadPlanner.PlannedEdge> plan(TestServer s, int chunks) {
        // Keyed by edge id in insertion order, so an edge touching several sampled chunks appears
        // once, where first found. With chunks = 64 the grid runs from -64 to 62 in steps of 6, 22
        // by 22 chunks.
        Map<UUID, WorldgenRoadPlanner.PlannedEdge> found = new LinkedHashMap<>();
        for (int cx = -chunks; cx < chunks; cx += 6) {
            for (int cz = -chunks; cz < chunks; cz += 6) {
                for (WorldgenRoadPlanner.PlannedEdge e : WorldgenRoadPlanner.edgesTouching(s.level(), new ChunkPos(cx, cz)))
                    found.putIfAbsent(e.id(), e);
            }
        }
        return List.copyOf(found.values());
    }

    /** Moves the player, and so chunk generation, to the middle of the edge. */
    static Vec3 visit(TestServer s, WorldgenRoadPlanner.PlannedEdge edge) {
        // The middle control point by index, not by arc length: for 5 points, the third.
        Vec3 mid = edge.points().get(edge.points().size() / 2);
        s.run(String.format("tp %.1f %.1f %.1f", mid.x, mid.y, mid.z));
        return mid;
    }

    /** Samples of the edge within 32 blocks of at whose column holds the road's surface or layer near its height. */
    static int paved(TestServer s, RoadEdge edge, Vec3 at) {
        int paved = 0;
        // Samples every 4 blocks and skips those farther than 32 from at. The break counts a
        // sample at most once, at its first matching block from 2 below to 1 above its height.
        for (SplineSample sample : edge.sample(4.0)) {
            if (sample.pos().distanceTo(at) > 32) continue;
            for (int dy = -2; dy <= 1; dy++) {
                BlockState b = s.level().getBlockState(BlockPos.containing(sample.pos().x, sample.pos().y + dy, sample.pos().z));
                // Logs and planks count alongside road surface blocks and the profile's own
                // surface, so wooden stretches pass too.
                if (b.getBlock() instanceof RoadSurfaceBlock || b.is(BlockTags.LOGS)
                        || BuiltInRegistries.BLOCK.getKey(b.getBlock()).equals(edge.profile().surfaceBlock())
                        || BuiltInRegistries.BLOCK.getKey(b.getBlock()).getPath().endsWith("_planks")) {
                    paved++;
                    break;
                }
            }
        }
        return paved;
    }

    @Test
    void eachTierIsBakedIntoNewChunksAndRegisteredInTheNetworkByTheTick() {
        TestServer s = TestServer.start(folder);
        List<WorldgenRoadPlanner.PlannedEdge> plan = plan(s, 64);
        for (RoadTier tier : RoadTier.values()) {
            WorldgenRoadPlanner.PlannedEdge edge = plan.stream().filter(e -> e.tier() == tier).findFirst().orElseThrow();
            Vec3 at = visit(s, edge);
            // Two ticks must register the edges baked into the new chunks before the lookup.
            s.tick(2);
            RoadEdge registered = RoadNetworkData.get(s.level()).network().edge(edge.id());
            assertNotNull(registered, tier + " registered");
            assertEquals(tier.material().surface(), registered.profile().surfaceBlock());
            // At least 8 samples, about 32 blocks of road at 4-block sampling, must be paved near
            // the middle.
            assertTrue(paved(s, registered, at) >= 8, tier + " paved: " + paved(s, registered, at));
        }
        // After stop, the network's save file must exist.
        s.run("stop");
        assertTrue(Files.exists(folder.resolve("world/data/splineroads_network.dat")));
    }

    @Test
    void theStartLogsThePlanAroundSpawnAndDebugReportsThePlayersRegion() {
        TestServer s = TestServer.start(folder);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // marker: exactly nine region plans.
        assertEquals(9, s.startLog.split("\\[roadplan] Region ", -1).length - 1);
        assertTrue(s.startLog.contains("[roadperf] "));

        // At x -600, z -800 the debug line must be region -2,-2. Only the first six counts must be
        // positive; the dirt counts may be zero.
        s.run("tp -600 100 -800");
        Matcher m = Pattern.compile("Region -2,-2 \\| highway spans: (\\d+) raw -> (\\d+) final \\| targets: (\\d+) \\((\\d+) human\\) "
                + "\\| roads: (\\d+) raw -> (\\d+) final \\| dirt: (\\d+) raw -> (\\d+) final \\|.*").matcher(s.reply("splineroad debug"));
        assertTrue(m.matches());
        for (int i = 1; i <= 6; i++) assertTrue(Integer.parseInt(m.group(i)) > 0, "count " + i);
        s.run("tp 600 100 100");
        // For this seed, region 1,0 at x 600, z 100 plans exactly two raw highway spans.
        assertTrue(s.reply("splineroad debug").startsWith("Region 1,0 | highway spans: 2 raw"));
    }

    @Test
    void withWorldgenRoadsOffNoRoadAppears() throws IOException {
        TestServer on = TestServer.start(folder.resolve("on"));
        // The first planned edge, of any tier, from a world with roads on and the same seed. It
        // gives the second world a known route to check.
        WorldgenRoadPlanner.PlannedEdge highway = plan(on, 64).getFirst();
        on.run("stop");
        Path off = folder.resolve("off");
        Files.createDirectories(off.resolve("config"));
        // With worldgenRoads off, the network must stay empty and that route unpaved.
        Files.writeString(off.resolve("config/splineroads-common.toml"), "worldgenRoads = false\n");
        TestServer s = TestServer.start(off);
        Vec3 at = visit(s, highway);
        s.tick(2);
        assertTrue(RoadNetworkData.get(s.level()).network().isEmpty());
        assertEquals(0, paved(s, highway.toRoadEdge(), at));
    }

    @Test
    void aWorldOpenedAfterAnotherInTheSameGameGetsItsOwnRoads() {
        TestServer first = TestServer.start(folder.resolve("first"));
        first.tick(2);
        // Ids of the edges registered in the first two ticks.
        List<UUID> registered = RoadNetworkData.get(first.level()).network().edges().stream().map(RoadEdge::id).toList();
        assertFalse(registered.isEmpty());
        List<List<Vec3>> firstPlan = plan(first, 64).stream().map(WorldgenRoadPlanner.PlannedEdge::points).toList();
        first.run("stop");
        // A new world with the same seed registers the same roads again.
        TestServer again = TestServer.start(folder.resolve("again"));
        again.tick(2);
        assertEquals(registered, RoadNetworkData.get(again.level()).network().edges().stream().map(RoadEdge::id).toList());
        again.run("stop");
        // Another seed plans other roads.
        TestServer other = TestServer.start(folder.resolve("other"), "2");
        assertFalse(firstPlan.equals(plan(other, 64).stream().map(WorldgenRoadPlanner.PlannedEdge::points).toList()), "the first seed's plan");
    }

    @Test
    void aHighwayKeepsClearOfAVillageJustAcrossARegionEdge() {
        TestServer s = TestServer.start(folder);
        // A village starts in chunk (-11, -28), 328 blocks from the middle of the region north of
        // it, where the highway line has a control point on the region's edge.
        ChunkGeneratorStructureState state = s.level().getChunkSource().getGeneratorState();
        // Confirms through the generator's placements that a village lies in chunk (-11, -28), so
        // the clearance check has something to keep clear of.
        assertTrue(s.level().registryAccess().registryOrThrow(Registries.STRUCTURE).holders().filter(h -> h.is(StructureTags.VILLAGE))
                .flatMap(h -> state.getPlacementsForStructure(h).stream()).anyMatch(p -> p.isStructureChunk(state, -11, -28)));
        // (-168, -440) is the centre of chunk (-11, -28): -11 * 16 + 8 and -28 * 16 + 8. Only
        // highway control points are checked, not samples between them.
        for (WorldgenRoadPlanner.PlannedEdge e : plan(s, 64)) {
            if (e.tier() != RoadTier.HIGHWAY) continue;
            // 112 blocks: a village's clearance radius.
            for (Vec3 p : e.points()) assertTrue(Math.hypot(p.x + 168, p.z + 440) >= 112, "highway beside the village");
        }
    }

    @Test
    void everyRoadAndDirtRoadOfThePlanBranchesOffAnotherRoad() {
        TestServer s = TestServer.start(folder);
        List<WorldgenRoadPlanner.PlannedEdge> plan = plan(s, 64);
        // At least three branches, so the loop checks more than nothing.
        assertTrue(plan.stream().filter(e -> e.tier() != RoadTier.HIGHWAY).count() >= 3);
        for (WorldgenRoadPlanner.PlannedEdge branch : plan) {
            if (branch.tier() == RoadTier.HIGHWAY) continue;
            Vec3 start = branch.points().getFirst();
            double nearest = Double.MAX_VALUE;
            for (WorldgenRoadPlanner.PlannedEdge other : plan) {
                if (other == branch) continue;
                // Horizontal distance only, to samples every 2 blocks along each other edge.
                for (SplineSample sample : other.toRoadEdge().sample(2.0)) {
                    nearest = Math.min(nearest, Math.hypot(sample.pos().x - start.x, sample.pos().z - start.z));
                }
            }
            // The allowance adds a highway's half width even when the nearest edge is a smaller
            // road.
            assertTrue(nearest < branch.tier().width() / 2 + RoadTier.HIGHWAY.width() / 2 + 2, branch.tier() + " starts " + nearest + " off");
        }
    }
}
