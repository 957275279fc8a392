package com.caltaro.splineroads.terrain;

import com.caltaro.splineroads.Config;
import com.caltaro.splineroads.SplineRoads;
import com.caltaro.splineroads.block.RoadSurfaceBlock;
import com.caltaro.splineroads.math.SplineSample;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadMaterial;
import com.caltaro.splineroads.road.RoadProfile;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Shapes the terrain along a road edge and lays its surface, bridges, tunnels and pillars.
 * Used two ways:
 * <ul>
 *   <li>{@link #bakeChunk} — per chunk: column and pillar writes are limited to the given chunk.</li>
 *   <li>{@link #bake} — the whole edge at once in a loaded server level.</li>
 * </ul>
 */
public final class RoadTerrainBaker {
    // Arc length over which the road's end blends into the natural terrain height.
    private static final double END_FADE_LENGTH = 24.0;
    /**
     * Arc-length step between samples; pillar stations convert distance to a sample index with it.
     */
    private static final double SAMPLE_SPACING = 0.5;
    private static final double LATERAL_STEP = 0.5;
    // Pillars deeper than this are not built.
    private static final int MAX_PILLAR_DEPTH = 64;
    // Bridge runs shorter than this get no pillars.
    private static final double MIN_PILLAR_SPAN = 2.0;
    /** Distance around a tunnel/open transition that is marked as portal, converted to samples. */
    private static final double PORTAL_REACH = 1.0;
    /**
     * Maximum height scanned above a carve for vegetation.
     */
    private static final int VEGETATION_SCAN = 32;
    /** Samples this far past a chunk's edge are still examined. */
    private static final int CHUNK_READ_MARGIN = 16;

    /**
     * bakeChunk always reports one chunk touched.
     */
    public record BakeStats(int columns, int blocksChanged, int chunksTouched) {}

    private RoadTerrainBaker() {}

    public static BakeStats bake(ServerLevel level, RoadEdge edge) {
        BakeContext ctx = contextFor(level, edge.profile());
        List<SplineSample> samples = edge.sample(SAMPLE_SPACING);
        // Load every chunk the samples pass through before reading terrain.
        for (SplineSample sample : samples) {
            // findPortals reads heightmaps along every sample, so those chunks must be loaded
            // first.
            level.getChunk(Mth.floor(sample.pos().x) >> 4, Mth.floor(sample.pos().z) >> 4);
        }
        boolean[] portal = findPortals(ctx, samples, null);
        Long2ObjectMap<ColumnPlan> columns = rasterize(samples, edge.profile(), portal, false, null);

        LongSet chunks = new LongOpenHashSet();
        int changed = 0;
        for (Long2ObjectMap.Entry<ColumnPlan> entry : columns.long2ObjectEntrySet()) {
            int x = ChunkPos.getX(entry.getLongKey());
            int z = ChunkPos.getZ(entry.getLongKey());
            chunks.add(ChunkPos.asLong(x >> 4, z >> 4));
            // Loads the column's chunk before bakeColumn reads and writes it.
            level.getChunk(x >> 4, z >> 4);
            changed += bakeColumn(ctx, x, z, entry.getValue());
        }
        changed += bakePillarsBySpan(ctx, samples);
        changed += finishRailings(ctx);
        return new BakeStats(columns.size(), changed, chunks.size());
    }

    public static BakeStats bakeChunk(WorldGenLevel level, RoadEdge edge, ChunkPos chunk,
                                      List<RoadEdge> neighbors, boolean fadeEndIntoTerrain) {
        BakeContext ctx = contextFor(level, edge.profile());
        List<SplineSample> samples = edge.sample(SAMPLE_SPACING);

        boolean[] portal = findPortals(ctx, samples, chunk);
        Long2ObjectMap<ColumnPlan> columns =
                rasterize(samples, edge.profile(), portal, fadeEndIntoTerrain, chunk);

        // Coarse neighbor samples, only used to keep pillars off neighboring roads.
        List<List<SplineSample>> neighborSamples = new ArrayList<>(neighbors.size());
        for (RoadEdge neighbor : neighbors) {
            // Neighbour samples are 4 blocks apart.
            neighborSamples.add(neighbor.sample(SAMPLE_SPACING * 8));
        }

        int changed = 0;
        for (Long2ObjectMap.Entry<ColumnPlan> entry : columns.long2ObjectEntrySet()) {
            int x = ChunkPos.getX(entry.getLongKey());
            int z = ChunkPos.getZ(entry.getLongKey());
            changed += bakeColumn(ctx, x, z, entry.getValue());
        }
        changed += bakePillarsAtFixedStations(ctx, samples, chunk, neighbors, neighborSamples,
                fadeEndIntoTerrain);
        changed += finishRailings(ctx);
        return new BakeStats(columns.size(), changed, 1);
    }

    /**
     * Resolves the profile's blocks and the config values once per bake; unknown block ids fall
     * back to stone variants.
     */
    private static BakeContext contextFor(LevelAccessor level, RoadProfile profile) {
        RoadMaterial material = RoadMaterial.bySurface(profile.surfaceBlock());
        // The railing list starts empty for each bake and collects spots for finishRailings.
        return new BakeContext(
                level, profile,
                stateOf(profile.surfaceBlock(), Blocks.STONE_BRICKS),
                stateOf(profile.baseBlock(), Blocks.STONE),
                SplineRoads.ROAD_LAYERS.get(material).get().defaultBlockState(),
                stateOf(material.railing(), Blocks.STONE_BRICK_WALL),
                material == RoadMaterial.DIRT,
                Config.CLEARANCE_HEIGHT.get(),
                Config.BRIDGE_THRESHOLD.get(),
                Config.BRIDGE_RAILINGS.get(),
                Config.TUNNEL_LINING.get(),
                new ArrayList<>());
    }

    /**
     * Bridge wood follows the biome at the given position, falling back to oak.
     */
    private static WoodSet woodFor(LevelAccessor level, BlockPos pos) {
        // Biomes are read at quart resolution, one per 4×4×4 block cell.
        Holder<Biome> biome = level.getUncachedNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
        // The first matching biome wins, so the order of these checks matters.
        if (biome.is(BiomeTags.IS_TAIGA)) return wood(Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_FENCE, Blocks.SPRUCE_LOG);
        if (biome.is(BiomeTags.IS_JUNGLE)) return wood(Blocks.JUNGLE_PLANKS, Blocks.JUNGLE_FENCE, Blocks.JUNGLE_LOG);
        if (biome.is(BiomeTags.IS_SAVANNA)) return wood(Blocks.ACACIA_PLANKS, Blocks.ACACIA_FENCE, Blocks.ACACIA_LOG);
        if (biome.is(Biomes.DARK_FOREST)) return wood(Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_FENCE, Blocks.DARK_OAK_LOG);
        if (biome.is(Biomes.BIRCH_FOREST) || biome.is(Biomes.OLD_GROWTH_BIRCH_FOREST)) {
            return wood(Blocks.BIRCH_PLANKS, Blocks.BIRCH_FENCE, Blocks.BIRCH_LOG);
        }
        if (biome.is(Biomes.MANGROVE_SWAMP)) return wood(Blocks.MANGROVE_PLANKS, Blocks.MANGROVE_FENCE, Blocks.MANGROVE_LOG);
        if (biome.is(Biomes.CHERRY_GROVE)) return wood(Blocks.CHERRY_PLANKS, Blocks.CHERRY_FENCE, Blocks.CHERRY_LOG);
        return wood(Blocks.OAK_PLANKS, Blocks.OAK_FENCE, Blocks.OAK_LOG);
    }

    private static WoodSet wood(Block planks, Block fence, Block log) {
        return new WoodSet(planks.defaultBlockState(), fence.defaultBlockState(), log.defaultBlockState());
    }

    /**
     * Portals are the samples around a point where the road passes between tunnel and open air.
     * Only computed when tunnel lining is enabled.
     */
    private static boolean[] findPortals(BakeContext ctx, List<SplineSample> samples,
                                         @Nullable ChunkPos window) {
        int n = samples.size();
        boolean[] portal = new boolean[n];
        if (!ctx.tunnelLining()) return portal;
        boolean[] tunnel = new boolean[n];
        for (int i = 0; i < n; i++) {
            SplineSample sample = samples.get(i);
            int x = Mth.floor(sample.pos().x);
            int z = Mth.floor(sample.pos().z);
            // Samples outside the window plus margin are never read and stay non-tunnel.
            if (window == null || (x >= window.getMinBlockX() - CHUNK_READ_MARGIN
                    && x <= window.getMaxBlockX() + CHUNK_READ_MARGIN
                    && z >= window.getMinBlockZ() - CHUNK_READ_MARGIN
                    && z <= window.getMaxBlockZ() + CHUNK_READ_MARGIN)) {
                int naturalTop = naturalGroundY(ctx.level(), x, z);
                // Same test as the tunnel check in bakeColumn: ceil(y) + clearance is its
                // ceilingY.
                tunnel[i] = naturalTop >= Mth.ceil(sample.pos().y) + ctx.clearance();
            }
        }
        // Reach in samples on each side of a transition.
        int reach = (int) Math.round(PORTAL_REACH / SAMPLE_SPACING);
        for (int i = 0; i + 1 < n; i++) {
            if (tunnel[i] != tunnel[i + 1]) {
                for (int j = Math.max(0, i - reach); j <= Math.min(n - 1, i + 1 + reach); j++) {
                    portal[j] = true;
                }
            }
        }
        return portal;
    }

    /**
     * Rasterizes the road into per-column plans keyed by packed column; for each column the
     * sample point with the smallest lateral offset wins. With a window, only columns inside it
     * are planned.
     */
    private static Long2ObjectMap<ColumnPlan> rasterize(List<SplineSample> samples, RoadProfile profile,
                                                        boolean[] portal, boolean fadeEnd,
                                                        @Nullable ChunkPos window) {
        double totalHalf = profile.totalHalfWidth();
        // For example totalHalf 3.2 gives 7 steps each side; the outermost step is clamped to
        // ±3.2.
        int lateralSteps = (int) Math.ceil(totalHalf / LATERAL_STEP);
        double total = samples.getLast().distance();
        Long2ObjectMap<ColumnPlan> map = new Long2ObjectOpenHashMap<>();
        // Samples farther than this from the window cannot reach any column inside it.
        double reach = totalHalf + LATERAL_STEP;
        // Without a window these bounds never exclude a column.
        int minX = window == null ? Integer.MIN_VALUE : window.getMinBlockX();
        int maxX = window == null ? Integer.MAX_VALUE : window.getMaxBlockX();
        int minZ = window == null ? Integer.MIN_VALUE : window.getMinBlockZ();
        int maxZ = window == null ? Integer.MAX_VALUE : window.getMaxBlockZ();
        for (int si = 0; si < samples.size(); si++) {
            SplineSample sample = samples.get(si);
            // Skips samples whose footprint, totalHalf + 0.5, cannot reach the window.
            if (window != null && (sample.pos().x + reach < minX || sample.pos().x - reach > maxX
                    || sample.pos().z + reach < minZ || sample.pos().z - reach > maxZ)) {
                continue;
            }
            // 0 before the last END_FADE_LENGTH of the road, rising to 1 at its end.
            double endFade = fadeEnd
                    ? Mth.clamp((sample.distance() - (total - END_FADE_LENGTH)) / END_FADE_LENGTH, 0.0, 1.0)
                    : 0.0;
            for (int i = -lateralSteps; i <= lateralSteps; i++) {
                double lateral = Mth.clamp(i * LATERAL_STEP, -totalHalf, totalHalf);
                Vec3 p = sample.edge(lateral);
                int px = Mth.floor(p.x);
                int pz = Mth.floor(p.z);
                if (window != null && (px < minX || px > maxX || pz < minZ || pz > maxZ)) continue;
                // ChunkPos.asLong only packs the block x/z pair into one key here;
                // ChunkPos.getX/getZ unpack the same block coordinates, not chunk coordinates.
                long key = ChunkPos.asLong(px, pz);
                double abs = Math.abs(lateral);
                ColumnPlan existing = map.get(key);
                // The smallest lateral offset wins, so deck columns take priority over shoulder
                // columns laid by other samples; on a tie the first sample keeps the column.
                if (existing == null || abs < existing.absLateral()) {
                    map.put(key, new ColumnPlan(p.y, abs, portal[si], endFade));
                }
            }
        }
        return map;
    }

    private static int bakeColumn(BakeContext ctx, int x, int z, ColumnPlan plan) {
        LevelAccessor level = ctx.level();
        int minY = level.getMinBuildHeight();
        int naturalTop = naturalGroundY(level, x, z);
        // groundBelow returns the minimum build height when it finds no solid block; such columns
        // are left untouched.
        if (naturalTop <= minY) return 0;

        // Near the end, blend the road height toward the terrain (smoothstep, at most 6 blocks).
        double roadY = plan.roadY();
        if (plan.endFade() > 0.0) {
            // Smoothstep f = e²(3 − 2e): e = 0.5 gives 0.5. For roadY 70, naturalTop 79 and e = 1,
            // the shift of +10 is clamped to +6, giving 76.
            double f = plan.endFade() * plan.endFade() * (3 - 2 * plan.endFade());
            roadY += Mth.clamp(f * (naturalTop + 1.0 - roadY), -6.0, 6.0);
        }
        // Fractional part of the height in sixteenths, placed as a layer block.
        int floorY = Mth.floor(roadY);
        // Fractional height becomes sixteenths for the layer block, e.g. roadY 64.3 gives floorY
        // 64 and steps round(4.8) = 5; roadY 64.97 rounds to 16, which rolls over to floorY 65
        // with no layer.
        int steps = (int) Math.round((roadY - floorY) * 16);
        if (steps >= 16) { floorY++; steps = 0; }
        int surfaceY = floorY - 1;
        int ceilingY = Mth.ceil(roadY) + ctx.clearance();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        // Submersion is judged by the block just above the natural ground, fluid or ice.
        BlockState naturalSurface = level.getBlockState(pos.setY(naturalTop + 1));
        boolean submerged = !naturalSurface.getFluidState().isEmpty() || naturalSurface.is(BlockTags.ICE);
        boolean bridge = surfaceY - naturalTop > ctx.bridgeThreshold()
                || (submerged && surfaceY - naturalTop >= 2);
        boolean tunnel = naturalTop >= ceilingY;
        double half = ctx.profile().halfWidth();
        int changed = 0;
        // Read before any write, so the shoulder fill copies the column's original top block.
        BlockState naturalTopState = level.getBlockState(new BlockPos(x, naturalTop, z));

        if (plan.absLateral() <= half) {
            // Deck column: bore up to the ceiling, arched in tunnels and at portals.
            int boreTop = ceilingY;
            if (tunnel) {
                // The arch never rises above the natural terrain.
                boreTop = ceilingY + Math.min(archLift(plan.absLateral(), half),
                        naturalTop - ceilingY);
            } else if (plan.portal()) {
                boreTop = ceilingY + archLift(plan.absLateral(), half);
            }
            WoodSet bridgeWood = bridge && ctx.dirtTier() ? woodFor(level, new BlockPos(x, floorY, z)) : null;
            BlockState deckState = bridgeWood != null ? bridgeWood.planks() : ctx.surface();
            // Wooden bridge decks get no layer block.
            boolean useLayer = steps > 0 && bridgeWood == null;
            // With a layer block, floorY holds the layer, so clearing starts one block higher.
            int clearFrom = useLayer ? floorY + 1 : floorY;

            // The bore clears up to boreTop exclusive; a roof lining, if any, goes at boreTop
            // itself.
            for (int y = clearFrom; y < boreTop; y++) changed += clear(level, pos.setY(y));
            if (useLayer) {
                changed += set(level, pos.setY(floorY), ctx.layer().setValue(RoadSurfaceBlock.HEIGHT, steps));
            }
            changed += set(level, pos.setY(surfaceY), deckState);
            // Tunnel and portal roofs get lined.
            if (ctx.tunnelLining() && (tunnel || plan.portal())) {
                changed += set(level, pos.setY(boreTop), ctx.surface());
            }
            // Open-air columns lose the vegetation above the bore; a lined portal roof is kept.
            if (!tunnel) {
                // A lined portal keeps its roof at boreTop, so culling starts one block above it.
                int cullFrom = ctx.tunnelLining() && plan.portal() ? boreTop + 1 : boreTop;
                changed += cullVegetationAbove(level, pos, cullFrom);
            }
            if (bridge) {
                // Over a bridge only the block under the deck is filled, and only when it is air,
                // fluid or replaceable.
                changed += ensureSolid(level, pos.setY(surfaceY - 1), bridgeWood != null ? bridgeWood.log() : ctx.base());
            } else {
                // On ground the gap between natural top and deck is filled with the base block.
                for (int y = naturalTop + 1; y < surfaceY; y++) changed += set(level, pos.setY(y), ctx.base());
                changed += ensureSolid(level, pos.setY(surfaceY - 1), ctx.base());
            }
            return changed;
        }

        // Shoulder column; the first ring outside the deck is the wall ring.
        boolean wallRing = plan.absLateral() <= half + 1.0;
        if (bridge) {
            if (wallRing) {
                WoodSet rimWood = ctx.dirtTier() ? woodFor(level, new BlockPos(x, floorY, z)) : null;
                for (int y = floorY; y < ceilingY; y++) changed += clear(level, pos.setY(y));
                changed += set(level, pos.setY(surfaceY), rimWood != null ? rimWood.planks() : ctx.surface());
                changed += ensureSolid(level, pos.setY(surfaceY - 1), rimWood != null ? rimWood.log() : ctx.base());
                if (ctx.railings()) {
                    // Railings sit at floorY, one above the rim surface. They are placed later, in
                    // finishRailings.
                    ctx.railingSpots().add(new RailingSpot(new BlockPos(x, floorY, z),
                            rimWood != null ? rimWood.fence() : ctx.railing()));
                }
                changed += cullVegetationAbove(level, pos, ceilingY);
            }
            return changed;
        }
        // Portal side walls are lined from the floor up to the ceiling.
        if (ctx.tunnelLining() && plan.portal() && wallRing) {
            // The portal walls include ceilingY, meeting the roof lining.
            for (int y = floorY; y <= ceilingY; y++) changed += set(level, pos.setY(y), ctx.surface());
            return changed;
        }
        if (tunnel) {
            if (ctx.tunnelLining() && wallRing) {
                for (int y = floorY; y <= ceilingY; y++) {
                    changed += set(level, pos.setY(y), ctx.surface());
                }
            }
            return changed;
        }
        // Shoulder blend: cut or fill from the road height toward the natural top across the
        // shoulder width, using dirt instead of grass as fill.
        double t = (plan.absLateral() - half) / Math.max(ctx.profile().shoulderWidth(), 1.0e-6);
        double smooth = t * t * (3 - 2 * t);
        double targetWalk = Mth.lerp(smooth, roadY, naturalTop + 1.0);
        // For example half 2, shoulder 4, absLateral 4, roadY 70 and naturalTop 63: smooth 0.5
        // gives a walk height of 67 and targetTop 66. Dirt fills 64–65 and the top block goes at
        // 66.
        int targetTop = (int) Math.round(targetWalk) - 1;
        BlockState fillState = naturalTopState.is(Blocks.GRASS_BLOCK) ? Blocks.DIRT.defaultBlockState() : naturalTopState;
        // At least two blocks above the new top are cleared, even when the ceiling lies lower.
        int ceiling = Math.max(ceilingY, targetTop + 2);
        // Soft clearing keeps layer blocks already in this column.
        for (int y = targetTop + 1; y < ceiling; y++) changed += clearSoft(level, pos.setY(y));
        changed += cullVegetationAbove(level, pos, ceiling);
        if (targetTop > naturalTop) {
            for (int y = naturalTop + 1; y < targetTop; y++) changed += set(level, pos.setY(y), fillState);
            changed += set(level, pos.setY(targetTop), naturalTopState);
        } else if (targetTop < naturalTop) {
            // When cutting, only the new top is placed; the blocks above it were cleared by the
            // loop before.
            changed += set(level, pos.setY(targetTop), naturalTopState);
        }
        return changed;
    }

    /**
     * Ceiling lift in blocks at a deck column: a parabolic dome across the lane, 2 blocks high at
     * the centre for roads at least 2 blocks half-wide, otherwise 1.
     */
    private static int archLift(double absLateral, double half) {
        // For example half 3: centre gives 2, absLateral 1.5 gives round(1.5) = 2, and the deck
        // edge gives 0.
        double amplitude = half >= 2 ? 2.0 : 1.0;
        double t = absLateral / half;
        return (int) Math.round((1 - t * t) * amplitude);
    }

    /**
     * Finds bridge runs along the whole edge and spreads pillar stations evenly over each run,
     * roughly one per {@code pillarSpacing}.
     */
    private static int bakePillarsBySpan(BakeContext ctx, List<SplineSample> samples) {
        LevelAccessor level = ctx.level();
        double spacing = Config.PILLAR_SPACING.get();
        int changed = 0;
        int runStart = -1;
        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < samples.size(); i++) {
            SplineSample sample = samples.get(i);
            int floorY = Mth.floor(sample.pos().y);
            int ground = groundBelow(level, Mth.floor(sample.pos().x), Mth.floor(sample.pos().z), floorY - 4);
            boolean bridge = floorY - 1 - ground > ctx.bridgeThreshold();
            if (bridge && runStart < 0) runStart = i;
            // A run closes at the first non-bridge sample, ending on the sample before it, or at
            // the last sample, which it includes.
            if (runStart >= 0 && (!bridge || i == samples.size() - 1)) {
                runs.add(new int[]{runStart, bridge ? i : i - 1});
                runStart = -1;
            }
        }
        for (int[] run : runs) {
            double d0 = samples.get(run[0]).distance();
            double d1 = samples.get(run[1]).distance();
            double span = d1 - d0;
            if (span < MIN_PILLAR_SPAN) continue;
            // For example, a span of 30 with spacing 12 gives round(2.5) = 3 stations at d0 + 5,
            // 15 and 25, one at the middle of each equal part.
            int count = Math.max(1, (int) Math.round(span / spacing));
            for (int k = 0; k < count; k++) {
                double target = d0 + span * (k + 0.5) / count;
                // Converts arc length to a sample index as distance / SAMPLE_SPACING, e.g. 24.6
                // gives 49; clamped so the index stays within the list.
                int index = Mth.clamp((int) Math.round(target / SAMPLE_SPACING), 0, samples.size() - 1);
                SplineSample sample = samples.get(index);
                changed += placePillarStation(ctx, sample, null, List.of(), List.of(),
                        Mth.floor(sample.pos().y));
            }
        }
        return changed;
    }

    /**
     * Pillars at fixed arc-length stations, so every chunk picks the same stations
     * independently.
     */
    private static int bakePillarsAtFixedStations(BakeContext ctx, List<SplineSample> samples,
                                                  ChunkPos chunk, List<RoadEdge> neighbors,
                                                  List<List<SplineSample>> neighborSamples,
                                                  boolean fadeEnd) {
        double spacing = Config.PILLAR_SPACING.get();
        double total = samples.getLast().distance();
        int changed = 0;
        // Stations sit at spacing, 2·spacing, … strictly below the total length. They do not
        // depend on the chunk, so adjacent chunks agree on them.
        for (double target = spacing; target < total; target += spacing) {
            int index = Mth.clamp((int) Math.round(target / SAMPLE_SPACING), 0, samples.size() - 1);
            SplineSample sample = samples.get(index);
            int sx = Mth.floor(sample.pos().x);
            int sz = Mth.floor(sample.pos().z);
            // The margin keeps stations just outside the chunk, whose beam or posts may still
            // reach into it; placePillarStation filters the writes per block.
            if (sx < chunk.getMinBlockX() - CHUNK_READ_MARGIN || sx > chunk.getMaxBlockX() + CHUNK_READ_MARGIN
                    || sz < chunk.getMinBlockZ() - CHUNK_READ_MARGIN || sz > chunk.getMaxBlockZ() + CHUNK_READ_MARGIN) continue;

            // Apply the same end fade as the deck, so the pillar meets the faded deck height.
            int rawFloorY = Mth.floor(sample.pos().y);
            int ground = groundBelow(ctx.level(), sx, sz, rawFloorY - 4);
            int floorY = rawFloorY;
            if (fadeEnd) {
                double fade = Mth.clamp((sample.distance() - (total - END_FADE_LENGTH)) / END_FADE_LENGTH, 0.0, 1.0);
                double f = fade * fade * (3 - 2 * fade);
                // Same fade as in bakeColumn, but towards the ground under the station centre, so
                // the beam meets the faded deck.
                floorY = Mth.floor(sample.pos().y + Mth.clamp(f * (ground + 1.0 - sample.pos().y), -6.0, 6.0));
            }
            BlockState naturalSurface = ctx.level().getBlockState(new BlockPos(sx, ground + 1, sz));
            boolean submerged = !naturalSurface.getFluidState().isEmpty() || naturalSurface.is(BlockTags.ICE);
            if (floorY - 1 - ground > ctx.bridgeThreshold()
                    || (submerged && floorY - 1 - ground >= 2)) {
                changed += placePillarStation(ctx, sample, chunk, neighbors, neighborSamples, floorY);
            }
        }
        return changed;
    }

    /**
     * A beam across the deck three blocks below the floor, and two posts at its ends reaching
     * down to the ground, unless deeper than {@link #MAX_PILLAR_DEPTH} or a neighboring road
     * passes below the beam there.
     */
    private static int placePillarStation(BakeContext ctx, SplineSample sample, @Nullable ChunkPos only,
                                          List<RoadEdge> neighbors, List<List<SplineSample>> neighborSamples,
                                          int floorY) {
        LevelAccessor level = ctx.level();
        double half = ctx.profile().halfWidth();
        int beamY = floorY - 3;
        int changed = 0;
        // Dirt-tier roads use the biome's log, others the base block.
        BlockState support = ctx.dirtTier()
                ? woodFor(level, new BlockPos(Mth.floor(sample.pos().x), floorY, Mth.floor(sample.pos().z))).log()
                : ctx.base();
        // Beam points run one block apart from −half + 0.5 to half − 0.5; for half 3 that is −2.5
        // … 2.5, six points. The 1e-9 absorbs rounding in the repeated += 1.0.
        for (double lat = -half + LATERAL_STEP; lat <= half - LATERAL_STEP + 1.0e-9; lat += 1.0) {
            Vec3 p = sample.edge(lat);
            BlockPos beamPos = new BlockPos(Mth.floor(p.x), beamY, Mth.floor(p.z));
            if (!inChunk(beamPos, only)) continue;
            changed += set(level, beamPos, support);
        }
        // The two posts sit at the outermost beam points.
        for (double lat : new double[]{-(half - LATERAL_STEP), half - LATERAL_STEP}) {
            Vec3 p = sample.edge(lat);
            int px = Mth.floor(p.x);
            int pz = Mth.floor(p.z);
            if (only != null && (px < only.getMinBlockX() || px > only.getMaxBlockX()
                    || pz < only.getMinBlockZ() || pz > only.getMaxBlockZ())) continue;
            if (pillarBlockedByNeighbor(neighbors, neighborSamples, px, pz, beamY)) continue;
            int ground = groundBelow(level, px, pz, beamY - 1);
            if (beamY - 1 - ground > MAX_PILLAR_DEPTH) continue;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(px, 0, pz);
            // The post fills from just under the beam down to the block above the ground,
            // exclusive.
            for (int y = beamY - 1; y > ground; y--) changed += set(level, pos.setY(y), support);
        }
        return changed;
    }

    private static boolean pillarBlockedByNeighbor(List<RoadEdge> neighbors,
                                                   List<List<SplineSample>> neighborSamples,
                                                   int px, int pz, int beamY) {
        for (int i = 0; i < neighbors.size(); i++) {
            double reach = neighbors.get(i).profile().totalHalfWidth() + 1.5;
            double reachSq = reach * reach;
            for (SplineSample sample : neighborSamples.get(i)) {
                double dx = sample.pos().x - (px + 0.5);
                double dz = sample.pos().z - (pz + 0.5);
                // Blocked when a neighbour sample is horizontally within its total half width +
                // 1.5 of the column centre and lies at or below beamY, where the post would cut
                // through it.
                if (dx * dx + dz * dz < reachSq && sample.pos().y < beamY + 1) return true;
            }
        }
        return false;
    }

    private static boolean inChunk(BlockPos pos, @Nullable ChunkPos chunk) {
        return chunk == null
                || (pos.getX() >= chunk.getMinBlockX() && pos.getX() <= chunk.getMaxBlockX()
                && pos.getZ() >= chunk.getMinBlockZ() && pos.getZ() <= chunk.getMaxBlockZ());
    }

    private static int finishRailings(BakeContext ctx) {
        int changed = 0;
        for (RailingSpot spot : ctx.railingSpots()) {
            changed += set(ctx.level(), spot.pos(), spot.state());
        }
        // Update shapes only after all railing blocks are placed, so they connect to each other.
        for (RailingSpot spot : ctx.railingSpots()) {
            BlockState current = ctx.level().getBlockState(spot.pos());
            BlockState updated = Block.updateFromNeighbourShapes(current, ctx.level(), spot.pos());
            if (updated != current) ctx.level().setBlock(spot.pos(), updated, 2);
        }
        return changed;
    }

    /**
     * The column's topmost solid ground block, ignoring fluids, ice, replaceable blocks, logs
     * and leaves.
     */
    public static int naturalGroundY(LevelAccessor level, int x, int z) {
        // The heightmap gives the first free y; − 1 is the top motion-blocking non-leaf block.
        // Logs and other skipped blocks below it are passed over.
        return groundBelow(level, x, z, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1);
    }

    private static int groundBelow(LevelAccessor level, int x, int z, int startY) {
        int minY = level.getMinBuildHeight();
        int y = startY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        // If startY is solid it is returned as is. The block at the minimum build height is never
        // tested, and it is returned when nothing solid is found.
        for (; y > minY; y--) {
            BlockState state = level.getBlockState(pos.setY(y));
            if (state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced()
                    || state.is(BlockTags.ICE) || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) continue;
            break;
        }
        return y;
    }

    private static int clear(LevelAccessor level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return 0;
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2) ? 1 : 0;
    }

    /**
     * Like {@link #clear}, but leaves road surface layer blocks in place.
     */
    private static int clearSoft(LevelAccessor level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getBlock() instanceof RoadSurfaceBlock) return 0;
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2) ? 1 : 0;
    }

    /**
     * Clears the contiguous vegetation above the carve, so trees don't float over it. Stops at
     * the first non-vegetation block.
     */
    private static int cullVegetationAbove(LevelAccessor level, BlockPos.MutableBlockPos pos, int fromY) {
        int changed = 0;
        // Air is skipped, the scan stops at the first non-vegetation block, and it covers at most
        // 32 blocks. It leaves pos at the last y read.
        for (int y = fromY; y < fromY + VEGETATION_SCAN; y++) {
            BlockState state = level.getBlockState(pos.setY(y));
            if (state.isAir()) continue;
            if (!isVegetation(state)) break;
            changed += clear(level, pos);
        }
        return changed;
    }

    private static boolean isVegetation(BlockState state) {
        return state.canBeReplaced() || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.FLOWERS)
                || state.getBlock() instanceof BushBlock || state.is(Blocks.SUGAR_CANE)
                || state.is(Blocks.CACTUS) || state.is(Blocks.VINE)
                || state.is(Blocks.BAMBOO) || state.is(Blocks.BAMBOO_SAPLING);
    }

    private static int set(LevelAccessor level, BlockPos pos, BlockState state) {
        // Block states are shared canonical instances, so an identity check detects an unchanged
        // block; a write counts only when setBlock reports a change.
        if (level.getBlockState(pos) == state) return 0;
        return level.setBlock(pos, state, 2) ? 1 : 0;
    }

    private static int ensureSolid(LevelAccessor level, BlockPos pos, BlockState state) {
        BlockState existing = level.getBlockState(pos);
        // Existing solid blocks are kept; only air, fluid or replaceable blocks are filled.
        if (!existing.isAir() && existing.getFluidState().isEmpty() && !existing.canBeReplaced()) return 0;
        return set(level, pos, state);
    }

    // Missing or unknown block ids use the fallback.
    private static BlockState stateOf(ResourceLocation id, Block fallback) {
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return fallback.defaultBlockState();
        return BuiltInRegistries.BLOCK.get(id).defaultBlockState();
    }

    /** Per-column plan from the sample point with the smallest lateral offset. */
    private record ColumnPlan(double roadY, double absLateral, boolean portal, double endFade) {}
    private record RailingSpot(BlockPos pos, BlockState state) {}
    /** The wood for a dirt-tier bridge: planks, fence and log. */
    private record WoodSet(BlockState planks, BlockState fence, BlockState log) {}

    private record BakeContext(LevelAccessor level, RoadProfile profile, BlockState surface,
                               BlockState base, BlockState layer, BlockState railing, boolean dirtTier,
                               int clearance, int bridgeThreshold, boolean railings,
                               boolean tunnelLining,
                               List<RailingSpot> railingSpots) {}
}
