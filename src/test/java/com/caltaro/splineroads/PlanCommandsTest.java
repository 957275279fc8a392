/*
 * Drives the road-planning commands on a test server and compares their replies word for word.
 * Point, width and material build up a plan. Status, undo and cancel are checked both with and
 * without a plan, and so are the parser's refusals.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

/** Jobs 3-5: planning a road with point, width, material, undo, status and cancel. */
class PlanCommandsTest {
    @TempDir
    Path folder;

    @Test
    void pointsAreAddedAtTheGivenOrThePlayersPositionAndThe65thIsRefused() {
        TestServer s = TestServer.start(folder);
        Vec3 at = s.spawn();
        // With no coordinates, the point is taken at the player's spawn position.
        assertEquals(String.format("Point 1 at (%.1f, %.1f, %.1f). Width 5.0, stone_bricks. Add at least one more point.",
                at.x, at.y, at.z), s.reply("splineroad point"));
        // "~10 ~ 3" is relative in x and y and absolute in z: x + 10, the same y, and z = 3.
        assertEquals(String.format("Point 2 at (%.1f, %.1f, %.1f). Width 5.0, stone_bricks. Run /splineroad build to bake it.",
                at.x + 10, at.y, 3.0), s.reply("splineroad point ~10 ~ 3"));
        // Points 3 to 64 are accepted, so the next one, the 65th, hits the 64-point limit.
        for (int i = 3; i <= 64; i++) assertTrue(s.reply("splineroad point " + i + " 70 0").startsWith("Point " + i + " at"));
        assertEquals(MinecraftServer.FAILURE + "This road already has 64 points. Build or cancel it first.",
                s.reply("splineroad point 0 70 0"));
        // Giving only two coordinates leaves the position argument incomplete.
        assertTrue(s.reply("splineroad point 1 2").startsWith(MinecraftServer.FAILURE + "Incomplete"));
    }

    @Test
    void widthAndMaterialChangeThePlanAndTheParserRefusesBadValues() {
        TestServer s = TestServer.start(folder);
        assertEquals("Road width set to 12.5 blocks.", s.reply("splineroad width 12.5"));
        assertEquals("Road material set to deepslate_tiles.", s.reply("splineroad material deepslate_tiles"));
        assertEquals(MinecraftServer.FAILURE + "Double must not be more than 32.0, found 33.0", s.reply("splineroad width 33"));
        assertEquals(MinecraftServer.FAILURE + "Double must not be less than 1.0, found 0.5", s.reply("splineroad width 0.5"));
        // granite is not one of the accepted materials, so the argument fails to parse.
        assertEquals(MinecraftServer.FAILURE + "Incorrect argument for command", s.reply("splineroad material granite"));
        // The width and material set before the first point carry into the plan.
        assertTrue(s.reply("splineroad point 0 70 0").endsWith("Width 12.5, deepslate_tiles. Add at least one more point."));
    }

    @Test
    void undoStatusAndCancelAnswerWithAndWithoutAPlan() {
        TestServer s = TestServer.start(folder);
        assertEquals("No road being planned. Start with /splineroad point.", s.reply("splineroad status"));
        assertEquals(MinecraftServer.FAILURE + "No points to undo.", s.reply("splineroad undo"));
        assertEquals("Nothing to cancel.", s.reply("splineroad cancel"));

        s.run("splineroad point 0 70 0");
        assertEquals("Planning a road: 1 point(s), width 5.0, stone_bricks.", s.reply("splineroad status"));
        s.run("splineroad point 30 70 40");
        // ~50 blocks is the straight distance from (0, 70, 0) to (30, 70, 40): √(30² + 40²) = 50.
        assertEquals("Planning a road: 2 point(s), width 5.0, stone_bricks, ~50 blocks long.", s.reply("splineroad status"));
        // Undo removes the most recent point and reports how many are left.
        assertEquals("Removed point (30.0, 70.0, 40.0) - 1 left.", s.reply("splineroad undo"));
        assertEquals("Road plan discarded.", s.reply("splineroad cancel"));
        assertEquals("No road being planned. Start with /splineroad point.", s.reply("splineroad status"));
        assertEquals(List.of(MinecraftServer.FAILURE + "Unknown or incomplete command, see below for error"),
                s.run("splineroad"));
    }
}
