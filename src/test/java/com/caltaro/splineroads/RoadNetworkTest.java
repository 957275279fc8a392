/*
 * Each network test starts from straightRoad, a fresh 60-block road along x at height 64, and
 * checks RoadNetwork results against exact coordinates and ids. The last test uses only
 * RoadProfile and RoadMaterial.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadMaterial;
import com.caltaro.splineroads.road.RoadNetwork;
import com.caltaro.splineroads.road.RoadNode;
import com.caltaro.splineroads.road.RoadProfile;

/** The network rules that building rests on: snapping, splitting, removing, saving. */
class RoadNetworkTest {
    private static RoadNetwork straightRoad() {
        RoadNetwork network = new RoadNetwork();
        RoadNode a = network.createNode(new Vec3(0, 64, 0));
        RoadNode b = network.createNode(new Vec3(60, 64, 0));
        // The end nodes sit at x = 0 and x = 60 and the two listed points at x = 20 and x = 40.
        // The edge's control points then run 0, 20, 40, 60, ends included, as the split test's
        // lists show.
        network.connect(a, b, List.of(new Vec3(20, 64, 0), new Vec3(40, 64, 0)), RoadProfile.DEFAULT);
        return network;
    }

    @Test
    void nearestNodeWithinTheRadiusIsFoundButNotOneExactlyOnIt() {
        RoadNetwork network = straightRoad();
        // The query is 3 blocks from the node at x = 0, inside radius 4. At 4 blocks the distance
        // equals the radius and gives null, so the bound is strict.
        assertEquals(new Vec3(0, 64, 0), network.findNodeNear(new Vec3(3, 64, 0), 4.0).position());
        assertNull(network.findNodeNear(new Vec3(4, 64, 0), 4.0));
        RoadNetwork.EdgeHit hit = network.findEdgeNear(new Vec3(30, 64, 3), 4.0);
        assertNotNull(hit);
        // The query is 3 blocks beside the road at x = 30, and the hit point lies on the road
        // within a block of x = 30. At 5 blocks beside, it is past the radius and gives null.
        assertEquals(30, hit.point().x, 1.0);
        assertNull(network.findEdgeNear(new Vec3(30, 64, 5), 4.0));
    }

    @Test
    void splittingAnEdgeJoinsBothEndsToANewJunctionAndDropsPointsNearTheCut() {
        RoadNetwork network = straightRoad();
        RoadEdge edge = network.edges().iterator().next();
        // The cut is at x = 21. The interior point at x = 20, one block from the cut, is absent
        // from the first half, while x = 40 stays in the second. The split edge's id no longer
        // resolves.
        RoadNode junction = network.splitEdge(edge, new Vec3(21, 64, 0), 0.35);
        assertNull(network.edge(edge.id()));
        assertEquals(2, network.edges().size());
        assertEquals(2, network.edgesAt(junction.id()).size());
        // Each former end node now has one edge, to the junction, so getFirst picks each half.
        RoadEdge first = network.edgesAt(edge.nodeA()).getFirst();
        RoadEdge second = network.edgesAt(edge.nodeB()).getFirst();
        assertEquals(List.of(new Vec3(0, 64, 0), new Vec3(21, 64, 0)), first.controlPoints());
        assertEquals(List.of(new Vec3(21, 64, 0), new Vec3(40, 64, 0), new Vec3(60, 64, 0)), second.controlPoints());
        assertSame(RoadProfile.DEFAULT, second.profile());

        // Removing the junction also removes both edges at it. The two former end nodes remain,
        // unconnected.
        network.removeNode(junction.id());
        assertTrue(network.edges().isEmpty());
        assertEquals(2, network.nodes().size());
    }

    @Test
    void aSavedNetworkLoadsWithItsIdsPointsAndProfiles() {
        RoadNetwork network = straightRoad();
        // Edges are looked up by their old ids after loading, so the saved UUIDs must come back
        // unchanged.
        RoadNetwork loaded = RoadNetwork.load(network.save());
        RoadEdge edge = network.edges().iterator().next();
        RoadEdge copy = loaded.edge(edge.id());
        assertEquals(edge.controlPoints(), copy.controlPoints());
        assertEquals(edge.profile(), copy.profile());
        assertEquals(edge.nodeA(), copy.nodeA());
        assertEquals(network.node(edge.nodeB()).position(), loaded.node(edge.nodeB()).position());
    }

    @Test
    void profilesClampTheirWidthAndFallBackToDefaultBlocks() {
        // A requested width of 50 is clamped to the maximum of 32.
        assertEquals(32.0, RoadProfile.DEFAULT.withWidth(50).width());
        CompoundTag partial = new CompoundTag();
        partial.putString("surface", "Not An Id");
        // No width is stored and the surface is not a valid resource id, so loading falls back to
        // width 1 and stone bricks.
        RoadProfile loaded = RoadProfile.load(partial);
        assertEquals(1.0, loaded.width());
        assertEquals(ResourceLocation.parse("minecraft:stone_bricks"), loaded.surfaceBlock());
        // Granite resolves to STONE_BRICKS and smooth sandstone to SANDSTONE, so bySurface maps
        // blocks other than a material's own surface.
        assertEquals(RoadMaterial.STONE_BRICKS, RoadMaterial.bySurface(ResourceLocation.parse("minecraft:granite")));
        assertEquals(RoadMaterial.SANDSTONE, RoadMaterial.bySurface(ResourceLocation.parse("minecraft:smooth_sandstone")));
    }
}
