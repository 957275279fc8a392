package com.caltaro.splineroads.worldgen;

import com.mojang.serialization.Codec;
import com.caltaro.splineroads.gen.WorldgenRoadPlanner;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadTier;
import com.caltaro.splineroads.terrain.RoadTerrainBaker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Bakes worldgen roads into newly generated chunks. Chunks that no planned road touches
 * return immediately.
 */
public class RoadNetworkFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Built with the codec for an empty configuration; the feature takes all of its input from the
     * road planner.
     */
    public RoadNetworkFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        ServerLevel server = level.getLevel();
        ChunkPos chunk = new ChunkPos(context.origin());

        // Only planned edges that touch this chunk are returned, so most chunks stop at the empty
        // check below without changing anything.
        List<WorldgenRoadPlanner.PlannedEdge> edges = WorldgenRoadPlanner.edgesTouching(server, chunk);
        if (edges.isEmpty()) return false;

        // Index-aligned with edges: roadEdges.get(j) is the baked form of edges.get(j), and both
        // loops below rely on this.
        List<RoadEdge> roadEdges = new ArrayList<>(edges.size());
        for (WorldgenRoadPlanner.PlannedEdge edge : edges) roadEdges.add(WorldgenRoadPlanner.bakedEdge(edge));

        boolean any = false;
        // Bake each road into the chunk, with the other roads as neighbours, then queue it for
        // registration in the road network.
        for (int j = 0; j < edges.size(); j++) {
            // Copy, then remove by index (j is an int, so the index overload is used), which
            // leaves every road except the one being baked.
            List<RoadEdge> neighbors = new ArrayList<>(roadEdges);
            neighbors.remove(j);
            // Every tier except highways fades out at its ends.
            boolean fadeEnd = edges.get(j).tier() != RoadTier.HIGHWAY;
            long tb = System.nanoTime();
            RoadTerrainBaker.BakeStats stats = RoadTerrainBaker.bakeChunk(level, roadEdges.get(j), chunk, neighbors, fadeEnd);
            WorldgenRoadPlanner.timer("bakeChunk", tb);
            // The result is true only if at least one bake actually changed a block.
            any |= stats.blocksChanged() > 0;
            // Queued even when no block changed; the registry keeps only the first enqueue of each
            // edge id.
            WorldgenRoadRegistry.enqueue(server.dimension(), edges.get(j));
        }
        // Decorate only after every road has been baked into the chunk.
        for (int j = 0; j < edges.size(); j++) {
            long tr = System.nanoTime();
            RoadsidePlacer.place(level, roadEdges.get(j), chunk, edges.get(j).tier());
            WorldgenRoadPlanner.timer("roadsidePlace", tr);
        }
        return any;
    }
}
