package com.caltaro.splineroads.worldgen;

import com.caltaro.splineroads.SplineRoads;
import com.caltaro.splineroads.gen.WorldgenRoadPlanner;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadNetwork;
import com.caltaro.splineroads.road.RoadNetworkData;
import com.caltaro.splineroads.road.RoadNode;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers worldgen roads in the {@link RoadNetwork}. Every planned edge that a
 * {@link RoadNetworkFeature} baked is queued, and a server tick drains the queue, adding the
 * edge and its end nodes to the network of its dimension.
 */
public final class WorldgenRoadRegistry {

    private record Pending(ResourceKey<Level> dimension, WorldgenRoadPlanner.PlannedEdge edge) {}

    private static final ConcurrentLinkedQueue<Pending> QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Ids stay here until the server stops, so an edge touching many chunks is queued once.
     */
    private static final Set<UUID> ENQUEUED = ConcurrentHashMap.newKeySet();

    /** Maximum number of queued edges registered per server tick; the rest wait for later ticks. */
    private static final int PER_TICK_BUDGET = 32;

    private WorldgenRoadRegistry() {}

    /** Called from the feature; actual registration happens on the server thread. Each edge id
     *  is queued at most once. */
    public static void enqueue(ResourceKey<Level> dimension, WorldgenRoadPlanner.PlannedEdge edge) {
        // Called from worldgen threads. Set.add on a concurrent set returns true for only one
        // caller per id.
        if (ENQUEUED.add(edge.id())) QUEUE.add(new Pending(dimension, edge));
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // Logs plans at offsets -512, 0 and 512 on each axis around the world spawn.
        ServerLevel overworld = event.getServer().overworld();
        // Log the road plan for a 3x3 patch of regions around spawn.
        BlockPos spawn = overworld.getSharedSpawnPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                SplineRoads.LOGGER.info("[roadplan] {}",
                    WorldgenRoadPlanner.debugSummary(overworld,
                        spawn.getX() + dx * 512, spawn.getZ() + dz * 512));
            }
        }
        // Log the accumulated worldgen timings.
        SplineRoads.LOGGER.info("{}", WorldgenRoadPlanner.timerReport());
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // The next world opened in this game may have the same edge ids or another seed.
        QUEUE.clear();
        ENQUEUED.clear();
        WorldgenRoadPlanner.clearMemos();
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // At most 32 entries per tick, and the loop stops early once the queue is empty. Skipped
        // entries also use up budget.
        for (int i = 0; i < PER_TICK_BUDGET; i++) {
            Pending pending = QUEUE.poll();
            if (pending == null) return;
            ServerLevel level = event.getServer().getLevel(pending.dimension());
            // An entry whose dimension no longer resolves is dropped.
            if (level == null) continue;
            RoadNetworkData data = RoadNetworkData.get(level);
            RoadNetwork network = data.network();
            RoadEdge edge = pending.edge().toRoadEdge();
            // Skip edges the network already has.
            if (network.edge(edge.id()) != null) continue;
            // Nodes are created at the first and last control points only when they are absent, so
            // existing nodes keep their positions.
            ensureNode(network, edge.nodeA(), edge.controlPoints().getFirst());
            ensureNode(network, edge.nodeB(), edge.controlPoints().getLast());
            network.addEdge(edge);
            // Marks the saved data for saving with the next level save.
            data.setDirty();
        }
    }

    private static void ensureNode(RoadNetwork network, UUID id, Vec3 pos) {
        if (network.node(id) == null) network.addNode(new RoadNode(id, pos));
    }
}
