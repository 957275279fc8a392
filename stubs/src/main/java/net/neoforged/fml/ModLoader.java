// Stand-in for the host (NeoForge's loader). Like the real loader it finds the mods by their
// META-INF/neoforge.mods.toml, constructs their @Mod classes for the side it runs on (handing
// each constructor the mod's event bus, its container or the side), registers their
// @EventBusSubscriber classes on the mod bus, posts the registry events and loads their configs.
// A process loads each mod once; a later load (a new server, or the client) only constructs
// what is new for its side, and loads the configs again from its game folder.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static final Set<Class<?>> CONSTRUCTED = new HashSet<>();
    private static final Set<Class<?>> SUBSCRIBED = new HashSet<>();
    private static final Set<ModContainer> REGISTERED = new HashSet<>();

    private ModLoader() {}

    public static synchronized List<ModContainer> load(Dist dist, Path gameFolder) {
        // The vanilla blocks are registered before any mod's.
        Objects.requireNonNull(Blocks.AIR);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Path root = rootOf(url);
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                List<Config> mods = toml.get("mods");
                Set<String> ids = new HashSet<>();
                for (Config mod : mods) ids.add(mod.get("modId"));
                List<Class<?>> classes = annotatedClasses(root, loader);
                for (Class<?> cls : classes) {
                    Mod mod = cls.getAnnotation(Mod.class);
                    if (mod == null || !ids.contains(mod.value()) || !Arrays.asList(mod.dist()).contains(dist)) continue;
                    ModContainer container = MODS.computeIfAbsent(mod.value(),
                            id -> new ModContainer(id, root, BusBuilder.builder().build()));
                    if (CONSTRUCTED.add(cls)) construct(cls, container, dist);
                }
                for (Class<?> cls : classes) {
                    EventBusSubscriber subscriber = cls.getAnnotation(EventBusSubscriber.class);
                    if (subscriber == null || !MODS.containsKey(subscriber.modid())
                            || !Arrays.asList(subscriber.value()).contains(dist)) continue;
                    // Always registers on the mod bus; NeoForge's annotation also takes a bus
                    // choice, which defaults to the game bus.
                    if (SUBSCRIBED.add(cls)) MODS.get(subscriber.modid()).getEventBus().register(cls);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
        for (ModContainer container : MODS.values()) {
            if (REGISTERED.add(container)) {
                // Posts register events for blocks and features only; NeoForge posts one for each
                // registry.
                container.getEventBus().post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
                container.getEventBus().post(new RegisterEvent(Registries.FEATURE, BuiltInRegistries.FEATURE));
            }
            // Every config type is read from the game's config folder on each load; NeoForge keeps
            // server configs in each world's serverconfig folder.
            for (ModConfig config : container.getConfigs()) config.load(gameFolder.resolve("config"));
        }
        LOGGER.info("Loaded mods {} for {}", MODS.keySet(), dist);
        return List.copyOf(MODS.values());
    }

    /** The folder, or the jar's root, that holds the mods.toml at META-INF/. */
    private static Path rootOf(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                String jar = url.toString().substring("jar:".length(), url.toString().indexOf("!/"));
                return FileSystems.newFileSystem(Path.of(new URI(jar))).getPath("/");
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Classes under root whose bytes name @Mod or @EventBusSubscriber. */
    private static List<Class<?>> annotatedClasses(Path root, ClassLoader loader) throws IOException {
        byte[] mod = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        byte[] subscriber = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                byte[] bytes = Files.readAllBytes(file);
                if (!contains(bytes, mod) && !contains(bytes, subscriber)) continue;
                String rel = root.relativize(file).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                try {
                    // Loads and initialises every class whose bytes hold either descriptor, even
                    // one that only mentions the annotation; NeoForge finds annotated classes from
                    // scan data without loading them.
                    out.add(Class.forName(name, true, loader));
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }
        return out;
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    private static void construct(Class<?> cls, ModContainer container, Dist dist) {
        // Takes whichever public constructor comes first, where NeoForge requires exactly one and
        // also accepts its FMLModContainer type.
        Constructor<?> constructor = cls.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException("Mod constructor of " + cls + " asks for an unknown " + types[i]);
        }
        try {
            constructor.newInstance(args);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not construct mod " + cls.getName(), e);
        }
    }
}
