/*
 * Mod entry point. Static fields register one road-surface block per RoadMaterial and the
 * road-network worldgen feature through deferred registers. The constructor then attaches both
 * registers to the mod bus, hooks the command, server-tick, server start/stop and reload listeners
 * onto the game bus, and registers the common config. Class initialization fills ROAD_LAYERS
 * before the constructor binds BLOCKS, so every block entry already exists when the register joins
 * the bus.
 */
package com.caltaro.splineroads;

import com.mojang.logging.LogUtils;
import com.caltaro.splineroads.block.RoadSurfaceBlock;
import com.caltaro.splineroads.command.RoadCommands;
import com.caltaro.splineroads.road.RoadMaterial;
import com.caltaro.splineroads.worldgen.RoadNetworkFeature;
import com.caltaro.splineroads.worldgen.RoadsideRegistry;
import com.caltaro.splineroads.worldgen.WorldgenRoadRegistry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(SplineRoads.MODID)
public class SplineRoads
{
    public static final String MODID = "splineroads";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Must be declared before the static block, which runs after it in textual order and registers
     * into it.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(SplineRoads.MODID);

    /** One registered road-layer block per material. */
    public static final Map<RoadMaterial, DeferredBlock<RoadSurfaceBlock>> ROAD_LAYERS =
            new EnumMap<>(RoadMaterial.class);

    /**
     * Adds one entry per enum constant, so block ids come out as "road_surface_" plus each
     * material's id. Those ids must differ between materials, or registration clashes.
     */
    static
    {
        for (RoadMaterial material : RoadMaterial.values())
        {
            // The supplier is lazy, so each block is constructed only when the registry fires. A
            // destroy time of -1 with a huge explosion resistance makes the layer unbreakable like
            // bedrock. It drops nothing, lets no mob spawn on it, and refuses to be pushed by
            // pistons.
            ROAD_LAYERS.put(material, BLOCKS.register(
                    "road_surface_" + material.id(),
                    () -> new RoadSurfaceBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .strength(-1.0F, 3600000.0F)
                            .noLootTable()
                            .noOcclusion()
                            .isValidSpawn((blockState, blockGetter, blockPos, entityType) -> false)
                            // Blocks view only once the layer height reaches 16.
                            .isViewBlocking((blockState, blockGetter, blockPos) ->
                                    blockState.getValue(RoadSurfaceBlock.HEIGHT) >= 16)
                            .pushReaction(PushReaction.BLOCK)))
            );
        }
    }

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, SplineRoads.MODID);

    /**
     * Uses NoneFeatureConfiguration, so placing the feature carries no per-placement settings.
     */
    public static final DeferredHolder<Feature<?>, RoadNetworkFeature> ROAD_NETWORK_FEATURE =
            FEATURES.register("road_network", () -> new RoadNetworkFeature(NoneFeatureConfiguration.CODEC));

    /**
     * Deferred registers attach to the mod bus. Commands, tick, server-start, server-stop and
     * reload listeners go on the game bus, NeoForge.EVENT_BUS.
     */
    public SplineRoads(IEventBus modEventBus, ModContainer modContainer)
    {
        // Binding in the constructor lets both registers receive the registration events on the
        // mod bus.
        BLOCKS.register(modEventBus);
        FEATURES.register(modEventBus);
        // Game-bus hooks. Command registration plus a stop listener that clears RoadCommands'
        // planner sessions, and the worldgen registry's tick and lifecycle handlers.
        NeoForge.EVENT_BUS.addListener(RoadCommands::register);
        NeoForge.EVENT_BUS.addListener(WorldgenRoadRegistry::onServerTick);
        NeoForge.EVENT_BUS.addListener(WorldgenRoadRegistry::onServerStarted);
        NeoForge.EVENT_BUS.addListener(WorldgenRoadRegistry::onServerStopped);
        NeoForge.EVENT_BUS.addListener(RoadCommands::onServerStopped);
        NeoForge.EVENT_BUS.addListener(RoadsideRegistry::onAddReloadListener);

        // COMMON type, so the same settings are loaded on both physical sides.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }
}
