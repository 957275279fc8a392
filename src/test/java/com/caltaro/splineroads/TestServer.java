package com.caltaro.splineroads;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Starts the stand-in server in a folder the way the start command does, and runs console
 * commands as its player. Tests use the same seed unless the server before was stopped: the
 * planner's memos outlive a server until it stops.
 */
public final class TestServer {
    public static final String SEED = "1";

    public final Path folder;
    public final MinecraftServer server;
    /** What the start logged. */
    public final String startLog;

    private TestServer(Path folder, MinecraftServer server, String startLog) {
        this.folder = folder;
        this.server = server;
        this.startLog = startLog;
    }

    /** A server whose game folder and world live in folder; the player is named after the folder. */
    public static TestServer start(Path folder) {
        return start(folder, SEED);
    }

    public static TestServer start(Path folder, String seed) {
        List<String> args = new ArrayList<>(List.of("--world", folder.resolve("world").toString(),
                "--gameDir", folder.toString(), "--seed", seed, "--username", "p" + Math.abs(folder.hashCode())));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            return new TestServer(folder, Main.startServer(args.toArray(String[]::new)), log.toString());
        } finally {
            System.setErr(err);
        }
    }

    public List<String> run(String command) {
        return server.runCommand(command);
    }

    /** The last reply of the command. */
    public String reply(String command) {
        List<String> replies = run(command);
        return replies.isEmpty() ? "" : replies.getLast();
    }

    /** Where the player stands at the start: the middle of the spawn block. */
    public Vec3 spawn() {
        BlockPos spawn = level().getSharedSpawnPos();
        return new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public BlockState block(int x, int y, int z) {
        return level().getBlockState(new BlockPos(x, y, z));
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }
}
