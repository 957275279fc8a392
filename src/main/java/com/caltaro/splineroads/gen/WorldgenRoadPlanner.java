/*
 * Plans worldgen roads for a dimension in 512-block regions, using only the seed, the chunk
 * generator and structure placements, so it can run before any chunk exists. edgesTouching gathers
 * regionPlan from the surrounding regions. Each plan is built from three kinds of raw edge:
 * highway spans cut from meandering grid lines, roads from resolved highways to human structures,
 * and dirt paths from highways and roads to the other structures. Every raw edge passes a phase-1
 * and then a final crossing resolution against its neighbours, with higher tiers resolved before
 * the tiers that depend on them, and then two endpoint pruning rounds. All stages are memoized in
 * static maps keyed by dimension id plus region or edge id, and those maps are shared by all
 * callers until clearMemos runs.
 */
package com.caltaro.splineroads.gen;

import com.caltaro.splineroads.Config;
import com.caltaro.splineroads.math.CatmullRomSpline;
import com.caltaro.splineroads.math.GradeLimiter;
import com.caltaro.splineroads.math.SplineSample;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadTier;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plans worldgen roads per 512-block region: highway lines on a fixed grid,
 * roads from the highways to human structures and dirt paths to the other
 * structures. Every stage is memoized per dimension.
 */
public final class WorldgenRoadPlanner {
    /**
     * Side of a planning region in blocks. Because it is 32 chunks, computeTargets can shift it
     * right by 4 to get chunk counts.
     */
    private static final int REGION = 512;

    private static final int LINE_SPACING = 1024;
    /**
     * Four steps of 128 cover exactly one 512-block region, which is why SPAN_POINTS is 4.
     */
    private static final double LINE_POINT_SPACING = 128.0;
    /** Control-point steps per span (one region); SPAN_FLANK extra points on
     *  each side overlap the neighbouring spans. */
    private static final int SPAN_POINTS = 4;
    /**
     * A span has i = -2..6, which gives 9 points running from 256 blocks before its region to 256
     * blocks past it. Points 2..6 of span s fall at the same positions as points -2..2 of span s +
     * 1, and linePoint is deterministic, so neighbouring spans share control points there.
     */
    private static final int SPAN_FLANK = 2;
    /**
     * Height smoothing along a line uses 9 samples from j = -4 to 4, 64 blocks apart, so it covers
     * ±256 blocks, with triangular weights 1,2,3,4,5,4,3,2,1 that sum to 25.
     */
    private static final int LINE_KERNEL = 4;
    private static final double LINE_KERNEL_STEP = 64.0;
    /**
     * route sets its interior point count to round(length / 24), so a 300-block branch gets 13
     * interior points.
     */
    private static final double BRANCH_POINT_SPACING = 24.0;
    /** Longest road to any structure worth visiting. */
    private static final double MAX_BRANCH_LENGTH = 800.0;
    /** Preferred clearance between a doorstep stop and the nearest structure piece. */
    private static final double PIECE_MARGIN = 10.0;

    /**
     * A planned road as a list of control points. The id is a name-based UUID, so the same edge
     * gets the same id on every recompute, and the per-edge memos use it as their key.
     */
    public record PlannedEdge(UUID id, RoadTier tier, List<Vec3> points) {
        public RoadEdge toRoadEdge() {
            // The two extra ids are derived from the edge id with the suffixes "A" and "B", so
            // every bake of the same edge produces the same ids.
            return new RoadEdge(id, childId(id, "A"), childId(id, "B"), points, tier.profile());
        }

        /** Generous footprint: cut, slope and shoulders extend well past the spline. */
        public AABB bounds() {
            // Horizontal pad on each side. For example, a width of 6 with a shoulder of 2 gives 16
            // blocks. Vertically, the box extends 16 blocks below the lowest point and 32 above
            // the highest.
            double pad = tier.width() + Config.SHOULDER_WIDTH.get() + 8.0;
            // The running extremes start at opposite limits, so the first point sets both the
            // minimum and the maximum.
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            double maxZ = -Double.MAX_VALUE;
            for (Vec3 p : points) {
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                minZ = Math.min(minZ, p.z);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
                maxZ = Math.max(maxZ, p.z);
            }
            return new AABB(minX - pad, minY - 16.0, minZ - pad, maxX + pad, maxY + 32.0, maxZ + pad);
        }

        /**
         * A name-based UUID of "base:which". The same inputs always give the same id.
         */
        private static UUID childId(UUID base, String which) {
            return UUID.nameUUIDFromBytes((base + ":" + which).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A road destination: pos is the centre column of the structure's start chunk, one block above
     * ground; buffer is the clearance radius plus 8; cx and cz identify the start chunk so
     * pieceBoxes can regenerate the layout there.
     */
    private record Target(Vec3 pos, double buffer, boolean human, Holder<Structure> holder,
            int cx, int cz) {}

    /**
     * The radius is stored squared so that containment tests skip the square root; linePoint takes
     * the root when it needs the real radius.
     */
    private record BlockedCircle(double x, double z, double radiusSq) {}

    /**
     * A height adjustment near a crossing, or, with {@code mergeHere} set, the
     * distance at which the edge is cut and joined onto the other road via
     * {@code taperTail}.
     */
    private record CrossAdjust(double x, double z, double targetY, double myDistance,
            boolean mergeHere, @Nullable List<Vec3> taperTail) {}

    /** One close approach between two splines. */
    private record Contact(SplineSample mine, SplineSample theirs, double distSq) {}

    /** A neighbouring edge used for crossing decisions, paired with the geometry it ends up with. */
    private record Peer(PlannedEdge decision, PlannedEdge exists) {}

    /**
     * Structures in this tag become ROAD branch targets, and every other roadworthy structure gets
     * a DIRT branch.
     */
    public static final TagKey<Structure> HUMAN_STRUCTURES = TagKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("splineroads", "human_structures"));
    /**
     * Structures in this tag are rejected by isRoadworthyStructure, so they get no branch and no
     * clearance circle.
     */
    public static final TagKey<Structure> IGNORED_STRUCTURES = TagKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("splineroads", "ignored_structures"));

    /** Resolution of the corridor clearance walk. */
    private static final double CORRIDOR_CHECK_STEP = 8.0;
    /** Farthest sideways step when a corridor point must deflect around sites. */
    private static final double MAX_DEFLECTION = 160.0;
    /** Structure-search pad around a corridor: covers the largest clearance
     *  radius plus the deflection sweep. */
    private static final int CIRCLE_SCAN_PAD = 288;
    /** Crossings within this height difference stay at grade. */
    private static final double AT_GRADE_TOLERANCE = 4.0;
    /** Vertical separation given to a lifted crossing. */
    private static final double GRADE_SEPARATION = 9.0;
    /** Length at each end of a non-highway edge ignored when looking for contacts. */
    private static final double ENDPOINT_JUNCTION_ZONE = 24.0;
    /** cos(35°): contacts aligned more closely than this count as roads running side by side. */
    private static final double MERGE_ANGLE_COS = 0.819;

    /**
     * Amplitude, wavelength and phase of two sine harmonics. With the ranges drawn in lineParams
     * (a1 from 80 to 140, a2 from 30 to 60), a line strays at most 200 blocks from its base.
     */
    private record LineParams(double a1, double l1, double p1, double a2, double l2, double p2) {}

    /**
     * String-keyed memos start with the dimension id. Only {@link #clearMemos}, when the server
     * stops, removes entries from the ConcurrentHashMap memos.
     */
    private static final Map<String, LineParams> LINES = new ConcurrentHashMap<>();
    /**
     * LRU-bounded. An evicted span is recomputed from the seed and terrain under the same id on
     * its next request, so eviction costs only time.
     */
    private static final Map<String, PlannedEdge> SPAN_EDGES = boundedCache(4096);
    /**
     * 262144 entries equals 512 × 512, one region's worth of columns.
     */
    private static final Map<String, int[]> WG_COLUMNS = boundedCache(262144);
    /**
     * Keyed by edge id alone. uuid() puts the dimension id into every name, so ids from different
     * dimensions do not collide.
     */
    private static final Map<UUID, RoadEdge> ROAD_EDGES = boundedCache(4096);
    private static final Map<String, List<BlockedCircle>> AVOID_CELLS = new ConcurrentHashMap<>();
    private static final Map<String, List<PlannedEdge>> RAW_HIGHWAYS = new ConcurrentHashMap<>();
    /**
     * Each stage stores Optional.empty() for a dropped edge rather than null, so computeIfAbsent
     * caches the drop and does not redo it.
     */
    private static final Map<String, Optional<PlannedEdge>> PHASE1_HIGHWAY = new ConcurrentHashMap<>();
    private static final Map<String, Optional<PlannedEdge>> FINAL_HIGHWAY = new ConcurrentHashMap<>();
    private static final Map<String, List<PlannedEdge>> RAW_ROADS = new ConcurrentHashMap<>();
    private static final Map<String, Optional<PlannedEdge>> PHASE1_ROAD = new ConcurrentHashMap<>();
    private static final Map<String, Optional<PlannedEdge>> FINAL_ROAD = new ConcurrentHashMap<>();
    private static final Map<String, List<PlannedEdge>> RAW_DIRT = new ConcurrentHashMap<>();
    private static final Map<String, Optional<PlannedEdge>> PHASE1_DIRT = new ConcurrentHashMap<>();
    private static final Map<String, Optional<PlannedEdge>> FINAL_DIRT = new ConcurrentHashMap<>();
    /**
     * Pruning results, keyed by dimension and edge id like the stage memos, so an edge listed by
     * several regions is pruned once.
     */
    private static final Map<String, Optional<PlannedEdge>> PRUNE1 = new ConcurrentHashMap<>();
    private static final Map<String, Optional<PlannedEdge>> PRUNE2 = new ConcurrentHashMap<>();
    /** The region's final network: {@link #regionPlan}'s memo. */
    private static final Map<String, List<PlannedEdge>> PLANS = new ConcurrentHashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private WorldgenRoadPlanner() {}

    /** Forgets every memo, since the next world may have another seed or terrain. */
    public static void clearMemos() {
        // PIECE_CACHE and TARGETS are declared further down, but this loop runs after class
        // initialisation, so both are set. The TIMER and DIAG counters are not in the list and
        // keep accumulating across worlds.
        for (Map<?, ?> memo : List.of(LINES, SPAN_EDGES, WG_COLUMNS, ROAD_EDGES, AVOID_CELLS,
                RAW_HIGHWAYS, PHASE1_HIGHWAY, FINAL_HIGHWAY, RAW_ROADS, PHASE1_ROAD, FINAL_ROAD,
                RAW_DIRT, PHASE1_DIRT, FINAL_DIRT, PRUNE1, PRUNE2, PLANS, PIECE_CACHE, TARGETS)) {
            memo.clear();
        }
    }

    /** Access-ordered map holding at most {@code max} entries. */
    private static <K, V> Map<K, V> boundedCache(int max) {
        // accessOrder = true keeps the LinkedHashMap in least-recently-used order. The
        // synchronizedMap wrapper serialises every call, and its computeIfAbsent holds the lock
        // while the value is computed.
        return Collections.<K, V>synchronizedMap(new LinkedHashMap<K, V>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs after each insert. With max 4096, the 4097th entry evicts the least
                // recently used one, so the map never holds more than max entries after a put.
                return size() > max;
            }
        });
    }

    /** Memoized bake: one {@link RoadEdge} per edge id. */
    public static RoadEdge bakedEdge(PlannedEdge edge) {
        // The first edge baked under an id stays cached. A later PlannedEdge with the same id
        // returns that earlier RoadEdge until it is evicted or clearMemos runs.
        return ROAD_EDGES.computeIfAbsent(edge.id(), k -> edge.toRoadEdge());
    }

    /**
     * Every planned edge whose footprint overlaps {@code chunk} (with an
     * 8-block margin), gathered from the surrounding 5x5 regions.
     */
    public static List<PlannedEdge> edgesTouching(ServerLevel level, ChunkPos chunk) {
        // With worldgen roads disabled, nothing is planned or memoized.
        if (!Config.WORLDGEN_ROADS.get()) {
            return List.of();
        }
        long t0 = System.nanoTime();
        // floorDiv rounds toward negative infinity, so block -1 falls in region -1, not region 0.
        int rx = Math.floorDiv(chunk.getMinBlockX(), REGION);
        int rz = Math.floorDiv(chunk.getMinBlockZ(), REGION);
        // getMaxBlockX is the chunk's last block. +9 reaches its far face plus the same 8-block
        // margin as the min side. The box covers the full build height, so only horizontal overlap
        // decides.
        AABB box = new AABB(chunk.getMinBlockX() - 8, level.getMinBuildHeight(), chunk.getMinBlockZ() - 8,
                chunk.getMaxBlockX() + 9, level.getMaxBuildHeight(), chunk.getMaxBlockZ() + 9);
        Map<UUID, PlannedEdge> out = new LinkedHashMap<>();
        // Regions -2..2 around the chunk's region are searched, because an edge is listed under
        // one region but can extend well beyond it: spans reach 256 blocks past their region, and
        // branches can reach up to 800 blocks to their attach point.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (PlannedEdge e : regionPlan(level, rx + dx, rz + dz)) {
                    if (e.bounds().intersects(box)) {
                        // A highway span is listed by every region whose middle lies within 656 of
                        // its line, so the same id can appear several times; putIfAbsent keeps the
                        // first.
                        out.putIfAbsent(e.id(), e);
                    }
                }
            }
        }
        timer("edgesTouching", t0);
        // Immutable, in order of first discovery.
        return List.copyOf(out.values());
    }

    /** One-line roll-up for the debug key: raw and final counts plus the drop-reason table. */
    public static String debugSummary(ServerLevel level, int blockX, int blockZ) {
        int rx = Math.floorDiv(blockX, REGION);
        int rz = Math.floorDiv(blockZ, REGION);
        // Calling this builds the region's targets, raw edges and final plan if they are not
        // memoized yet.
        List<Target> targets = findTargets(level, rx, rz);
        long human = targets.stream().filter(Target::human).count();
        List<PlannedEdge> rawHw = rawHighways(level, rx, rz);
        List<PlannedEdge> rawRd = rawRoads(level, rx, rz);
        List<PlannedEdge> rawDt = rawDirt(level, rx, rz);
        List<PlannedEdge> plan = regionPlan(level, rx, rz);
        long hw = plan.stream().filter(e -> e.tier() == RoadTier.HIGHWAY).count();
        long rd = plan.stream().filter(e -> e.tier() == RoadTier.ROAD).count();
        long dt = plan.stream().filter(e -> e.tier() == RoadTier.DIRT).count();
        StringBuilder reasons = new StringBuilder();
        // DIAG counts are global across every region and dimension since startup, not this region
        // alone.
        DIAG.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> reasons.append(' ').append(e.getKey()).append('=').append(e.getValue().get()));
        return String.format("Region %d,%d | highway spans: %d raw -> %d final | targets: %d (%d human) | roads: %d raw -> %d final | dirt: %d raw -> %d final |%s",
                rx, rz, rawHw.size(), hw, targets.size(), human, rawRd.size(), rd, rawDt.size(), dt,
                reasons.isEmpty() ? " no drops recorded" : reasons);
    }

    /** The region's final network: each raw edge after both pruning rounds. Memoized. */
    private static List<PlannedEdge> regionPlan(ServerLevel level, int rx, int rz) {
        // Highways first, then roads, then dirt. prune2 is memoized per edge, so a span shared by
        // neighbouring regions appears in each region's plan as the same result.
        return PLANS.computeIfAbsent(key(level, rx, rz, "plan"), k -> {
            List<PlannedEdge> plan = new ArrayList<>();
            for (PlannedEdge e : rawHighways(level, rx, rz)) {
                prune2(level, e, RoadTier.HIGHWAY).ifPresent(plan::add);
            }
            for (PlannedEdge e : rawRoads(level, rx, rz)) {
                prune2(level, e, RoadTier.ROAD).ifPresent(plan::add);
            }
            for (PlannedEdge e : rawDirt(level, rx, rz)) {
                prune2(level, e, RoadTier.DIRT).ifPresent(plan::add);
            }
            return List.copyOf(plan);
        });
    }

    /** The edge after its tier's crossing resolution. */
    private static Optional<PlannedEdge> finalOf(ServerLevel level, PlannedEdge raw, RoadTier tier) {
        // Exhaustive over the enum, so no default branch is needed.
        return switch (tier) {
            case HIGHWAY -> finalHighway(level, raw);
            case ROAD -> finalRoad(level, raw);
            case DIRT -> finalDirt(level, raw);
        };
    }

    /** Round 1: {@link #finalOf}, dropped when its endpoints don't end on the
     *  neighbouring resolved edges. */
    private static Optional<PlannedEdge> prune1(ServerLevel level, PlannedEdge raw, RoadTier tier) {
        // Keyed by dimension and edge id rather than region, so the result is shared wherever the
        // edge is listed.
        return PRUNE1.computeIfAbsent(level.dimension().location() + "|" + raw.id(), k -> {
            Optional<PlannedEdge> fin = finalOf(level, raw, tier);
            if (fin.isEmpty()) {
                return Optional.empty();
            }
            // In round 1, the anchors are the other edges' crossing-resolved forms, including ones
            // that will themselves be pruned.
            List<PlannedEdge> survivors = survivorsAround(level, fin.get(), false);
            if (!endpointsTerminate(level, raw, fin.get(), survivors)) {
                diag("prune1." + tier + ".dangling");
                return Optional.empty();
            }
            return fin;
        });
    }

    /** Round 2: {@link #prune1} survivors checked again against the other round-1 survivors. */
    private static Optional<PlannedEdge> prune2(ServerLevel level, PlannedEdge raw, RoadTier tier) {
        return PRUNE2.computeIfAbsent(level.dimension().location() + "|" + raw.id(), k -> {
            // Round 2 builds on the round-1 result, so an edge already dropped in round 1 stays
            // dropped.
            Optional<PlannedEdge> base = prune1(level, raw, tier);
            if (base.isEmpty()) {
                return Optional.empty();
            }
            // Now only round-1 survivors count as anchors. For example, a dirt path attached to a
            // road pruned in round 1 fails here. Only two rounds run, so an edge whose anchor
            // falls only in round 2 is still kept.
            List<PlannedEdge> survivors = survivorsAround(level, base.get(), true);
            if (!endpointsTerminate(level, raw, base.get(), survivors)) {
                diag("prune2." + tier + ".dangling");
                return Optional.empty();
            }
            return base;
        });
    }

    /** Other edges near {@code self}: resolved edges, or round-1 survivors in the second round. */
    private static List<PlannedEdge> survivorsAround(ServerLevel level, PlannedEdge self, boolean secondRound) {
        // Scans every region overlapping the edge's bounds grown by 64, across all three tiers.
        List<PlannedEdge> out = new ArrayList<>();
        forRegionsAround(self, r -> {
            for (PlannedEdge o : rawHighways(level, r[0], r[1])) {
                collectSurvivor(level, o, RoadTier.HIGHWAY, secondRound, self, out);
            }
            for (PlannedEdge o : rawRoads(level, r[0], r[1])) {
                collectSurvivor(level, o, RoadTier.ROAD, secondRound, self, out);
            }
            for (PlannedEdge o : rawDirt(level, r[0], r[1])) {
                collectSurvivor(level, o, RoadTier.DIRT, secondRound, self, out);
            }
        });
        return out;
    }

    private static void collectSurvivor(ServerLevel level, PlannedEdge raw, RoadTier tier,
            boolean secondRound, PlannedEdge self, List<PlannedEdge> out) {
        // An edge must not count as its own anchor.
        if (raw.id().equals(self.id())) {
            return;
        }
        (secondRound ? prune1(level, raw, tier) : finalOf(level, raw, tier)).ifPresent(f -> {
            // The 16-block inflation admits neighbours whose padded boxes almost touch.
            if (f.bounds().inflate(16.0).intersects(self.bounds())) {
                out.add(f);
            }
        });
    }

    /** Highways always pass; other edges need their start on a survivor, and
     *  their end either unchanged from the raw edge or on a survivor. */
    private static boolean endpointsTerminate(ServerLevel level, PlannedEdge raw,
            PlannedEdge fin, List<PlannedEdge> survivors) {
        // Highways are the backbone and are never pruned for dangling ends.
        if (fin.tier() == RoadTier.HIGHWAY) {
            return true;
        }
        Vec3 start = fin.points().getFirst();
        Vec3 end = fin.points().getLast();
        // Branches start at their attach point on a highway or road, so the start must lie on some
        // surviving edge.
        boolean startOk = touchesAny(survivors, fin, start);
        // If the end stays within 12 blocks (144 = 12²) of the raw end, it is still the doorstep.
        // If a merge moved it, it now lies on the joined road and must touch a survivor.
        double dx = end.x - raw.points().getLast().x;
        double dz = end.z - raw.points().getLast().z;
        boolean endOk = dx * dx + dz * dz < 144.0 || touchesAny(survivors, fin, end);
        return startOk && endOk;
    }

    private static boolean touchesAny(List<PlannedEdge> survivors, PlannedEdge self, Vec3 p) {
        for (PlannedEdge o : survivors) {
            // The edge counts as touching when it is within the two half-widths plus 2. For widths
            // 6 and 10 that is 3 + 5 + 2 = 10, so reachSq is 100.
            double reach = self.tier().width() / 2.0 + o.tier().width() / 2.0 + 2.0;
            double reachSq = reach * reach;
            // Each survivor is resampled every 8 blocks, so a point can be up to 4 blocks from the
            // nearest sample even when it lies on the spline.
            for (SplineSample s : new CatmullRomSpline(o.points()).resample(8.0)) {
                double dx = s.pos().x - p.x;
                double dz = s.pos().z - p.z;
                if (dx * dx + dz * dz < reachSq) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The region's spans of the highway lines passing near it, ocean-majority spans left out. */
    private static List<PlannedEdge> rawHighways(ServerLevel level, int rx, int rz) {
        return RAW_HIGHWAYS.computeIfAbsent(key(level, rx, rz, "hw"),
                k -> computeRawHighways(level, rx, rz));
    }

    private static List<PlannedEdge> computeRawHighways(ServerLevel level, int rx, int rz) {
        List<PlannedEdge> out = new ArrayList<>(2);
        double zMid = rz * REGION + REGION / 2.0;
        for (int kz = Math.floorDiv(rz * REGION - REGION, LINE_SPACING);
                kz <= Math.floorDiv(rz * REGION + REGION + REGION, LINE_SPACING); kz++) {
            double base = kz * (double) LINE_SPACING + LINE_SPACING / 2.0;
            if (Math.abs(base - zMid) <= 656.0) {
                // A horizontal line is split into spans along x, so its span index here is rx.
                PlannedEdge sp = lineSpan(level, true, kz, rx);
                // Reference comparison with the sentinel. SPAN_EDGES memoizes that same instance,
                // so a dropped span is recognised without redoing the ocean test.
                if (sp != DROPPED_SPAN) {
                    out.add(sp);
                }
            }
        }
        double xMid = rx * REGION + REGION / 2.0;
        for (int kx = Math.floorDiv(rx * REGION - REGION, LINE_SPACING);
                kx <= Math.floorDiv(rx * REGION + REGION + REGION, LINE_SPACING); kx++) {
            double base = kx * (double) LINE_SPACING + LINE_SPACING / 2.0;
            if (Math.abs(base - xMid) <= 656.0) {
                // Vertical lines run along z, so their span index is rz.
                PlannedEdge sp = lineSpan(level, false, kx, rz);
                if (sp != DROPPED_SPAN) {
                    out.add(sp);
                }
            }
        }
        return List.copyOf(out);
    }

    /** Marker for an ocean-majority span, which gets no highway. */
    private static final PlannedEdge DROPPED_SPAN =
            new PlannedEdge(new UUID(0, 0), RoadTier.HIGHWAY, List.of());

    private static PlannedEdge lineSpan(ServerLevel level, boolean horizontal, int lineIndex, int span) {
        // The key holds the dimension, the orientation, the line index and the span index, so each
        // span of each line is computed once.
        return SPAN_EDGES.computeIfAbsent(level.dimension().location() + "|"
                + (horizontal ? "hs" : "vs") + lineIndex + ":" + span,
                k -> computeLineSpan(level, horizontal, lineIndex, span));
    }

    private static PlannedEdge computeLineSpan(ServerLevel level, boolean horizontal, int lineIndex, int span) {
        long t0 = System.nanoTime();
        try {
            LineParams params = lineParams(level, horizontal, lineIndex);
            double base = lineIndex * (double) LINE_SPACING + LINE_SPACING / 2.0;
            // With ocean highways disabled, 5 ground-level samples are taken at along offsets 0,
            // 128, ..., 512, covering both region ends. The span is dropped when ocean * 2 >
            // total, which with 5 samples means 3 or more are ocean biomes.
            if (!Config.OCEAN_HIGHWAYS.get()) {
                int ocean = 0;
                int total = 0;
                for (int i = 0; i <= 4; i++) {
                    double along = span * (double) REGION + i * LINE_POINT_SPACING;
                    double c = base + meander(params, along);
                    int sx = Mth.floor(horizontal ? along : c);
                    int sz = Mth.floor(horizontal ? c : along);
                    // The biome is read one block above ground, from the generator's noise rather
                    // than a loaded chunk.
                    if (biomeAt(level, sx, groundY(level, sx, sz) + 1, sz).is(BiomeTags.IS_OCEAN)) {
                        ocean++;
                    }
                    total++;
                }
                if (ocean * 2 > total) {
                    return DROPPED_SPAN;
                }
            }
            // 2 × 2 + 5 = 9, exactly the number of points the loop adds.
            List<Vec3> pts = new ArrayList<>(2 * SPAN_FLANK + 5);
            for (int i = -SPAN_FLANK; i <= SPAN_POINTS + SPAN_FLANK; i++) {
                double along = span * (double) REGION + i * LINE_POINT_SPACING;
                pts.add(linePoint(level, horizontal, params, base, along));
            }
            // The id depends only on dimension, orientation, line and span, so all regions that
            // list this span agree on it.
            return new PlannedEdge(uuid(level, (horizontal ? "hline:" : "vline:") + lineIndex + ":" + span),
                    RoadTier.HIGHWAY, List.copyOf(pts));
        } finally {
            timer("computeLineSpan", t0);
        }
    }

    /** One control point on a line: meander, pushed out of structure
     *  clearance circles, at a weighted average of ground heights along the
     *  line, and kept above water. */
    private static Vec3 linePoint(ServerLevel level, boolean horizontal, LineParams p,
            double base, double along) {
        // Before pushing, the point is the line's base offset plus the meander at this position
        // along it.
        double across = base + meander(p, along);
        double x = horizontal ? along : across;
        double z = horizontal ? across : along;
        // Up to three passes. A push out of one circle can land in another, and the next pass
        // responds to that. The loop stops early when no circle contains the point, and after
        // three passes the point is kept wherever it ended.
        for (int pass = 0; pass < 3; pass++) {
            double pushX = 0.0;
            double pushZ = 0.0;
            for (BlockedCircle c : avoidCircles(level, x, z)) {
                double dx = x - c.x();
                double dz = z - c.z();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Clearance radius plus 24. For a village, 112 + 24 = 136.
                double radius = Math.sqrt(c.radiusSq()) + 24.0;
                if (dist >= radius) {
                    continue;
                }
                // At the centre the outward direction is undefined, so the point is pushed a full
                // radius across the line. The side comes from the parity of the circle centre's
                // coordinate along the line, which gives the same side on every evaluation.
                if (dist < 1.0) {
                    if (horizontal) {
                        pushZ += radius * ((((int) c.x()) & 1) == 0 ? 1.0 : -1.0);
                    } else {
                        pushX += radius * ((((int) c.z()) & 1) == 0 ? 1.0 : -1.0);
                    }
                } else {
                    // Pushes outward along the radius by the overlap. For example, radius 136 at
                    // distance 100 gives a push of 36. Pushes from overlapping circles add
                    // together.
                    pushX += dx / dist * (radius - dist);
                    pushZ += dz / dist * (radius - dist);
                }
            }
            if (pushX == 0.0 && pushZ == 0.0) {
                break;
            }
            x += pushX;
            z += pushZ;
        }
        // Heights are sampled on the unpushed meander line, not at the pushed point. Taking the
        // max of ground and surface puts water at its surface level.
        double weighted = 0.0;
        double weights = 0.0;
        for (int j = -LINE_KERNEL; j <= LINE_KERNEL; j++) {
            double a = along + j * LINE_KERNEL_STEP;
            double c = base + meander(p, a);
            int sx = Mth.floor(horizontal ? a : c);
            int sz = Mth.floor(horizontal ? c : a);
            double w = (LINE_KERNEL + 1) - Math.abs(j);
            weighted += w * Math.max(groundY(level, sx, sz), surfaceY(level, sx, sz));
            weights += w;
        }
        // The weighted average sits one block above ground. Example: all samples at 63 gives y =
        // 64.
        double y = weighted / weights + 1.0;
        int px = Mth.floor(x);
        int pz = Mth.floor(z);
        int g = groundY(level, px, pz);
        int s = surfaceY(level, px, pz);
        // If the pushed point itself is over water, the road is kept at least 4 blocks above the
        // surface.
        if (s > g) {
            y = Math.max(y, s + 4.0);
        }
        return new Vec3(x, y, z);
    }

    private static double meander(LineParams p, double along) {
        // Each harmonic completes one full period every l blocks along the line.
        return p.a1() * Math.sin((along * 2.0 * Math.PI) / p.l1() + p.p1())
                + p.a2() * Math.sin((along * 2.0 * Math.PI) / p.l2() + p.p2());
    }

    /** Two-harmonic meander parameters, seeded once per line. */
    private static LineParams lineParams(ServerLevel level, boolean horizontal, int lineIndex) {
        // One parameter set per dimension, orientation and line index, shared by all spans of that
        // line.
        return LINES.computeIfAbsent(level.dimension().location() + "|" + (horizontal ? "h" : "v") + lineIndex, k -> {
            // The line index stands in the rx slot and 7 or 13 in the rz slot, so horizontal and
            // vertical lines with the same index draw different parameters.
            RandomSource rand = RandomSource.create(regionSeed(level.getSeed(), lineIndex,
                    horizontal ? 7 : 13, 0x4C494E45));
            // Arguments evaluate left to right, so the draw order fixes which random value goes to
            // which parameter.
            return new LineParams(
                    80.0 + rand.nextDouble() * 60.0,
                    1200.0 + rand.nextDouble() * 600.0,
                    rand.nextDouble() * Math.PI * 2.0,
                    30.0 + rand.nextDouble() * 30.0,
                    400.0 + rand.nextDouble() * 300.0,
                    rand.nextDouble() * Math.PI * 2.0);
        });
    }

    /** Structure clearance circles around the region-sized cell containing
     *  (x, z), memoized per cell. */
    private static List<BlockedCircle> avoidCircles(ServerLevel level, double x, double z) {
        // Cells are region-sized, so all points inside one 512-block square share a single circle
        // list.
        int cellX = Math.floorDiv(Mth.floor(x), REGION);
        int cellZ = Math.floorDiv(Mth.floor(z), REGION);
        return AVOID_CELLS.computeIfAbsent(
                level.dimension().location() + "|circ|" + cellX + "|" + cellZ, k -> {
            // Circles are gathered once per cell, from corner to corner. The scan covers 288
            // blocks past the cell's edges, beyond a village's 136-block push from a point on them.
            Vec3 from = new Vec3(cellX * REGION, 0.0, cellZ * REGION);
            Vec3 to = new Vec3((cellX + 1) * REGION, 0.0, (cellZ + 1) * REGION);
            // A null exempt gives every structure its full clearance circle.
            return blockedCircles(level, from, to, null, 0.0);
        });
    }

    /** First pass: crossings against the raw neighbouring highways. */
    private static Optional<PlannedEdge> phase1Highway(ServerLevel level, PlannedEdge edge) {
        // Phase 1 uses raw highway neighbours as both the decision geometry and the existing
        // geometry.
        return PHASE1_HIGHWAY.computeIfAbsent(level.dimension().location() + "|" + edge.id(), k -> {
            List<Peer> peers = new ArrayList<>();
            forRegionsAround(edge, r -> {
                for (PlannedEdge o : rawHighways(level, r[0], r[1])) {
                    if (!o.id().equals(edge.id()) && o.bounds().intersects(edge.bounds())) {
                        peers.add(new Peer(o, o));
                    }
                }
            });
            // Highway peers are all the same tier, so merges are ruled out and only lifts between
            // them apply.
            return resolveCrossings(edge, peers);
        });
    }

    /**
     * Decisions are still made on the peers' raw geometry, while anchors and heights come from
     * their phase-1 result. A peer dropped in phase 1 is skipped. Both edges of a pair therefore
     * decide from the same raw inputs.
     */
    private static Optional<PlannedEdge> finalHighway(ServerLevel level, PlannedEdge edge) {
        return FINAL_HIGHWAY.computeIfAbsent(level.dimension().location() + "|" + edge.id(), k -> {
            List<Peer> peers = new ArrayList<>();
            forRegionsAround(edge, r -> {
                for (PlannedEdge o : rawHighways(level, r[0], r[1])) {
                    if (!o.id().equals(edge.id()) && o.bounds().intersects(edge.bounds())) {
                        phase1Highway(level, o).ifPresent(f -> peers.add(new Peer(o, f)));
                    }
                }
            });
            return resolveCrossings(edge, peers);
        });
    }

    /** Roads branch off the nearby highways to the region's human structures. */
    private static List<PlannedEdge> rawRoads(ServerLevel level, int rx, int rz) {
        // No resolved highway in the 3x3 neighbourhood means no roads for this region.
        return RAW_ROADS.computeIfAbsent(key(level, rx, rz, "rd"), k -> {
            List<PlannedEdge> backbone = finalHighwaysAround(level, rx, rz);
            if (backbone.isEmpty()) {
                return List.of();
            }
            // Seeded per region, so route bows and jitter repeat on every recompute.
            RandomSource rand = RandomSource.create(regionSeed(level.getSeed(), rx, rz, 0x524F4144));
            List<PlannedEdge> out = new ArrayList<>();
            int i = 0;
            for (Target t : findTargets(level, rx, rz)) {
                if (!t.human()) {
                    continue;
                }
                PlannedEdge road = branchRoad(level, rand, backbone, t, RoadTier.ROAD,
                        uuid(level, "road:" + rx + ":" + rz + ":" + i++));
                if (road != null) {
                    out.add(road);
                }
            }
            return List.copyOf(out);
        });
    }

    /**
     * Final highways act as both decision and geometry; raw roads of the same tier are paired with
     * themselves.
     */
    private static Optional<PlannedEdge> phase1Road(ServerLevel level, PlannedEdge edge) {
        return PHASE1_ROAD.computeIfAbsent(level.dimension().location() + "|" + edge.id(), k -> {
            List<Peer> peers = new ArrayList<>();
            forRegionsAround(edge, r -> {
                for (PlannedEdge o : rawHighways(level, r[0], r[1])) {
                    finalHighway(level, o).ifPresent(f -> {
                        if (f.bounds().intersects(edge.bounds())) {
                            peers.add(new Peer(f, f));
                        }
                    });
                }
                for (PlannedEdge o : rawRoads(level, r[0], r[1])) {
                    if (!o.id().equals(edge.id()) && o.bounds().intersects(edge.bounds())) {
                        peers.add(new Peer(o, o));
                    }
                }
            });
            return resolveCrossings(edge, peers);
        });
    }

    /**
     * Same-tier roads decide on raw geometry but anchor on their phase-1 result, mirroring
     * finalHighway.
     */
    private static Optional<PlannedEdge> finalRoad(ServerLevel level, PlannedEdge edge) {
        return FINAL_ROAD.computeIfAbsent(level.dimension().location() + "|" + edge.id(), k -> {
            List<Peer> peers = new ArrayList<>();
            forRegionsAround(edge, r -> {
                for (PlannedEdge o : rawHighways(level, r[0], r[1])) {
                    finalHighway(level, o).ifPresent(f -> {
                        if (f.bounds().intersects(edge.bounds())) {
                            peers.add(new Peer(f, f));
                        }
                    });
                }
                for (PlannedEdge o : rawRoads(level, r[0], r[1])) {
                    if (!o.id().equals(edge.id()) && o.bounds().intersects(edge.bounds())) {
                        phase1Road(level, o).ifPresent(f -> peers.add(new Peer(o, f)));
                    }
                }
            });
            return resolveCrossings(edge, peers);
        });
    }

    /** Dirt paths branch off nearby highways and the region's roads to the
     *  region's other structures. */
    private static List<PlannedEdge> rawDirt(ServerLevel level, int rx, int rz) {
        return RAW_DIRT.computeIfAbsent(key(level, rx, rz, "dt"), k -> {
            // finalHighwaysAround returns a fresh list, so appending roads to it leaves no memo
            // changed. Roads come from this region only; highways come from the 3x3 neighbourhood.
            List<PlannedEdge> attachables = finalHighwaysAround(level, rx, rz);
            for (PlannedEdge o : rawRoads(level, rx, rz)) {
                finalRoad(level, o).ifPresent(attachables::add);
            }
            if (attachables.isEmpty()) {
                return List.of();
            }
            // A different salt from rawRoads gives dirt its own random stream.
            RandomSource rand = RandomSource.create(regionSeed(level.getSeed(), rx, rz, 0x44495254));
            List<PlannedEdge> out = new ArrayList<>();
            int i = 0;
            for (Target t : findTargets(level, rx, rz)) {
                if (t.human()) {
                    continue;
                }
                PlannedEdge dirt = branchRoad(level, rand, attachables, t, RoadTier.DIRT,
                        uuid(level, "dirt:" + rx + ":" + rz + ":" + i++));
                if (dirt != null) {
                    out.add(dirt);
                }
            }
            return List.copyOf(out);
        });
    }

    /**
     * Highways and roads enter in their final form; dirt neighbours enter raw.
     */
    private static Optional<PlannedEdge> phase1Dirt(ServerLevel level, PlannedEdge edge) {
        return PHASE1_DIRT.computeIfAbsent(level.dimension().location() + "|" + edge.id(), k -> {
            List<Peer> peers = new ArrayList<>();
            forRegionsAround(edge, r -> {
                for (PlannedEdge o : rawHighways(level, r[0], r[1])) {
                    finalHighway(level, o).ifPresent(f -> {
                        if (f.bounds().intersects(edge.bounds())) {
                            peers.add(new Peer(f, f));
                        }
                    });
                }
                for (PlannedEdge o : rawRoads(level, r[0], r[1])) {
                    finalRoad(level, o).ifPresent(f -> {
                        if (f.bounds().intersects(edge.bounds())) {
                            peers.add(new Peer(f, f));
                        }
                    });
                }
                for (PlannedEdge o : rawDirt(level, r[0], r[1])) {
                    if (!o.id().equals(edge.id()) && o.bounds().intersects(edge.bounds())) {
                        peers.add(new Peer(o, o));
                    }
                }
            });
            return resolveCrossings(edge, peers);
        });
    }

    /**
     * The same-tier dirt neighbours are taken in their phase-1 form, mirroring finalRoad.
     */
    private static Optional<PlannedEdge> finalDirt(ServerLevel level, PlannedEdge edge) {
        return FINAL_DIRT.computeIfAbsent(level.dimension().location() + "|" + edge.id(), k -> {
            List<Peer> peers = new ArrayList<>();
            forRegionsAround(edge, r -> {
                for (PlannedEdge o : rawHighways(level, r[0], r[1])) {
                    finalHighway(level, o).ifPresent(f -> {
                        if (f.bounds().intersects(edge.bounds())) {
                            peers.add(new Peer(f, f));
                        }
                    });
                }
                for (PlannedEdge o : rawRoads(level, r[0], r[1])) {
                    finalRoad(level, o).ifPresent(f -> {
                        if (f.bounds().intersects(edge.bounds())) {
                            peers.add(new Peer(f, f));
                        }
                    });
                }
                for (PlannedEdge o : rawDirt(level, r[0], r[1])) {
                    if (!o.id().equals(edge.id()) && o.bounds().intersects(edge.bounds())) {
                        phase1Dirt(level, o).ifPresent(f -> peers.add(new Peer(o, f)));
                    }
                }
            });
            return resolveCrossings(edge, peers);
        });
    }

    /** Resolved highways of the 3x3 regions around (rx, rz). */
    private static List<PlannedEdge> finalHighwaysAround(ServerLevel level, int rx, int rz) {
        // A span listed by several regions appears more than once here. nearestOnEdges copes with
        // the duplicates, and finalHighway is memoized.
        List<PlannedEdge> out = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (PlannedEdge o : rawHighways(level, rx + dx, rz + dz)) {
                    finalHighway(level, o).ifPresent(out::add);
                }
            }
        }
        return out;
    }

    /** Every region overlapping the edge's bounds grown by 64 blocks. */
    private static void forRegionsAround(PlannedEdge edge, Consumer<int[]> consumer) {
        // The regions overlapping the bounds grown by 64, found with floorDiv so negative
        // coordinates round down.
        AABB box = edge.bounds().inflate(64.0);
        int minRx = Math.floorDiv(Mth.floor(box.minX), REGION);
        int maxRx = Math.floorDiv(Mth.floor(box.maxX), REGION);
        int minRz = Math.floorDiv(Mth.floor(box.minZ), REGION);
        int maxRz = Math.floorDiv(Mth.floor(box.maxZ), REGION);
        for (int rx = minRx; rx <= maxRx; rx++) {
            for (int rz = minRz; rz <= maxRz; rz++) {
                // A new array for each region; consumers read only indices 0 and 1.
                consumer.accept(new int[] {rx, rz});
            }
        }
    }

    /**
     * Applies the crossing decisions against {@code peers} to {@code edge}:
     * cut and merge onto another road, lift grade crossings, and follow the
     * heights of higher-ranked roads running alongside. Empty when the edge
     * would merge away too close to its start.
     */
    private static Optional<PlannedEdge> resolveCrossings(PlannedEdge edge, List<Peer> peers) {
        // With no neighbours, the same instance is returned unchanged.
        if (peers.isEmpty()) {
            return Optional.of(edge);
        }
        // Samples every 4 blocks; sampleAt relies on this spacing when it turns a distance into an
        // index.
        List<SplineSample> mine = new CatmullRomSpline(edge.points()).resample(4.0);
        List<CrossAdjust> adjusts = new ArrayList<>();
        for (Peer peer : peers) {
            collectCrossings(edge, mine, peer, adjusts);
        }
        // Earliest merge wins.
        CrossAdjust merge = null;
        // The merge with the smallest distance along this edge wins, since the edge ends there.
        for (CrossAdjust a : adjusts) {
            if (a.mergeHere() && (merge == null || a.myDistance() < merge.myDistance())) {
                merge = a;
            }
        }
        // A merge this close to the start leaves nothing worth keeping.
        if (merge != null && merge.myDistance() < 32.0) {
            diag("resolve." + edge.tier() + ".mergedAway");
            return Optional.empty();
        }
        // The edge is rebuilt from 12-block samples and truncated at the cut distance when there
        // is a merge.
        List<SplineSample> dense = new CatmullRomSpline(edge.points()).resample(12.0);
        List<Vec3> pts = new ArrayList<>(dense.size());
        for (SplineSample s : dense) {
            if (merge != null && s.distance() > merge.myDistance()) {
                break;
            }
            pts.add(s.pos());
        }
        // The exact first point is restored, so the edge still starts on its attach point.
        pts.set(0, edge.points().getFirst());
        if (merge != null) {
            // the edge ends on the taper leg joining the other road
            pts.addAll(merge.taperTail());
        } else {
            // The exact raw end is restored. endpointsTerminate later compares it to the raw end
            // within 12 blocks.
            pts.set(pts.size() - 1, edge.points().getLast());
        }
        // Each interior point within 18 blocks horizontally of a crossing takes that crossing's
        // height. Endpoints never move, and where crossings overlap, the later one in the list
        // wins.
        for (CrossAdjust adj : adjusts) {
            if (adj.mergeHere()) {
                continue;
            }
            for (int i = 1; i < pts.size() - 1; i++) {
                Vec3 p = pts.get(i);
                if (Math.hypot(p.x - adj.x(), p.z - adj.z()) <= 18.0) {
                    pts.set(i, new Vec3(p.x, adj.targetY(), p.z));
                }
            }
        }
        boolean adopted = adoptMasterHeights(edge, mine, pts, peers);
        // If nothing changed, the original sparse control points are kept instead of the 12-block
        // resample.
        if (merge == null && adjusts.isEmpty() && !adopted) {
            return Optional.of(edge);
        }
        if (pts.size() < 2) {
            return Optional.empty();
        }
        boolean hasLift = adjusts.stream().anyMatch(a -> !a.mergeHere());
        // When any crossing was lifted, the allowed grade is raised to at least 0.60 so that the
        // ramps around the lift survive relaxation.
        GradeLimiter.relax(pts, hasLift ? Math.max(Config.MAX_GRADE.get(), 0.60) : Config.MAX_GRADE.get(), 2);
        return Optional.of(new PlannedEdge(edge.id(), edge.tier(), List.copyOf(pts)));
    }

    /** Turns the close approaches between {@code edge} and one peer into a
     *  merge or grade-crossing height adjustments. */
    private static void collectCrossings(PlannedEdge edge, List<SplineSample> mine,
            Peer peer, List<CrossAdjust> out) {
        PlannedEdge other = peer.decision();
        // A smaller ordinal ranks higher.
        int myRank = edge.tier().ordinal();
        int otherRank = other.tier().ordinal();
        if (myRank < otherRank) {
            return; // the lower-ranked neighbour adjusts to this edge
        }
        // defer is set when this edge ranks lower. Equal tiers fall to iMergeAway for merges and
        // to the height comparison for lifts.
        boolean defer = myRank > otherRank;
        List<SplineSample> theirs = new CatmullRomSpline(other.points()).resample(4.0);
        // A reference comparison reuses the resample when decision and existing geometry are the
        // same object.
        List<SplineSample> exists = peer.exists() == other
                ? theirs : new CatmullRomSpline(peer.exists().points()).resample(4.0);
        double myEnd = mine.getLast().distance();
        double theirEnd = theirs.getLast().distance();
        double pavementReach = edge.tier().width() / 2.0 + other.tier().width() / 2.0 + 1.0;
        boolean blendPair = isBlendPair(mine, theirs, pavementReach);
        // Contact distance is the half-widths plus 1. For widths 6 and 4 that is 3 + 2 + 1 = 6,
        // giving a merge scan reach of 10 (highway pairs use 24 instead).
        double contactReach = edge.tier().width() / 2.0 + other.tier().width() / 2.0 + 1.0;
        double mergeReach = (edge.tier() == RoadTier.HIGHWAY && other.tier() == RoadTier.HIGHWAY)
                ? 24.0 : contactReach + 4.0;
        double contactSq = contactReach * contactReach;
        double scanSq = mergeReach * mergeReach;
        // non-highway ends are junctions already, so their end zones are skipped
        double myZone = edge.tier() == RoadTier.HIGHWAY ? 0.0 : ENDPOINT_JUNCTION_ZONE;
        double theirZone = other.tier() == RoadTier.HIGHWAY ? 0.0 : ENDPOINT_JUNCTION_ZONE;
        List<Contact> contacts = new ArrayList<>();
        // Contacts are spaced at least 24 blocks apart along this edge, so one crossing yields
        // about one contact. The initial -1e9 lets the first sample through.
        double lastAlong = -1e9;
        for (SplineSample m : mine) {
            if (m.distance() < myZone || m.distance() > myEnd - myZone
                    || m.distance() - lastAlong < 24.0) {
                continue;
            }
            SplineSample best = null;
            // The nearest sample of the other spline within the merge reach; none within reach
            // means no contact.
            double bestSq = scanSq;
            for (SplineSample t : theirs) {
                if (t.distance() < theirZone || t.distance() > theirEnd - theirZone) {
                    continue;
                }
                double dx = m.pos().x - t.pos().x;
                double dz = m.pos().z - t.pos().z;
                double d = dx * dx + dz * dz;
                if (d < bestSq) {
                    bestSq = d;
                    best = t;
                }
            }
            if (best == null) {
                continue;
            }
            contacts.add(new Contact(m, best, bestSq));
            lastAlong = m.distance();
        }
        if (contacts.isEmpty()) {
            return;
        }
        // Roads running side by side at a similar height are braided and merge.
        boolean braided = false;
        // One contact within 6 blocks of height and closer than 35° in direction is enough.
        for (Contact c : contacts) {
            if (Math.abs(c.mine().pos().y - c.theirs().pos().y) <= 6.0
                    && horizontalAlignment(c.mine().forward(), c.theirs().forward()) > MERGE_ANGLE_COS) {
                braided = true;
                break;
            }
        }
        // Two highways never merge into each other.
        if (edge.tier() == RoadTier.HIGHWAY && other.tier() == RoadTier.HIGHWAY) {
            braided = false;
        }
        Contact first = contacts.getFirst();
        double contactReachValidate = contactReach + 6.0;
        // This edge merges if it ranks lower, or if the tiers are equal and it has the shorter
        // remaining tail past its first contact.
        if (braided && (defer || iMergeAway(edge, other,
                myEnd - first.mine().distance(), theirEnd - first.theirs().distance()))) {
            // The anchor must exist on the other road's actual geometry near the contact. If that
            // road was cut or dropped there, no merge happens and the contacts fall through to
            // grade crossings.
            SplineSample anchor = nearestSample(exists, first.theirs().pos(), contactReachValidate);
            if (anchor != null) {
                double taperLen = switch (edge.tier()) {
                    case HIGHWAY -> 64.0;
                    case ROAD -> 40.0;
                    case DIRT -> 28.0;
                };
                double existsEnd = exists.getLast().distance();
                // The cut comes taperLen before the first contact, but never before 4 blocks.
                // Example: a ROAD with contact at 100 is cut at 60.
                double cutAt = Math.max(first.mine().distance() - taperLen, 4.0);
                // The join lies ahead along the other road when both run the
                // same way, behind it otherwise.
                SplineSample exit = sampleAt(mine, cutAt);
                // The sign of the horizontal dot product tells whether the two roads head the same
                // way.
                boolean sameDir = exit.forward().x * anchor.forward().x
                        + exit.forward().z * anchor.forward().z >= 0.0;
                // Join point 0.75 taper from the anchor, clamped 8 blocks inside the other road's
                // ends. Example: anchor at 200, ROAD taper 40, same direction → 230.
                double jDist = Mth.clamp(anchor.distance()
                        + (sameDir ? 0.75 : -0.75) * taperLen, 8.0, existsEnd - 8.0);
                SplineSample join = sampleAt(exists, jDist);
                // Facing the direction the merging traffic continues.
                Vec3 joinDir = sameDir ? join.forward() : join.forward().scale(-1.0);
                // one midpoint between the exit and join tangents gives the taper leg
                Vec3 a = exit.pos().add(exit.forward().scale(taperLen * 0.4));
                Vec3 b = join.pos().subtract(joinDir.scale(taperLen * 0.4));
                Vec3 mid = new Vec3((a.x + b.x) / 2.0, (exit.pos().y + join.pos().y) / 2.0,
                        (a.z + b.z) / 2.0);
                // Recorded at the join's position and height, with the cut distance as myDistance,
                // so resolveCrossings truncates there and appends mid then join.
                out.add(new CrossAdjust(join.pos().x, join.pos().z, join.pos().y,
                        cutAt, true, List.of(mid, join.pos())));
                return; // one merge per peer; later contacts are past the cut
            }
        }
        // grade crossings: at grade when heights already agree, otherwise lifted apart
        for (Contact c : contacts) {
            // A lift needs a true contact within contactReach, not just the wider merge scan, and
            // the other road must still pass there.
            if (c.distSq() > contactSq
                    || nearestSample(exists, c.theirs().pos(), contactReachValidate) == null) {
                continue;
            }
            double myH = c.mine().pos().y;
            double otherH = c.theirs().pos().y;
            double cx = (c.mine().pos().x + c.theirs().pos().x) / 2.0;
            double cz = (c.mine().pos().z + c.theirs().pos().z) / 2.0;
            // blendPair is computed for the whole pair, so two roads that blend anywhere get no
            // lifts at all.
            if (Math.abs(myH - otherH) <= AT_GRADE_TOLERANCE || blendPair) {
                continue; // at grade or blended: no height change
            }
            // Example: myH 72 and otherH 66 give max(72, 75) = 75; myH 60 gives min(60, 57) = 57;
            // heights within 4 never reach this point.
            if (defer) {
                // the lower-ranked edge moves clear of the higher-ranked one, above or below
                double target = myH > otherH ? Math.max(myH, otherH + GRADE_SEPARATION)
                        : Math.min(myH, otherH - GRADE_SEPARATION);
                out.add(new CrossAdjust(cx, cz, target, c.mine().distance(), false, null));
                continue;
            }
            // Reached only for equal tiers. The higher edge is raised to at least 9 above the
            // other and the lower one stays put, so each pair lifts one side.
            if (myH > otherH) {
                out.add(new CrossAdjust(cx, cz, Math.max(myH, otherH + GRADE_SEPARATION),
                        c.mine().distance(), false, null));
            }
        }
    }

    /**
     * Copies heights from higher-ranked peers (or same-tier peers with a
     * smaller id) that run alongside at a similar height, so the two settle
     * on one grade.
     */
    private static boolean adoptMasterHeights(PlannedEdge edge, List<SplineSample> mine,
            List<Vec3> pts, List<Peer> peers) {
        List<Peer> masters = new ArrayList<>();
        for (Peer p : peers) {
            PlannedEdge d = p.decision();
            // Among same-tier edges the smaller id string is master, so only one of two same-tier
            // edges copies from the other.
            boolean master = d.tier().ordinal() < edge.tier().ordinal()
                    || (d.tier() == edge.tier() && d.id().toString().compareTo(edge.id().toString()) < 0);
            if (master) {
                masters.add(p);
            }
        }
        if (masters.isEmpty()) {
            return false;
        }
        // Lowest-ranked masters come first and, within a tier, larger ids come first, so the
        // highest-ranked master is applied last and its heights overwrite.
        masters.sort((a, b) -> {
            int byRank = Integer.compare(b.decision().tier().ordinal(), a.decision().tier().ordinal());
            return byRank != 0 ? byRank : b.decision().id().toString().compareTo(a.decision().id().toString());
        });
        boolean changed = false;
        for (Peer m : masters) {
            double pavementReach = edge.tier().width() / 2.0 + m.decision().tier().width() / 2.0 + 1.0;
            // blend detection runs on the decision spline, heights come from the existing one
            List<SplineSample> decision = new CatmullRomSpline(m.decision().points()).resample(4.0);
            // Only masters that run alongside at a similar height anywhere contribute heights.
            if (!isBlendPair(mine, decision, pavementReach)) {
                continue;
            }
            List<SplineSample> samples = m.exists() == m.decision()
                    ? decision : new CatmullRomSpline(m.exists().points()).resample(4.0);
            double reach = pavementReach + 1.0;
            // Interior points within pavement reach + 1 of the master copy its height when the
            // difference is at most 12 blocks, while endpoints keep their own.
            for (int i = 1; i < pts.size() - 1; i++) {
                Vec3 p = pts.get(i);
                SplineSample near = nearestSample(samples, p, reach);
                if (near != null && Math.abs(near.pos().y - p.y) <= 12.0
                        && near.pos().y != p.y) {
                    pts.set(i, new Vec3(p.x, near.pos().y, p.z));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** True when some sample of {@code mine} (every second one) lies within
     *  {@code reach} of {@code theirs} at a height within 4 blocks. */
    private static boolean isBlendPair(List<SplineSample> mine, List<SplineSample> theirs, double reach) {
        // Stepping by 2 over 4-block samples tests every 8 blocks.
        for (int i = 0; i < mine.size(); i += 2) {
            SplineSample m = mine.get(i);
            SplineSample near = nearestSample(theirs, m.pos(), reach);
            if (near != null && Math.abs(near.pos().y - m.pos().y) <= 4.0) {
                return true;
            }
        }
        return false;
    }

    private static SplineSample sampleAt(List<SplineSample> samples, double distance) {
        // Assumes 4-block samples. Example: distance 62 → round(15.5) = 16, clamped to the list's
        // range.
        return samples.get(Mth.clamp((int) Math.round(distance / 4.0), 0, samples.size() - 1));
    }

    @Nullable
    private static SplineSample nearestSample(List<SplineSample> samples, Vec3 point, double maxDist) {
        SplineSample best = null;
        // Strictly within maxDist; null when no sample qualifies.
        double bestSq = maxDist * maxDist;
        for (SplineSample s : samples) {
            double dx = s.pos().x - point.x;
            double dz = s.pos().z - point.z;
            double d = dx * dx + dz * dz;
            if (d < bestSq) {
                bestSq = d;
                best = s;
            }
        }
        return best;
    }

    /** |cos| of the XZ angle between two forwards: 1 = parallel, 0 = perpendicular. */
    private static double horizontalAlignment(Vec3 a, Vec3 b) {
        double la = Math.hypot(a.x, a.z);
        double lb = Math.hypot(b.x, b.z);
        if (la < 1.0e-6 || lb < 1.0e-6) {
            return 0.0;
        }
        // The absolute value counts opposite directions as aligned. Example: (1,0) against (-1,1)
        // gives 1/√2 ≈ 0.707, below the 0.819 merge threshold.
        return Math.abs((a.x * b.x + a.z * b.z) / (la * lb));
    }

    /** The edge with the shorter tail past the contact merges away; ties go by id. */
    private static boolean iMergeAway(PlannedEdge edge, PlannedEdge other,
            double myTail, double otherTail) {
        if (Math.abs(myTail - otherTail) > 1e-6) {
            return myTail < otherTail;
        }
        // On equal tails, the edge with the larger id string merges away.
        return edge.id().toString().compareTo(other.id().toString()) > 0;
    }

    /**
     * Builds a branch from the nearest attachable edge to a doorstep stop
     * outside the structure's pieces, routed around structure clearance
     * circles. Returns null when no layout, doorstep or route is found.
     */
    @Nullable
    private static PlannedEdge branchRoad(ServerLevel level, RandomSource rand,
            List<PlannedEdge> attachables, Target target, RoadTier tier, UUID id) {
        // The nearest 8-block sample on any attachable edge; null only when no edge yields a
        // sample.
        Vec3 attach = nearestOnEdges(attachables, target.pos());
        if (attach == null) {
            diag("branch." + tier + ".noAttach");
            return null;
        }
        double dx = target.pos().x - attach.x;
        double dz = target.pos().z - attach.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > MAX_BRANCH_LENGTH) {
            diag("branch." + tier + ".tooFar");
            return null;
        }
        // An attach point inside the site's buffer plus 24 already serves it.
        if (dist < target.buffer() + 24.0) {
            diag("branch." + tier + ".alreadyServed");
            return null; // already inside this site's clearance
        }
        // Without regenerated pieces there is no layout to keep the doorstep clear of.
        List<BoundingBox> pieces = pieceBoxes(level, target.holder(), target.cx(), target.cz());
        if (pieces.isEmpty()) {
            diag("branch." + tier + ".noLayout");
            return null;
        }
        double ux = dx / dist;
        double uz = dz / dist;
        // Look for a stop from the straight bearing outward, with shrinking piece margins.
        double maxD = Math.min(target.buffer() + 48.0, dist - 8.0);
        double chosen = -1.0;
        double cux = ux;
        double cuz = uz;
        // Margins form the outer loop, so a 10-block margin at ±60° beats a 6-block margin
        // straight ahead. Within a bearing, distances grow from 16 in 4-block steps, and the first
        // stop that passes every test wins.
        for (double margin : new double[] {PIECE_MARGIN, 6.0, 3.0}) {
            for (double bearing : new double[] {0.0, 20.0, -20.0, 40.0, -40.0, 60.0, -60.0}) {
                double ang = Math.toRadians(bearing);
                // Rotates the unit bearing by the trial angle in the XZ plane.
                double rux = ux * Math.cos(ang) - uz * Math.sin(ang);
                double ruz = ux * Math.sin(ang) + uz * Math.cos(ang);
                for (double d = 16.0; d <= maxD; d += 4.0) {
                    // The unit vector points from the attach point to the target, so subtracting
                    // moves from the target back toward the attach point.
                    double cx = target.pos().x - rux * d;
                    double cz = target.pos().z - ruz * d;
                    if (distanceToPieces(pieces, cx, cz) < margin) {
                        continue;
                    }
                    int g = groundY(level, Mth.floor(cx), Mth.floor(cz));
                    if (surfaceY(level, Mth.floor(cx), Mth.floor(cz)) > g) {
                        continue; // that stop is in water
                    }
                    // The stop's ground must be within 8 blocks of the target's height.
                    if (Math.abs((g + 1.0) - target.pos().y) > 8.0) {
                        continue;
                    }
                    // the stretch from the stop back to the pieces must be walkable too
                    if (doorstepConnected(level, target, pieces, rux, ruz, d, margin)) {
                        chosen = d;
                        cux = rux;
                        cuz = ruz;
                        break;
                    }
                }
                if (chosen > 0.0) {
                    break;
                }
            }
            if (chosen > 0.0) {
                break;
            }
        }
        if (chosen < 0.0) {
            diag("branch." + tier + ".noDoorstep");
            return null;
        }
        double ex = target.pos().x - cux * chosen;
        double ez = target.pos().z - cuz * chosen;
        Vec3 end = new Vec3(ex, groundY(level, Mth.floor(ex), Mth.floor(ez)) + 1.0, ez);
        // The target is passed as exempt with radius 0, which removes its own clearance circle;
        // its pieces are protected individually instead.
        List<Vec3> pts = route(level, rand, attach, end, BRANCH_POINT_SPACING,
                tier.width() / 2.0 + 2.0, target.pos(), 0.0, pieces, tier);
        if (pts == null) {
            return null;
        }
        diag("branch." + tier + ".routed");
        return new PlannedEdge(id, tier, pts);
    }

    /** Horizontal distance from (x, z) to the nearest piece box (0 inside one). */
    private static double distanceToPieces(List<BoundingBox> pieces, double x, double z) {
        double best = Double.MAX_VALUE;
        for (BoundingBox b : pieces) {
            // Zero inside the box's XZ extent on an axis, otherwise the gap to the nearer face.
            // Example: x = 5 against minX 10 gives 5.
            double dx = Math.max(Math.max(b.minX() - x, 0.0), x - b.maxX());
            double dz = Math.max(Math.max(b.minZ() - z, 0.0), z - b.maxZ());
            best = Math.min(best, Math.hypot(dx, dz));
        }
        // Double.MAX_VALUE when there are no pieces.
        return best;
    }

    /**
     * Walks back from the stop toward the site in 6-block steps: connected
     * once a point comes within {@code margin} of the pieces, not connected
     * if a point before that is in water or more than 10 blocks off the
     * target's height.
     */
    private static boolean doorstepConnected(ServerLevel level, Target target,
            List<BoundingBox> pieces, double ux, double uz, double fromD, double margin) {
        // Example: a stop at 16 checks w = 10 and 4. When the walk runs out before reaching the
        // pieces, it still counts as connected.
        for (double w = fromD - 6.0; w >= 4.0; w -= 6.0) {
            double cx = target.pos().x - ux * w;
            double cz = target.pos().z - uz * w;
            if (distanceToPieces(pieces, cx, cz) <= margin) {
                return true;
            }
            int g = groundY(level, Mth.floor(cx), Mth.floor(cz));
            if (surfaceY(level, Mth.floor(cx), Mth.floor(cz)) > g) {
                return false;
            }
            if (Math.abs((g + 1.0) - target.pos().y) > 10.0) {
                return false;
            }
        }
        return true;
    }

    /** Piece boxes of the structure as it would generate at this chunk; memoized. */
    private static final Map<String, List<BoundingBox>> PIECE_CACHE =
            boundedCache(2048);

    private static List<BoundingBox> pieceBoxes(ServerLevel level, Holder<Structure> holder, int cx, int cz) {
        // Unregistered holders share "?" in the key.
        String key = level.dimension().location() + "|pieces|"
                + holder.unwrapKey().map(k -> k.location().toString()).orElse("?") + "|" + cx + "|" + cz;
        return PIECE_CACHE.computeIfAbsent(key, k -> {
            long t0 = System.nanoTime();
            try {
                // Regenerates the structure start for that chunk with reference count 0. The biome
                // check accepts any biome the structure lists.
                StructureStart start = holder.value().generate(level.registryAccess(),
                        level.getChunkSource().getGenerator(),
                        level.getChunkSource().getGenerator().getBiomeSource(),
                        level.getChunkSource().randomState(),
                        level.getStructureManager(),
                        level.getSeed(), new ChunkPos(cx, cz), 0, level,
                        biome -> holder.value().biomes().contains(biome));
                // Any failure, including a thrown exception, caches an empty list, so branchRoad
                // drops the target until the entry is evicted.
                if (start == null || !start.isValid()) {
                    return List.of();
                }
                List<BoundingBox> boxes = new ArrayList<>();
                for (StructurePiece piece : start.getPieces()) {
                    boxes.add(piece.getBoundingBox());
                }
                return List.copyOf(boxes);
            } catch (Exception e) {
                return List.of();
            } finally {
                timer("pieceBoxes", t0);
            }
        });
    }

    @Nullable
    private static Vec3 nearestOnEdges(List<PlannedEdge> edges, Vec3 pos) {
        Vec3 best = null;
        double bestSq = Double.MAX_VALUE;
        for (PlannedEdge e : edges) {
            for (SplineSample s : new CatmullRomSpline(e.points()).resample(8.0)) {
                double dx = s.pos().x - pos.x;
                double dz = s.pos().z - pos.z;
                double d = dx * dx + dz * dz;
                if (d < bestSq) {
                    bestSq = d;
                    best = s.pos();
                }
            }
        }
        return best;
    }

    /** Region-keyed memo of {@link #computeTargets}, which sweeps every
     *  placement over the region's chunks. */
    private static final Map<String, List<Target>> TARGETS = new ConcurrentHashMap<>();

    private static List<Target> findTargets(ServerLevel level, int rx, int rz) {
        // The key holds dimension and region only, so every caller gets the same list.
        return TARGETS.computeIfAbsent(key(level, rx, rz, "tgt"), k -> computeTargets(level, rx, rz));
    }

    private static List<Target> computeTargets(ServerLevel level, int rx, int rz) {
        long t0 = System.nanoTime();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Target> targets = new ArrayList<>();
        LongSet seenChunks = new LongOpenHashSet();
        // The region's first chunk and its 32-chunk side; for example, rx = 1 starts at chunk 32.
        int c0x = rx * REGION >> 4;
        int c0z = rz * REGION >> 4;
        int chunks = REGION >> 4;
        // The registry's iteration order decides which structure claims a chunk that several could
        // use.
        registry.holders().forEach(holder -> {
            Structure structure = holder.value();
            if (!isRoadworthyStructure(holder)) {
                return;
            }
            boolean human = holder.is(HUMAN_STRUCTURES);
            for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
                for (int cx = c0x; cx < c0x + chunks; cx++) {
                    for (int cz = c0z; cz < c0z + chunks; cz++) {
                        if (!placement.isStructureChunk(state, cx, cz)) {
                            continue;
                        }
                        diag("target.placementHit");
                        // one target per chunk, whichever structure claimed it first
                        long chunkKey = ChunkPos.asLong(cx, cz);
                        // Only chunks that yielded a target are marked, so a chunk rejected for
                        // biome can still be claimed by a later structure.
                        if (seenChunks.contains(chunkKey)) {
                            diag("target.dupChunk");
                            continue;
                        }
                        // The centre block of the chunk.
                        int bx = (cx << 4) + 8;
                        int bz = (cz << 4) + 8;
                        int ground = groundY(level, bx, bz);
                        // Water above the floor means the site is submerged, and it gets no
                        // target.
                        if (surfaceY(level, bx, bz) > ground) {
                            diag("target.underwater");
                            continue;
                        }
                        Holder<Biome> biome = biomeAt(level, bx, ground + 1, bz);
                        if (structure.biomes().contains(biome)) {
                            seenChunks.add(chunkKey);
                            diag(human ? "target.human" : "target.other");
                            // Positioned at the block centre, one above ground.
                            targets.add(new Target(new Vec3(bx + 0.5, ground + 1.0, bz + 0.5),
                                    clearanceRadius(holder) + 8.0, human, holder, cx, cz));
                            continue;
                        }
                        diag("target.biomeVeto");
                    }
                }
            }
        });
        timer("findTargets", t0);
        return targets;
    }

    /** Per-stage elapsed nanoseconds and call counts. */
    private static final Map<String, LongAdder> TIMER_NS = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> TIMER_N = new ConcurrentHashMap<>();

    /** Adds the time elapsed since {@code startNanos} to the stage {@code key}. */
    public static void timer(String key, long startNanos) {
        // LongAdder keeps concurrent additions cheap; neither map is cleared by clearMemos.
        TIMER_NS.computeIfAbsent(key, k -> new LongAdder()).add(System.nanoTime() - startNanos);
        TIMER_N.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    /** Stage costs in ms with call counts, most expensive first. */
    public static String timerReport() {
        StringBuilder sb = new StringBuilder("[roadperf]");
        // Sorted by total nanoseconds, with the per-call counts printed alongside.
        TIMER_NS.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .forEach(e -> sb.append(String.format(" %s=%dms/%d",
                        e.getKey(), e.getValue().sum() / 1_000_000, TIMER_N.get(e.getKey()).sum())));
        return sb.toString();
    }

    /** Counters of why targets and edges were dropped, shown by {@link #debugSummary}. */
    private static final Map<String, AtomicInteger> DIAG = new ConcurrentHashMap<>();

    private static void diag(String reason) {
        // Counts only and never reset, so the table mixes every region and dimension.
        DIAG.computeIfAbsent(reason, k -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * A terrain polyline from {@code from} to {@code to}, deflected around
     * structure clearance circles and protected pieces, lifted over water and
     * grade-limited. Null when blocked or too steep.
     */
    @Nullable
    private static List<Vec3> route(ServerLevel level, RandomSource rand,
            Vec3 from, Vec3 to, double pointSpacing, double levelRadius,
            @Nullable Vec3 exempt, double exemptRadius,
            @Nullable List<BoundingBox> protectedPieces, RoadTier tier) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // The 1e-6 floor avoids dividing by zero when from equals to.
        double horiz = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0e-6);
        // The left-hand unit normal of the corridor; bows and deflections move along it.
        double px = -dz / horiz;
        double pz = dx / horiz;
        // avoidance: structure clearance circles plus a circle around each protected piece
        List<BlockedCircle> blocked = new ArrayList<>(
                blockedCircles(level, from, to, exempt, exemptRadius));
        if (protectedPieces != null) {
            for (BoundingBox b : protectedPieces) {
                double cx = (b.minX() + b.maxX()) / 2.0;
                double cz = (b.minZ() + b.maxZ()) / 2.0;
                // A circle through the box's corners plus 2. Example: a 20 × 10 box gives 22.36 /
                // 2 + 2 ≈ 13.2.
                double r = Math.hypot(b.getXSpan(), b.getZSpan()) / 2.0 + 2.0;
                blocked.add(new BlockedCircle(cx, cz, r * r));
            }
        }

        // seeded gentle bow across the span plus a little per-point jitter
        List<double[]> routePts = new ArrayList<>();
        routePts.add(new double[] {from.x, from.z});
        // Example: horiz 300 with spacing 24 → 13 interior points at fractions i/14.
        int count = Math.max(1, (int) Math.round(horiz / pointSpacing));
        // The bow peaks mid-span at up to ±min(48, 15% of length), and the sine keeps it at zero
        // at both ends. Example: a 200-block span bows by at most 30.
        double bow = (rand.nextDouble() * 2.0 - 1.0) * Math.min(48.0, horiz * 0.15);
        for (int i = 1; i <= count; i++) {
            double f = i / (double) (count + 1);
            double wander = Math.sin(f * Math.PI) * bow
                    + (rand.nextDouble() * 2.0 - 1.0) * 3.0;
            routePts.add(new double[] {from.x + dx * f + px * wander, from.z + dz * f + pz * wander});
        }
        routePts.add(new double[] {to.x, to.z});

        // Shared between deflect calls, so consecutive sidesteps keep to the same side.
        int[] bias = new int[] {0};
        List<double[]> clear = new ArrayList<>();
        clear.add(routePts.getFirst());
        for (int i = 0; i + 1 < routePts.size(); i++) {
            double[] a = clear.getLast();
            // The final point is never deflected, so the route ends exactly at the doorstep.
            boolean isEndpoint = i + 1 == routePts.size() - 1;
            double[] b = isEndpoint ? routePts.get(i + 1)
                    : deflect(blocked, routePts.get(i + 1), px, pz, bias);
            if (b == null) {
                diag("route." + tier + ".structureBlocked");
                return null;
            }
            // check the whole segment, not just its endpoints
            double segLen = Math.hypot(b[0] - a[0], b[1] - a[1]);
            int steps = Math.max(1, (int) Math.ceil(segLen / CORRIDOR_CHECK_STEP));
            // Interior samples every 8 blocks along a→b. Blocked ones are deflected and inserted
            // before b, but later samples are still taken on the original segment.
            for (int k = 1; k < steps; k++) {
                double f = k / (double) steps;
                double sx = a[0] + (b[0] - a[0]) * f;
                double sz = a[1] + (b[1] - a[1]) * f;
                if (isBlocked(blocked, sx, sz)) {
                    double[] d = deflect(blocked, new double[] {sx, sz}, px, pz, bias);
                    if (d == null) {
                        diag("route." + tier + ".structureBlocked");
                        return null;
                    }
                    clear.add(d);
                }
            }
            clear.add(b);
        }
        // smooth corners, twice for highways
        smoothCorners(clear, tier == RoadTier.HIGHWAY ? 2 : 1, blocked);

        int n = clear.size();
        Vec3[] pts = new Vec3[n];
        boolean[] wet = new boolean[n];
        // The endpoints keep their given heights: the attach point's spline height and the stop's
        // ground + 1.
        pts[0] = from;
        pts[n - 1] = to;
        for (int i = 1; i < n - 1; i++) {
            int bx = Mth.floor(clear.get(i)[0]);
            int bz = Mth.floor(clear.get(i)[1]);
            int ground = groundY(level, bx, bz);
            int surface = surfaceY(level, bx, bz);
            wet[i] = surface > ground;
            // Wet points sit 4 above the water surface; dry ones one above ground.
            pts[i] = new Vec3(clear.get(i)[0], wet[i] ? surface + 4.0 : ground + 1.0,
                    clear.get(i)[1]);
        }
        // wet runs: no lower than a linear blend between the dry points on either side
        for (int i = 1; i < n - 1; i++) {
            if (!wet[i]) {
                continue;
            }
            int end = i;
            while (end < n - 1 && wet[end]) {
                end++;
            }
            double ya = pts[i - 1].y;
            double yb = pts[end].y;
            for (int k = i; k < end; k++) {
                // Example: a dry point at 64, two wet points, then a dry point at 70 → t = 1/3 and
                // 2/3, floors 66 and 68, and points are only ever raised.
                double t = (k - i + 1) / (double) (end - i + 1);
                double lifted = Math.max(pts[k].y, Mth.lerp(t, ya, yb));
                pts[k] = new Vec3(pts[k].x, lifted, pts[k].z);
            }
            // Skips past the run; the loop's i++ then steps over the dry point that ended it.
            i = end;
        }
        List<Vec3> all = new ArrayList<>(List.of(pts));
        GradeLimiter.relax(all, Config.MAX_GRADE.get(), 3);
        // After relaxing, a level approach over levelRadius is inserted. The route is rejected if
        // any grade still exceeds the hard maximum.
        GradeLimiter.insertLevelApproach(all, levelRadius);
        if (GradeLimiter.maxGradeOf(all) > GradeLimiter.HARD_MAX_GRADE) {
            diag("route." + tier + ".tooSteep");
            return null;
        }
        return List.copyOf(all);
    }

    /**
     * Averages each interior point with its neighbours (1:2:1), leaving a
     * point in place when the averaged spot is blocked.
     */
    private static void smoothCorners(List<double[]> pts, int passes, List<BlockedCircle> blocked) {
        for (int pass = 0; pass < passes; pass++) {
            for (int i = 1; i < pts.size() - 1; i++) {
                // 1:2:1 weights applied in place, so each point sees its predecessor's new
                // position. Example: (0,0), (10,10), (20,0) moves the middle to (10,5). Endpoints
                // never move.
                double nx = 0.25 * pts.get(i - 1)[0] + 0.5 * pts.get(i)[0] + 0.25 * pts.get(i + 1)[0];
                double nz = 0.25 * pts.get(i - 1)[1] + 0.5 * pts.get(i)[1] + 0.25 * pts.get(i + 1)[1];
                if (!isBlocked(blocked, nx, nz)) {
                    pts.get(i)[0] = nx;
                    pts.get(i)[1] = nz;
                }
            }
        }
    }

    /** Surface structures only, minus the ignored tag. */
    private static boolean isRoadworthyStructure(Holder<Structure> holder) {
        // Only structures generated in the surface-structures step qualify.
        if (holder.value().step() != GenerationStep.Decoration.SURFACE_STRUCTURES) {
            return false;
        }
        return !holder.is(IGNORED_STRUCTURES);
    }

    /** Radius kept clear around a structure's start chunk. */
    private static double clearanceRadius(Holder<Structure> holder) {
        // The village tag is checked first, so a village also matching a later test gets 112.
        if (holder.is(StructureTags.VILLAGE)) {
            return 112.0;
        }
        if (holder.is(BuiltinStructures.WOODLAND_MANSION)) {
            return 96.0;
        }
        if (holder.is(BuiltinStructures.PILLAGER_OUTPOST)) {
            return 64.0;
        }
        return 48.0;
    }

    /** Clearance circles of every roadworthy structure near the corridor's box;
     *  the structure at {@code exempt} gets {@code exemptRadius} instead, or none. */
    private static List<BlockedCircle> blockedCircles(ServerLevel level, Vec3 from, Vec3 to,
            @Nullable Vec3 exempt, double exemptRadius) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<BlockedCircle> out = new ArrayList<>();
        // Subtraction binds before the shift, so the padded block coordinate is turned into a
        // chunk; the arithmetic shift floors negatives.
        int minCx = Mth.floor(Math.min(from.x, to.x)) - CIRCLE_SCAN_PAD >> 4;
        int maxCx = Mth.floor(Math.max(from.x, to.x)) + CIRCLE_SCAN_PAD >> 4;
        int minCz = Mth.floor(Math.min(from.z, to.z)) - CIRCLE_SCAN_PAD >> 4;
        int maxCz = Mth.floor(Math.max(from.z, to.z)) + CIRCLE_SCAN_PAD >> 4;
        registry.holders().forEach(holder -> {
            if (!isRoadworthyStructure(holder)) {
                return;
            }
            double radius = clearanceRadius(holder);
            for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
                for (int cx = minCx; cx <= maxCx; cx++) {
                    for (int cz = minCz; cz <= maxCz; cz++) {
                        if (!placement.isStructureChunk(state, cx, cz)) {
                            continue;
                        }
                        double bx = (cx << 4) + 8;
                        double bz = (cz << 4) + 8;
                        if (exempt != null) {
                            double dxE = bx - exempt.x;
                            double dzE = bz - exempt.z;
                            // Branch targets sit half a block off the chunk centre, so they match
                            // here. A radius of 8 or less drops the circle entirely.
                            if (Math.hypot(dxE, dzE) < 8.0) {
                                if (exemptRadius > 8.0) {
                                    out.add(new BlockedCircle(bx, bz, exemptRadius * exemptRadius));
                                }
                                continue;
                            }
                        }
                        // A structure with several placements can add several circles at the same
                        // spot; isBlocked treats them like one.
                        out.add(new BlockedCircle(bx, bz, radius * radius));
                    }
                }
            }
        });
        return out;
    }

    private static boolean isBlocked(List<BlockedCircle> blocked, double x, double z) {
        for (BlockedCircle c : blocked) {
            double dx = x - c.x();
            double dz = z - c.z();
            if (dx * dx + dz * dz < c.radiusSq()) {
                return true;
            }
        }
        return false;
    }

    /** Sidesteps a blocked point in 8-block steps perpendicular to the
     *  corridor, trying the last successful side first. */
    @Nullable
    private static double[] deflect(List<BlockedCircle> blocked, double[] point,
            double px, double pz, int[] bias) {
        // An unblocked point is returned as the same array, not a copy.
        if (!isBlocked(blocked, point[0], point[1])) {
            return point;
        }
        // The first deflection tries the positive normal.
        int preferred = bias[0] == 0 ? 1 : bias[0];
        // Distances from 8 to 160 in 8-block steps, trying both sides at each distance before
        // going farther; null after 20 failed distances.
        for (double d = 8.0; d <= MAX_DEFLECTION; d += 8.0) {
            for (int sign : new int[] {preferred, -preferred}) {
                double nx = point[0] + px * d * sign;
                double nz = point[1] + pz * d * sign;
                if (!isBlocked(blocked, nx, nz)) {
                    bias[0] = sign;
                    return new double[] {nx, nz};
                }
            }
        }
        return null;
    }

    /** Worldgen ocean-floor height: the top solid block of the column. */
    private static int groundY(ServerLevel level, int x, int z) {
        // OCEAN_FLOOR_WG gives the first free height, so subtracting 1 gives the top solid block.
        return wgColumn(level, x, z)[0];
    }

    /** Worldgen surface height including water; above {@link #groundY} means wet. */
    private static int surfaceY(ServerLevel level, int x, int z) {
        // Water makes this exceed groundY; dry columns give equal values.
        return wgColumn(level, x, z)[1];
    }

    /** Both worldgen heights of one column, memoized together. */
    private static int[] wgColumn(ServerLevel level, int x, int z) {
        // Both heightmaps are computed from the generator's noise for unloaded columns and cached
        // together under one key.
        return WG_COLUMNS.computeIfAbsent(level.dimension().location() + "|col|" + x + "|" + z, k -> {
            ChunkGenerator gen = level.getChunkSource().getGenerator();
            RandomState rs = level.getChunkSource().randomState();
            return new int[] {
                gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, rs) - 1,
                gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rs) - 1,
            };
        });
    }

    private static Holder<Biome> biomeAt(ServerLevel level, int x, int y, int z) {
        // QuartPos converts blocks to 4-block biome cells; the generator's biome source answers
        // from noise without a loaded chunk.
        return level.getChunkSource().getGenerator().getBiomeSource()
                .getNoiseBiome(QuartPos.fromBlock(x),
                        QuartPos.fromBlock(y),
                        QuartPos.fromBlock(z),
                        level.getChunkSource().randomState().sampler());
    }

    private static long regionSeed(long worldSeed, int rx, int rz, int salt) {
        // The world seed is mixed with the two coordinates and a salt, so each region and purpose
        // gets its own random stream.
        return worldSeed ^ (rx * 341873128712L) + rz * 132897987541L + salt;
    }

    private static UUID uuid(ServerLevel level, String tag) {
        // Name-based from the dimension and tag, so ids repeat across restarts and differ between
        // dimensions.
        return UUID.nameUUIDFromBytes((level.dimension().location() + "|" + tag).getBytes(StandardCharsets.UTF_8));
    }

    private static String key(ServerLevel level, int rx, int rz, String kind) {
        // The dimension id comes first, as for every string memo key.
        return level.dimension().location() + "|" + kind + "|" + rx + "|" + rz;
    }
}
