/*
 * With oceanHighways off in the config, /splineroad debug reports no raw highway spans in the
 * region around x 600, z 100, and two in the region around x -600, z -800.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: oceanHighways = false drops the highway spans over ocean (a JVM of its own: spans are memoized). */
class OceanHighwaysTest {
    @TempDir
    Path folder;

    @Test
    void spansOverOceanAreDroppedAndThoseOverLandKept() throws IOException {
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/splineroads-common.toml"), "oceanHighways = false\n");
        TestServer s = TestServer.start(folder);
        s.run("tp 600 100 100");
        assertTrue(s.reply("splineroad debug").startsWith("Region 1,0 | highway spans: 0 raw"));
        s.run("tp -600 100 -800");
        assertTrue(s.reply("splineroad debug").startsWith("Region -2,-2 | highway spans: 2 raw"));
    }
}
