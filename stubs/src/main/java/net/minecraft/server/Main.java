// Stand-in for the host: the start. As a dedicated server it loads the mods, opens the world and
// reads commands from standard input, one per line, run by the operator player standing at the
// world spawn, while the server ticks 20 times a second; `stop` (or the end of input) saves and
// exits. With --client it starts the client side instead: it loads the mods for the client,
// posts the client setup and opens each mod's config screen.
//
//   --world DIR      the world folder (default: world)
//   --seed N         the world seed (default: 0)
//   --gameDir DIR    where config/ lives (default: the working folder)
//   --username NAME  the player's name (default: Player)
//   --client         start the client side
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        if (options(args).containsKey("client")) {
            startClient(args);
            return;
        }
        MinecraftServer server = startServer(args);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (!line.isBlank()) lines.add(line.strip());
                }
            } catch (IOException e) {
                // the console is gone: stop as at the end of input
            }
            lines.add("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        while (server.isRunning()) {
            long next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            for (String line = lines.poll(); line != null && server.isRunning(); line = lines.poll()) server.runCommand(line);
            server.tickServer();
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
    }

    /** Loads the mods and starts the server; the caller runs its commands and ticks. */
    public static MinecraftServer startServer(String... args) {
        Map<String, String> options = options(args);
        Path gameFolder = Path.of(options.getOrDefault("gameDir", "."));
        List<ModContainer> mods = ModLoader.load(Dist.DEDICATED_SERVER, gameFolder);
        MinecraftServer server = new MinecraftServer(Path.of(options.getOrDefault("world", "world")),
                Long.parseLong(options.getOrDefault("seed", "0")),
                mods.stream().map(ModContainer::getModRoot).distinct().toList(),
                options.getOrDefault("username", "Player"));
        server.start();
        return server;
    }

    public static Minecraft startClient(String... args) {
        Map<String, String> options = options(args);
        List<ModContainer> mods = ModLoader.load(Dist.CLIENT, Path.of(options.getOrDefault("gameDir", ".")));
        Minecraft minecraft = new Minecraft(new User(options.getOrDefault("username", "Player")));
        for (ModContainer mod : mods) mod.getEventBus().post(new FMLClientSetupEvent());
        for (ModContainer mod : mods) {
            mod.getCustomExtension(IConfigScreenFactory.class)
                    .ifPresent(factory -> minecraft.setScreen(factory.createScreen(mod, null)));
        }
        return minecraft;
    }

    private static Map<String, String> options(String[] args) {
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            out.put(args[i].substring(2), flag ? "" : args[++i]);
        }
        return out;
    }
}
