/*
 * Starts a test server and checks what the mod registers and how it reads and writes its config
 * file. The first test checks the blocks, the feature, the commands, the config defaults, and that
 * the written file lists every option. The second writes a config first, then checks that in-range
 * values are used, an out-of-range one is replaced by its default, and a missing one is added.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import com.caltaro.splineroads.road.RoadMaterial;
import com.caltaro.splineroads.worldgen.RoadsideRegistry;

/** Jobs 1 and 2: the mod's start, and its config file. */
class ModStartTest {
    @TempDir
    Path folder;

    private Path configFile() {
        return folder.resolve("config/splineroads-common.toml");
    }

    @Test
    void startRegistersTheBlocksTheFeatureTheConfigAndTheListeners() throws IOException {
        TestServer s = TestServer.start(folder);
        // One road surface block per RoadMaterial, named road_surface_ followed by the material's
        // id.
        for (RoadMaterial material : RoadMaterial.values()) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(
                    ResourceLocation.fromNamespaceAndPath("splineroads", "road_surface_" + material.id())), material.id());
        }
        assertTrue(BuiltInRegistries.FEATURE.containsKey(ResourceLocation.fromNamespaceAndPath("splineroads", "road_network")));
        // Commands and the reload listener are attached, and the config is loaded.
        assertEquals("Nothing to cancel.", s.reply("splineroad cancel"));
        assertEquals(2, RoadsideRegistry.entries().size());
        assertEquals(6, Config.CLEARANCE_HEIGHT.get());

        String toml = Files.readString(configFile());
        for (String option : new String[] {"oceanHighways", "builtinRoadsideFeatures", "worldgenRoads", "clearanceHeight",
                "bridgeThreshold", "pillarSpacing", "bridgeRailings", "tunnelLining", "maxGrade", "highwayMaterial",
                "highwayWidth", "roadMaterial", "roadWidth", "dirtMaterial", "dirtWidth", "defaultWidth", "shoulderWidth"}) {
            // Each key must start a line, either after a newline or at the file's start, and be
            // followed by " = ".
            assertTrue(toml.contains("\n" + option + " = ") || toml.startsWith(option + " = "), option);
        }
        assertTrue(toml.contains("#Default paved road width in blocks (per-road width is set with /splineroad width)\n#Range: 1.0 ~ 32.0\ndefaultWidth = 5.0"));
    }

    @Test
    void anEditedValueTakesEffectAndAnOutOfRangeOneFallsBack() throws IOException {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), "defaultWidth = 7.0\nclearanceHeight = 99\nworldgenRoads = false\n");
        TestServer s = TestServer.start(folder);
        // The 7.0 from the file shows up in the reply to a new point.
        assertTrue(s.reply("splineroad point 0 70 0").contains("Width 7.0, stone_bricks."));
        assertEquals(6, Config.CLEARANCE_HEIGHT.get());
        assertFalse(Config.WORLDGEN_ROADS.get());
        String toml = Files.readString(configFile());
        // 99 is outside clearanceHeight's range, so it reads as 6 and the file is rewritten with
        // 6; shoulderWidth, absent from the written file, is added as 3.0.
        assertTrue(toml.contains("clearanceHeight = 6"));
        assertTrue(toml.contains("defaultWidth = 7.0"));
        assertTrue(toml.contains("shoulderWidth = 3.0"));
    }
}
