/*
 * Starts the client with a config file that sets defaultWidth to 9.5. Standard output is captured
 * as the config screen and standard error as the log, and the test checks the logged user name and
 * the screen's lines. The saved streams are put back in a finally block, so a failing start does
 * not leave later output redirected.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.Main;

/** Job 12: the client start logs the user at client setup and opens the config screen. */
class ClientTest {
    @TempDir
    Path folder;

    @Test
    void clientSetupLogsTheUserAndTheConfigScreenListsEveryOption() throws IOException {
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/splineroads-common.toml"), "defaultWidth = 9.5\n");
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(screen, true));
        System.setErr(new PrintStream(log, true));
        try {
            Main.startClient("--client", "--gameDir", folder.toString(), "--username", "Alex");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(log.toString().contains("MINECRAFT NAME >> Alex"));
        List<String> lines = screen.toString().lines().toList();
        assertEquals("SplineRoads Configuration", lines.getFirst());
        // 18 lines fit the title plus one line for each of the 17 options that ModStartTest
        // expects in the config file.
        assertEquals(18, lines.size());
        // 9.5 comes from the config file written above, not from the default of 5.0.
        assertTrue(lines.contains("  Default Width (defaultWidth): 9.5"));
        assertTrue(lines.contains("  Highway Material (highwayMaterial): DEEPSLATE_BRICKS"));
        assertTrue(lines.contains("  Built-in Roadside Features (builtinRoadsideFeatures): true"));
    }
}
