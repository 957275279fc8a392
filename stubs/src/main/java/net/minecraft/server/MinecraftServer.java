// Stand-in for the host (Minecraft): a dedicated server with one overworld. It builds the
// world's registries (biomes and structures with their vanilla tags, the tags and biome
// modifiers of the data packs), posts the server events on NeoForge's game bus, and runs
// commands as the console's operator player, printing every reply.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    /** Marks a failed command's reply. */
    public static final String FAILURE = "[failure] ";
    /** Chunks generated around the player, in each direction. */
    private static final int VIEW_DISTANCE = 3;

    private final ResourceManager resources;
    private final RegistryAccess registries = new RegistryAccess();
    private final ServerLevel overworld;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private List<String> replies = new ArrayList<>();
    private boolean running = true;

    public MinecraftServer(Path worldFolder, long seed, List<Path> modRoots, String playerName) {
        List<Path> packs = new ArrayList<>(modRoots);
        Path datapacks = worldFolder.resolve("datapacks");
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> list = Files.list(datapacks)) {
                // Each folder here is a pack, added after the mods in name order; Minecraft also
                // reads zip packs, needs pack.mcmeta and orders packs by the world's enabled list.
                list.filter(Files::isDirectory).sorted().forEach(packs::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        resources = new ResourceManager(packs);

        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        // Biomes and their vanilla tags are fixed here; Minecraft loads both from the vanilla data
        // pack.
        for (ResourceKey<Biome> key : Biomes.GENERATED) biomes.register(key.location(), new Biome());
        bind(biomes, BiomeTags.IS_OVERWORLD, Biomes.GENERATED);
        bind(biomes, BiomeTags.IS_OCEAN, List.of(Biomes.OCEAN));
        bind(biomes, BiomeTags.IS_FOREST, List.of(Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.DARK_FOREST));
        bind(biomes, BiomeTags.IS_TAIGA, List.of(Biomes.TAIGA));
        bind(biomes, BiomeTags.IS_JUNGLE, List.of(Biomes.JUNGLE));
        bind(biomes, BiomeTags.IS_SAVANNA, List.of(Biomes.SAVANNA));

        Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
        Map<Structure, List<StructurePlacement>> placements = new HashMap<>();
        StructurePlacement villages = new StructurePlacement(34, 8, 10387312);
        village(structures, placements, biomes, "village_plains", Biomes.PLAINS, villages);
        village(structures, placements, biomes, "village_desert", Biomes.DESERT, villages);
        village(structures, placements, biomes, "village_savanna", Biomes.SAVANNA, villages);
        village(structures, placements, biomes, "village_snowy", Biomes.SNOWY_PLAINS, villages);
        village(structures, placements, biomes, "village_taiga", Biomes.TAIGA, villages);
        // Biome lists are given directly here; Minecraft takes them from has_structure tags, which
        // give outposts, jungle pyramids and igloos more biomes than these.
        structure(structures, placements, biomes, "pillager_outpost", List.of(Biomes.PLAINS, Biomes.DESERT, Biomes.SAVANNA,
                Biomes.SNOWY_PLAINS, Biomes.TAIGA), 1, 15, new StructurePlacement(32, 8, 165745296));
        structure(structures, placements, biomes, "desert_pyramid", List.of(Biomes.DESERT), 1, 21, new StructurePlacement(32, 8, 14357617));
        structure(structures, placements, biomes, "jungle_pyramid", List.of(Biomes.JUNGLE), 1, 15, new StructurePlacement(32, 8, 14357619));
        structure(structures, placements, biomes, "swamp_hut", List.of(Biomes.SWAMP), 1, 9, new StructurePlacement(32, 8, 14357620));
        structure(structures, placements, biomes, "igloo", List.of(Biomes.SNOWY_PLAINS), 1, 9, new StructurePlacement(32, 8, 14357618));
        structure(structures, placements, biomes, "mansion", List.of(Biomes.DARK_FOREST), 1, 60, new StructurePlacement(80, 20, 10387319));

        registries.add(biomes);
        registries.add(structures);
        loadTags(biomes, "tags/worldgen/biome");
        loadTags(structures, "tags/worldgen/structure");
        applyBiomeModifiers(biomes);

        ChunkGenerator generator = new ChunkGenerator(new BiomeSource(biomes));
        ServerChunkCache chunks = new ServerChunkCache(generator, new RandomState(seed),
                new ChunkGeneratorStructureState(seed, placements));
        overworld = new ServerLevel(Level.OVERWORLD, seed, registries, chunks,
                new StructureTemplateManager(resources), worldFolder);
        BlockPos spawn = overworld.getSharedSpawnPos();
        player = new ServerPlayer(this, playerName, new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5));
    }

    private static void bind(Registry<Biome> biomes, TagKey<Biome> tag, List<ResourceKey<Biome>> members) {
        for (ResourceKey<Biome> key : members) biomes.bindTag(tag, biomes.getHolder(key.location()).orElseThrow());
    }

    private static void village(Registry<Structure> structures, Map<Structure, List<StructurePlacement>> placements,
            Registry<Biome> biomes, String name, ResourceKey<Biome> biome, StructurePlacement placement) {
        structures.bindTag(StructureTags.VILLAGE,
                structure(structures, placements, biomes, name, List.of(biome), 8, 9, placement));
    }

    private static Holder.Reference<Structure> structure(Registry<Structure> structures,
            Map<Structure, List<StructurePlacement>> placements, Registry<Biome> biomes, String name,
            List<ResourceKey<Biome>> in, int pieces, int size, StructurePlacement placement) {
        Set<Holder<Biome>> biomeSet = in.stream()
                .map(k -> (Holder<Biome>) biomes.getHolder(k.location()).orElseThrow()).collect(Collectors.toSet());
        Structure structure = new Structure(new HolderSet<>(biomeSet), GenerationStep.Decoration.SURFACE_STRUCTURES, pieces, size);
        placements.put(structure, List.of(placement));
        return structures.register(ResourceLocation.withDefaultNamespace(name), structure);
    }

    private JsonObject readJson(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Tag files: {"values": ["ns:id", "#ns:tag", ...]}; a referenced tag must be bound already. */
    private <T> void loadTags(Registry<T> registry, String directory) {
        for (Map.Entry<ResourceLocation, Path> e : resources.listResources(directory, ".json").entrySet()) {
            TagKey<T> tag = TagKey.create(registry.key(), e.getKey());
            for (JsonElement value : readJson(e.getValue()).getAsJsonArray("values")) {
                // Only string entries work here; Minecraft also accepts objects with "id" and
                // "required", on which getAsString throws here.
                String id = value.getAsString();
                if (id.startsWith("#")) {
                    TagKey<T> other = TagKey.create(registry.key(), ResourceLocation.parse(id.substring(1)));
                    registry.holders().filter(h -> h.is(other)).toList().forEach(h -> registry.bindTag(tag, h));
                } else {
                    // An unknown id is skipped here; Minecraft drops the whole tag and logs the
                    // missing reference.
                    registry.getHolder(ResourceLocation.parse(id)).ifPresent(h -> registry.bindTag(tag, h));
                }
            }
        }
    }

    /** NeoForge's add_features biome modifiers, resolved through placed and configured features. */
    private void applyBiomeModifiers(Registry<Biome> biomes) {
        for (Map.Entry<ResourceLocation, Path> e : resources.listResources("neoforge/biome_modifier", ".json").entrySet()) {
            JsonObject json = readJson(e.getValue());
            // Only add_features is applied here; NeoForge also applies remove_features, add_spawns
            // and other modifier types.
            if (!json.get("type").getAsString().equals("neoforge:add_features")) {
                LOGGER.warn("Unsupported biome modifier type in {}", e.getKey());
                continue;
            }
            List<Holder.Reference<Biome>> targets = new ArrayList<>();
            for (String id : strings(json.get("biomes"))) {
                if (id.startsWith("#")) {
                    TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(id.substring(1)));
                    biomes.holders().filter(h -> h.is(tag)).forEach(targets::add);
                } else {
                    biomes.getHolder(ResourceLocation.parse(id)).ifPresent(targets::add);
                }
            }
            GenerationStep.Decoration step = GenerationStep.Decoration.valueOf(
                    json.get("step").getAsString().toUpperCase(Locale.ROOT));
            for (String placed : strings(json.get("features"))) {
                // The placed feature's placement modifiers are dropped and only a string feature
                // id is read; Minecraft applies the modifiers and also accepts an inline feature.
                ConfiguredFeature<?> feature = placedFeature(ResourceLocation.parse(placed));
                for (Holder.Reference<Biome> biome : targets) biome.value().addFeature(step, feature);
            }
        }
    }

    private static List<String> strings(JsonElement json) {
        if (json.isJsonPrimitive()) return List.of(json.getAsString());
        List<String> out = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray()) out.add(e.getAsString());
        return out;
    }

    private ConfiguredFeature<?> placedFeature(ResourceLocation id) {
        JsonObject placed = readJson(resource(id, "worldgen/placed_feature/"));
        JsonObject configured = readJson(resource(ResourceLocation.parse(placed.get("feature").getAsString()),
                "worldgen/configured_feature/"));
        ResourceLocation type = ResourceLocation.parse(configured.get("type").getAsString());
        Feature<?> feature = BuiltInRegistries.FEATURE.get(type);
        if (feature == null) throw new IllegalStateException("Unknown feature type " + type + " in " + id);
        return configure(feature, configured.get("config"));
    }

    private static <FC> ConfiguredFeature<FC> configure(Feature<FC> feature, JsonElement config) {
        return new ConfiguredFeature<>(feature, feature.configuredCodec().parse(JsonOps.INSTANCE, config).result().orElseThrow());
    }

    private Path resource(ResourceLocation id, String folder) {
        return resources.getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), folder + id.getPath() + ".json"))
                .orElseThrow(() -> new IllegalStateException("Missing " + folder + id));
    }

    /** Registers the host's commands, posts the mod events, loads the spawn chunks. */
    public void start() {
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(ctx -> teleport(Vec3Argument.getVec3(ctx, "location")))));
        dispatcher.register(Commands.literal("stop").requires(s -> s.hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            stopServer();
            return 1;
        }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        for (PreparableReloadListener listener : NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners())
            listener.reload(resources);
        loadChunksAround(player.position());
        // Minecraft and NeoForge also post ServerAboutToStartEvent and ServerStartingEvent first;
        // this stub doesn't.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Done! Player {} is at {}", player.getScoreboardName(), overworld.getSharedSpawnPos());
    }

    private int teleport(Vec3 to) {
        player.teleportTo(to.x, to.y, to.z);
        loadChunksAround(to);
        sendSystemMessage(String.format(Locale.ROOT, "Teleported %s to %.1f, %.1f, %.1f", player.getScoreboardName(), to.x, to.y, to.z));
        return 1;
    }

    private void loadChunksAround(Vec3 pos) {
        int cx = Mth.floor(pos.x) >> 4;
        int cz = Mth.floor(pos.z) >> 4;
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) overworld.getChunk(x, z);
        }
    }

    /** Runs one console line as the player (an operator) and returns the replies it printed. */
    public List<String> runCommand(String line) {
        replies = new ArrayList<>();
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, new CommandSourceStack(this, player, overworld, 4));
        } catch (CommandSyntaxException e) {
            sendSystemMessage(FAILURE + e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", command, e);
            sendSystemMessage(FAILURE + "An unexpected error occurred trying to execute that command");
        }
        return replies;
    }

    public void sendSystemMessage(String message) {
        System.out.println(message);
        replies.add(message);
    }

    public void tickServer() {
        // Only the Post event is posted and nothing in the level ticks; Minecraft posts Pre too
        // and ticks every level.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves the levels' dirty data and stops. */
    public void stopServer() {
        running = false;
        try {
            // Only saved data is written here; Minecraft also saves chunks, players and level
            // data.
            overworld.getDataStorage().save();
        } catch (IOException e) {
            LOGGER.error("Could not save the level's data", e);
        }
        // NeoForge posts ServerStoppingEvent before this; the stub doesn't.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public boolean isRunning() { return running; }
    public ServerLevel overworld() { return overworld; }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Nether and end keys give null here; Minecraft returns those levels.
        return dimension.equals(overworld.dimension()) ? overworld : null;
    }
}
