/*
 * Runs /splineroad generate on a test server and checks the roads it adds to the network. New
 * roads are found by taking a snapshot of the edge ids with ids before a run and then keeping,
 * with newEdges, the edges whose ids were not in it. The first test checks the reply's figures,
 * where the roads end and how far apart their targets lie, then makes a second run with a new
 * width and material. The second test checks argument limits, and that routes near a village keep
 * clear of surface structures.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.StructureTags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadNetwork;
import com.caltaro.splineroads.road.RoadNetworkData;
import com.caltaro.splineroads.road.RoadNode;

/** Job 7: /splineroad generate. */
class GenerateTest {
    /**
     * Groups in order: road count, total length in blocks, new junctions, blocks changed.
     * matches() needs the whole reply to fit.
     */
    private static final Pattern REPLY = Pattern.compile(
            "Generated (\\d+) roads totalling (\\d+) blocks, (\\d+) new junctions, (\\d+) blocks changed\\.");

    @TempDir
    Path folder;

    private static List<RoadEdge> newEdges(RoadNetwork network, Set<UUID> before) {
        List<RoadEdge> out = new ArrayList<>();
        for (RoadEdge e : network.edges()) if (!before.contains(e.id())) out.add(e);
        return out;
    }

    private static Set<UUID> ids(RoadNetwork network) {
        Set<UUID> out = new HashSet<>();
        for (RoadEdge e : network.edges()) out.add(e.id());
        return out;
    }

    /**
     * True when any structure at this x and z, tested at y 63, belongs to the surface-structures
     * generation step; the point's own y is ignored.
     */
    private static boolean onStructure(TestServer s, Vec3 p) {
        for (Structure structure : s.level().structureManager().getAllStructuresAt(BlockPos.containing(p.x, 63, p.z)).keySet()) {
            if (structure.step() == GenerationStep.Decoration.SURFACE_STRUCTURES) return true;
        }
        return false;
    }

    @Test
    void generateBuildsRoadsAroundThePlayerAndASecondRunBranchesFromThem() {
        TestServer s = TestServer.start(folder);
        RoadNetwork network = RoadNetworkData.get(s.level()).network();
        Set<UUID> before = ids(network);
        Vec3 origin = s.spawn();
        List<String> replies = s.run("splineroad generate");
        assertTrue(replies.getFirst().startsWith("Generating 4 roads within 150 blocks (width 5.0, stone_bricks)"));
        Matcher m = REPLY.matcher(replies.getLast());
        assertTrue(m.matches(), replies.getLast());
        List<RoadEdge> built = newEdges(network, before);
        assertEquals(Integer.parseInt(m.group(1)), built.size());
        assertTrue(built.size() >= 1 && built.size() <= 4);
        double length = built.stream().mapToDouble(e -> e.spline().length()).sum();
        // The reported length must equal the rounded sum of the new splines' lengths, give or take
        // one block.
        assertEquals(Math.round(length), Long.parseLong(m.group(2)), 1);
        assertTrue(Integer.parseInt(m.group(4)) > 0);
        Set<UUID> firstNodes = new HashSet<>();
        for (RoadEdge e : built) {
            Vec3 end = e.controlPoints().getLast();
            // The block just under each road's last control point must be stone bricks, the
            // default material.
            assertTrue(s.level().getBlockState(BlockPos.containing(end.x, end.y - 1, end.z)).is(Blocks.STONE_BRICKS));
            firstNodes.add(e.nodeA());
            firstNodes.add(e.nodeB());
            // Targets lie 0.4 to 1 radius out, and keep 0.35 radius from each other.
            Vec3 target = network.node(e.nodeB()).position();
            double d = Math.hypot(target.x - origin.x, target.z - origin.z);
            assertTrue(d >= 60 - 1e-6 && d <= 150 + 1e-6, "target distance " + d);
        }
        List<RoadNode> targets = built.stream().map(e -> network.node(e.nodeB())).toList();
        for (RoadNode a : targets) {
            for (RoadNode b : targets) {
                // With the 150-block radius, targets must keep 150 × 0.35 = 52.5 blocks apart
                // horizontally; a != b skips each node against itself by identity.
                if (a != b) assertTrue(Math.hypot(a.position().x - b.position().x, a.position().z - b.position().z) >= 150 * 0.35);
            }
        }

        s.run("splineroad width 7");
        s.run("splineroad material cobblestone");
        Set<UUID> middle = ids(network);
        // A second run, 3 roads within 200 blocks, after width and material were changed; its
        // roads must carry the new profile.
        assertTrue(s.reply("splineroad generate 3 200").startsWith("Generated "));
        List<RoadEdge> second = newEdges(network, middle);
        assertFalse(second.isEmpty());
        for (RoadEdge e : second) {
            assertEquals(7.0, e.profile().width());
            assertEquals("minecraft:cobblestone", e.profile().surfaceBlock().toString());
        }
        assertTrue(second.stream().anyMatch(e -> firstNodes.contains(e.nodeA())), "branches from the first run's junctions");
    }

    @Test
    void outOfRangeArgumentsAreRefusedAndRoutesKeepOutOfVillages() {
        TestServer s = TestServer.start(folder);
        // The count is capped at 12, and the radius must be at least 48.
        assertEquals(MinecraftServer.FAILURE + "Integer must not be more than 12, found 13", s.reply("splineroad generate 13"));
        assertEquals(MinecraftServer.FAILURE + "Integer must not be less than 48, found 40", s.reply("splineroad generate 4 40"));

        // A village: the first chunk start, near the origin, whose pieces are a village's.
        var villages = s.level().registryAccess().registryOrThrow(Registries.STRUCTURE).holders()
                .filter(h -> h.is(StructureTags.VILLAGE)).map(h -> h.value()).toList();
        Vec3 village = null;
        // Only the row z = -r of each ring is probed, stepping 16 in both r and x, and the search
        // stops at the first point inside a village, up to r = 2000.
        for (int r = 0; r < 2000 && village == null; r += 16) {
            for (int x = -r; x <= r && village == null; x += 16) {
                Vec3 p = new Vec3(x, 63, -r);
                if (s.level().structureManager().getAllStructuresAt(BlockPos.containing(p.x, p.y, p.z)).keySet().stream()
                        .anyMatch(villages::contains)) village = p;
            }
        }
        assertTrue(village != null, "a village nearby");
        // The player stands 70 blocks east of the village, well inside the 150-block radius used
        // below.
        s.run(String.format("tp %.0f 100 %.0f", village.x + 70, village.z));
        RoadNetwork network = RoadNetworkData.get(s.level()).network();
        Set<UUID> before = ids(network);
        s.run("splineroad generate 6 150");
        List<RoadEdge> built = newEdges(network, before);
        assertFalse(built.isEmpty());
        for (RoadEdge e : built) {
            // Index 0 is not checked; every later control point must lie outside any surface
            // structure.
            for (int i = 1; i < e.controlPoints().size(); i++) {
                assertFalse(onStructure(s, e.controlPoints().get(i)), "control point in a structure");
            }
        }
    }
}
