/*
 * Builds roads through /splineroad commands on a test server and checks the blocks and the road
 * network they leave behind. Each test picks a site with find, which tries (x, z) points outward
 * from the origin against a terrain predicate made from surface and dry. It then plans two points
 * one block above the ground and builds. Network checks compare node and edge counts before and
 * after builds, and across a stop and a restart on the same folder.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import com.caltaro.splineroads.block.RoadSurfaceBlock;
import com.caltaro.splineroads.road.RoadNetwork;
import com.caltaro.splineroads.road.RoadNetworkData;

/** Jobs 6 and 11: /splineroad build, the road network, and the network across a restart. */
class BuildTest {
    @TempDir
    Path folder;

    /** Top of the terrain, water included. */
    private static int surface(TestServer s, int x, int z) {
        // WORLD_SURFACE_WG is the first free y above the highest non-air block, so one less is
        // that block itself, which may be water.
        return s.level().getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
    }

    /**
     * OCEAN_FLOOR_WG counts only motion-blocking blocks, so the two tops agree only when nothing
     * such as water lies over the ground.
     */
    private static boolean dry(TestServer s, int x, int z) {
        return surface(s, x, z) == s.level().getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    /** The nearest (x, z) to the origin, on an 8-block grid, where the test holds. */
    private static int[] find(BiPredicate<Integer, Integer> test) {
        // Tests square rings of growing radius r, 8 apart, so points with a smaller max(|x|, |z|)
        // come first. For r = 8 the first loop tests x = -8, 0 and 8 on rows z = -8 and z = 8, and
        // the second adds (-8, 0) and (8, 0), giving the ring's 8 points; the side edges skip the
        // corners already tested. At r = 0 only (0, 0) is tried.
        for (int r = 0; r <= 1200; r += 8) {
            for (int x = -r; x <= r; x += 8) {
                for (int z : new int[] {-r, r}) if (test.test(x, z)) return new int[] {x, z};
            }
            for (int z = -r + 8; z < r; z += 8) {
                for (int x : new int[] {-r, r}) if (test.test(x, z)) return new int[] {x, z};
            }
        }
        throw new AssertionError("no such place");
    }

    /** Plans a straight road along x from (x, z) to (x + length, z), on the ground, and builds it. */
    private static String build(TestServer s, int x, int z, int length) {
        s.run("splineroad point " + x + " " + (surface(s, x, z) + 1) + " " + z);
        s.run("splineroad point " + (x + length) + " " + (surface(s, x + length, z) + 1) + " " + z);
        return s.reply("splineroad build");
    }

    private static List<BlockState> column(TestServer s, int x, int z, int fromY, int toY) {
        List<BlockState> out = new ArrayList<>();
        for (int y = fromY; y <= toY; y++) out.add(s.block(x, y, z));
        return out;
    }

    @Test
    void aRoadThroughAHillIsBoredAsALinedTunnel() {
        TestServer s = TestServer.start(folder);
        // Needs dry ends 80 apart, within 2 blocks of each other in height, and a midpoint at
        // least 16 above the start, so the road must pass through the hill.
        int[] p = find((x, z) -> dry(s, x, z) && dry(s, x + 80, z) && Math.abs(surface(s, x, z) - surface(s, x + 80, z)) <= 2
                && surface(s, x + 40, z) >= surface(s, x, z) + 16);
        int top = surface(s, p[0] + 40, p[1]);
        String reply = build(s, p[0], p[1], 80);
        assertTrue(reply.matches("Road built: \\d+ blocks long, 5\\.0 wide, stone_bricks\\. Shaped \\d+ columns, changed \\d+ blocks across \\d+ chunks\\."), reply);
        // The hill still stands above the middle, over a lined bore: a deck, six clear blocks, a roof.
        assertTrue(s.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p[0] + 40, p[1]) > top - 2);
        List<BlockState> middle = column(s, p[0] + 40, p[1], surface(s, p[0], p[1]) - 10, top);
        // One letter per block, bottom first: B for stone bricks, a dot for air or a road layer, x
        // for anything else.
        String ids = String.join(",", middle.stream().map(b -> b.is(Blocks.STONE_BRICKS) ? "B"
                : b.isAir() || b.getBlock() instanceof RoadSurfaceBlock ? "." : "x").toList());
        // For example x,B,.,.,.,.,.,.,.,B,x, with seven open cells between a deck and a roof,
        // matches; five open cells, or no brick roof, does not.
        assertTrue(ids.matches(".*B(,\\.){6,9},B.*"), ids);
        // The side wall is lined too.
        assertTrue(column(s, p[0] + 40, p[1] + 3, surface(s, p[0], p[1]) - 10, top).contains(Blocks.STONE_BRICKS.defaultBlockState()));
    }

    @Test
    void aRoadOverWaterBecomesABridgeWithPillarsAndJoinedRailings() {
        TestServer s = TestServer.start(folder);
        int[] p = find((x, z) -> dry(s, x, z) && dry(s, x + 80, z) && surface(s, x, z) >= 70
                && Math.abs(surface(s, x, z) - surface(s, x + 80, z)) <= 2 && !dry(s, x + 40, z) && !dry(s, x + 36, z) && !dry(s, x + 44, z));
        int deckY = surface(s, p[0], p[1]);
        build(s, p[0], p[1], 80);
        int mid = p[0] + 40;
        int deck = -1;
        // deck is overwritten on each stone brick going up, so it ends as the highest one in the
        // midpoint column below deckY + 6, or -1 if there is none.
        for (int y = 62; y < deckY + 6; y++) if (s.block(mid, y, p[1]).is(Blocks.STONE_BRICKS)) deck = y;
        assertTrue(deck > 63, "a deck above the water");
        // Railings along both rims, joined to each other along the road.
        int joined = 0;
        // A railing counts when it is a stone brick wall joined both east and west, along the
        // road's x direction. The window is 10 blocks either side of the midpoint, 5 either side
        // of the centre line, and from 2 below to 3 above the deck.
        for (int x = p[0] + 30; x <= p[0] + 50; x++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int y = deck - 2; y <= deck + 3; y++) {
                    BlockState b = s.block(x, y, p[1] + dz);
                    if (b.is(Blocks.STONE_BRICK_WALL) && b.getValue(CrossCollisionBlock.EAST) && b.getValue(CrossCollisionBlock.WEST)) joined++;
                }
            }
        }
        assertTrue(joined > 10, "joined railings: " + joined);
        int posts = 0;
        for (int x = p[0] + 20; x <= p[0] + 60; x++) {
            for (int dz = -3; dz <= 3; dz++) if (s.block(x, 62, p[1] + dz).is(Blocks.STONE)) posts++;
        }
        assertTrue(posts > 0, "pillars stand in the water");
    }

    @Test
    void aDirtRoadsBridgeIsWoodenOfTheBiomesWood() {
        TestServer s = TestServer.start(folder);
        // getUncachedNoiseBiome takes quarter-block coordinates: QuartPos.fromBlock divides x and
        // z by 4, and the y argument 16 is block y 64.
        int[] p = find((x, z) -> dry(s, x, z) && dry(s, x + 80, z) && surface(s, x, z) >= 70
                && Math.abs(surface(s, x, z) - surface(s, x + 80, z)) <= 2 && !dry(s, x + 40, z) && !dry(s, x + 36, z) && !dry(s, x + 44, z)
                && s.level().getUncachedNoiseBiome(QuartPos.fromBlock(x + 40), 16, QuartPos.fromBlock(z)).is(Biomes.TAIGA));
        s.run("splineroad material dirt");
        build(s, p[0], p[1], 80);
        boolean planks = false;
        boolean fence = false;
        for (int y = 62; y < 110; y++) {
            for (int dz = -4; dz <= 4; dz++) {
                planks |= s.block(p[0] + 40, y, p[1] + dz).is(Blocks.SPRUCE_PLANKS);
                fence |= s.block(p[0] + 40, y, p[1] + dz).is(Blocks.SPRUCE_FENCE);
            }
        }
        assertTrue(planks && fence, "a spruce deck and fence in the taiga");
    }

    @Test
    void aRoadOnOpenGroundGetsItsSurfaceLayersAndShouldersAndClearsTrees() {
        TestServer s = TestServer.start(folder);
        int[] p = find((x, z) -> {
            if (!s.level().getUncachedNoiseBiome(QuartPos.fromBlock(x), 16, QuartPos.fromBlock(z)).is(Biomes.FOREST)) return false;
            for (int dx = 0; dx <= 60; dx += 10) if (!dry(s, x + dx, z)) return false;
            // A rise of 3 to 8 over 60 blocks keeps the height fractional in most columns: a rise
            // of 5 is about 0.083 blocks, or 1.3 sixteenths, per block, so layer blocks are
            // expected.
            int rise = surface(s, x + 60, z) - surface(s, x, z);
            return rise >= 3 && rise <= 8;
        });
        build(s, p[0], p[1], 60);
        int layers = 0;
        for (int x = p[0]; x <= p[0] + 60; x++) {
            for (int dz = -2; dz <= 1; dz++) {
                int ground = s.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, p[1] + dz) - 1;
                BlockState top = s.block(x, ground, p[1] + dz);
                // A layer must be partial, 1 to 15 sixteenths, and rest on stone bricks; any other
                // top block must itself be stone bricks.
                if (top.getBlock() instanceof RoadSurfaceBlock) {
                    layers++;
                    int h = top.getValue(RoadSurfaceBlock.HEIGHT);
                    assertTrue(h >= 1 && h <= 15);
                    assertTrue(s.block(x, ground - 1, p[1] + dz).is(Blocks.STONE_BRICKS));
                } else {
                    assertTrue(top.is(Blocks.STONE_BRICKS), "deck at " + x + " " + top);
                }
                for (int y = ground + 1; y < ground + 30; y++) {
                    BlockState above = s.block(x, y, p[1] + dz);
                    assertFalse(above.is(BlockTags.LOGS) || above.is(BlockTags.LEAVES), "cleared above the road");
                }
            }
            // The shoulders, past the deck, are earth, not road.
            int ground = s.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, p[1] + 4) - 1;
            BlockState shoulder = s.block(x, ground, p[1] + 4);
            assertTrue(shoulder.is(Blocks.GRASS_BLOCK) || shoulder.is(Blocks.DIRT) || shoulder.is(Blocks.SAND), "shoulder " + shoulder);
        }
        assertTrue(layers > 10, "layer blocks where the height is fractional");
    }

    @Test
    void endsSnapToJunctionsOrSplitARoadAndTheNetworkSurvivesARestart() {
        TestServer s = TestServer.start(folder);
        // The site is a T: the row from (x, z) to (x + 60, z) and the column from (x + 30, z) to
        // (x + 30, z + 60) must both be dry. The row and the column's far end must stay within 3
        // blocks of the start's height.
        int[] p = find((x, z) -> {
            for (int dx = 0; dx <= 60; dx += 10) {
                if (!dry(s, x + dx, z) || !dry(s, x + 30, z + dx) || Math.abs(surface(s, x + dx, z) - surface(s, x, z)) > 3) return false;
            }
            return Math.abs(surface(s, x + 30, z + 60) - surface(s, x, z)) <= 3;
        });
        int x = p[0];
        int z = p[1];
        int y = surface(s, x, z) + 1;
        RoadNetwork network = RoadNetworkData.get(s.level()).network();
        int edges = network.edges().size();
        build(s, x, z, 60);
        assertEquals(edges + 1, network.edges().size());

        // Ends 2 blocks off the first road's end junction.
        s.run("splineroad point " + (x + 62) + " " + y + " " + (z + 1));
        // The second road starts at (x + 62, z + 1), about 2.2 blocks, √(2² + 1²), from the first
        // road's end at (x + 60, z).
        s.run("splineroad point " + (x + 62) + " " + (surface(s, x + 62, z + 50) + 1) + " " + (z + 50));
        assertTrue(s.reply("splineroad build").endsWith("(snapped to existing junction)"));

        // Ends on the first road's middle: the first edge is split in two.
        s.run("splineroad point " + (x + 30) + " " + (surface(s, x + 30, z + 60) + 1) + " " + (z + 60));
        s.run("splineroad point " + (x + 30) + " " + y + " " + z);
        assertTrue(s.reply("splineroad build").endsWith("(created T-intersection on existing road)"));
        // One edge for the first road, one for the second, one more when the split turns the first
        // edge into two, and one for the third: 4 in all.
        assertEquals(edges + 4, network.edges().size());

        s.run("stop");
        TestServer again = TestServer.start(folder);
        RoadNetwork loaded = RoadNetworkData.get(again.level()).network();
        assertEquals(network.nodes().size(), loaded.nodes().size());
        assertEquals(edges + 4, loaded.edges().size());
        again.run("splineroad point " + (x - 40) + " " + (surface(again, x - 40, z) + 1) + " " + z);
        again.run("splineroad point " + (x + 1) + " " + y + " " + z);
        // The new road ends one block from the first road's start, so a snap here shows that the
        // reloaded nodes are used.
        assertTrue(again.reply("splineroad build").endsWith("(snapped to existing junction)"));
    }

    @Test
    void steepDegenerateAndShortPlansAreRefused() {
        TestServer s = TestServer.start(folder);
        assertEquals(MinecraftServer.FAILURE + "Need at least 2 points. Add them with /splineroad point.", s.reply("splineroad build"));
        s.run("splineroad point 0 70 0");
        s.run("splineroad point 0.5 70 0");
        assertEquals(MinecraftServer.FAILURE + "Start and end are on top of each other - walk somewhere and add another point.",
                s.reply("splineroad build"));
        s.run("splineroad cancel");
        s.run("splineroad point 0 70 0");
        s.run("splineroad point 10 95 0");
        // 25 up over 10 across is atan(25 / 10) ≈ 68.2°, hence 68°.
        assertTrue(s.reply("splineroad build").startsWith(MinecraftServer.FAILURE + "Road rejected: 68\u00b0 at its steepest even after flattening"));
        // A refused plan is kept, and nothing was added to the network.
        assertTrue(s.reply("splineroad status").startsWith("Planning a road: 2 point(s)"));
        assertEquals(0, RoadNetworkData.get(s.level()).network().nodes().stream()
                .filter(n -> n.position().distanceTo(new Vec3(0, 70, 0)) < 1).count());

        // A plan refused after its end split a road leaves the network as it was.
        s.run("splineroad cancel");
        s.run("splineroad point -40 70 40");
        s.run("splineroad point -80 70 40");
        s.run("splineroad build");
        RoadNetwork network = RoadNetworkData.get(s.level()).network();
        // The copies are taken before the refused build; List.equals needs the same elements in
        // the same order afterwards.
        List<Object> before = List.of(List.copyOf(network.nodes()), List.copyOf(network.edges()));
        s.run("splineroad point -60 84 56");
        s.run("splineroad point -60 70 40");
        // The plan from (-60, 84, 56) ends on the middle of that road at (-60, 70, 40): 14 up over
        // 16 across, about 41°.
        assertTrue(s.reply("splineroad build").startsWith(MinecraftServer.FAILURE + "Road rejected: after snapping to the junction"));
        assertEquals(before, List.of(List.copyOf(network.nodes()), List.copyOf(network.edges())));
    }
}
