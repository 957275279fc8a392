package com.caltaro.splineroads.gen;

import com.caltaro.splineroads.Config;
import com.caltaro.splineroads.math.GradeLimiter;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadMaterial;
import com.caltaro.splineroads.road.RoadNetwork;
import com.caltaro.splineroads.road.RoadNetworkData;
import com.caltaro.splineroads.road.RoadNode;
import com.caltaro.splineroads.road.RoadProfile;
import com.caltaro.splineroads.terrain.RoadTerrainBaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural road generator.
 *
 * <p>Scatters target "towns" around the given origin and joins each to the nearest
 * node already in the pool. The intermediate control points of every road are laid
 * over the terrain surface, deflected around surface structures, lifted over water
 * and relaxed to the configured grade, with a level approach at each end.
 *
 * <p>Target picking rejects points on structures, in water, and points whose grade
 * from the nearest node is too steep.
 */
public final class RoadNetworkGenerator {

    /** Approximate spacing (blocks) between intermediate control points. */
    private static final double CONTROL_POINT_SPACING = 24.0;
    /** Reject new towns closer than this fraction of the radius to existing nodes. */
    private static final double MIN_TARGET_SEPARATION = 0.35;
    /** Path sampling step (blocks) for obstacle checks. */
    private static final double CORRIDOR_CHECK_STEP = 8.0;
    /** How far off-line a refused control point may deflect. */
    private static final double MAX_DEFLECTION = 48.0;

    /**
     * Totals for one generate call: edges built, nodes created (including a fresh hub), summed
     * spline length of the built edges, and blocks the baker reported as changed.
     */
    public record GenResult(int roadsBuilt, int nodesCreated, double totalLength, int blocksChanged) {}

    private RoadNetworkGenerator() {}

    /**
     * Joins up to targets new nodes to the network, but each attempt may build nothing, so
     * roadsBuilt can be below targets. The network is edited and marked dirty before any terrain
     * is baked.
     */
    public static GenResult generate(ServerLevel level, Vec3 origin, int targets, double radius,
                                      RoadMaterial material, double width) {
        RoadNetworkData data = RoadNetworkData.get(level);
        RoadNetwork network = data.network();
        RandomSource random = level.getRandom();

        List<RoadNode> pool = new ArrayList<>();
        for (RoadNode n : network.nodes()) {
            // Existing nodes up to 1.5 × radius away can serve as roots, although new targets land
            // at most radius from the origin.
            if (horizontalDistance(n.position(), origin) < radius * 1.5) pool.add(n);
        }
        int created = 0;
        // The pool must hold at least one node before pickTarget and nearest run, because nearest
        // takes the first element without checking. The hub is counted in created.
        if (pool.isEmpty()) {
            RoadNode hub = network.createNode(surfacePoint(level, origin.x, origin.z));
            pool.add(hub);
            created++;
        }

        RoadProfile profile = new RoadProfile(
                width, Config.SHOULDER_WIDTH.get(), material.surface(), material.base());
        List<RoadEdge> built = new ArrayList<>();

        for (int i = 0; i < targets; i++) {
            Vec3 target = pickTarget(level, origin, radius, pool, random);
            // Null means all eight picks were rejected. This iteration is skipped and no node is
            // created.
            if (target == null) continue;
            RoadNode from = nearest(pool, target);

            // The level approach reaches two blocks past the profile's total half width.
            List<Vec3> mids = terrainFollowingPoints(level, from.position(), target, random,
                    profile.totalHalfWidth() + 2.0);
            if (mids == null) continue; // corridor blocked or too steep

            // The node is created only after routing succeeds, so a rejected corridor leaves no
            // unconnected node behind.
            RoadNode to = network.createNode(target);
            created++;
            built.add(network.connect(from, to, mids, profile));
            // Later targets can branch from this node and must keep their distance from it.
            pool.add(to);
        }
        data.setDirty();

        // Baking runs only after every edge is connected.
        int blocks = 0;
        double length = 0;
        for (RoadEdge e : built) {
            blocks += RoadTerrainBaker.bake(level, e).blocksChanged();
            length += e.spline().length();
        }
        return new GenResult(built.size(), created, length, blocks);
    }

    // ------------------------------------------------------------------------

    private static Vec3 pickTarget(ServerLevel level, Vec3 origin, double radius,
                                   List<RoadNode> pool, RandomSource random) {
        // Up to eight random tries. Each rejection test below skips to the next try rather than
        // adjusting the point.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance falls in [0.4, 1.0) × radius. For example, radius 200 gives 80 to 200
            // blocks.
            double dist = radius * (0.4 + 0.6 * random.nextDouble());
            double x = origin.x + Math.cos(angle) * dist;
            double z = origin.z + Math.sin(angle) * dist;

            boolean clear = true;
            for (RoadNode n : pool) {
                // The node's own y is used so that only horizontal separation counts. With radius
                // 200 the minimum gap is 70 blocks.
                if (horizontalDistance(n.position(),
                        new Vec3(x, n.position().y, z)) < radius * MIN_TARGET_SEPARATION) {
                    clear = false;
                    break;
                }
            }
            if (!clear) continue;

            // Not in the water, and clear of generated structures.
            if (isSubmerged(level, x, z) || isBlockedByStructure(level, x, z)) continue;

            // Grade is measured from the surface point, which sits on top of any fluid column.
            Vec3 candidate = surfacePoint(level, x, z);
            // Must be reachable from the nearest existing node within 90 % of the
            // configured grade.
            RoadNode from = nearest(pool, candidate);
            // The run is floored at 1 block so a zero run cannot divide by zero.
            double run = Math.max(horizontalDistance(from.position(), candidate), 1.0);
            // The negated comparison also rejects a NaN grade. With MAX_GRADE 0.2, a 100-block run
            // allows at most 18 blocks of rise.
            if (!(Math.abs(candidate.y - from.position().y) / run <= Config.MAX_GRADE.get() * 0.90)) continue;
            return candidate;
        }
        return null;
    }

    /**
     * A chain of control points from {@code from} to {@code to}: a gently winding
     * polyline ({@linkplain #deflect obstacle-aware}) laid over the surface, lifted
     * over water, then {@link GradeLimiter#relax relaxed} toward
     * {@link Config#MAX_GRADE} and given a level approach at each end.
     *
     * @return the intermediate control points, or {@code null} when no clear
     *         deflection exists or the resulting spline exceeds the hard grade cap.
     */
    private static List<Vec3> terrainFollowingPoints(ServerLevel level, Vec3 from, Vec3 to,
                                                     RandomSource random, double levelRadius) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // The 1e-6 floor keeps the unit normal finite when both ends share x and z.
        double horiz = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0e-6);
        // (px, pz) is the travel direction rotated a quarter turn in the horizontal plane.
        double px = -dz / horiz; // horizontal unit normal = perpendicular wander axis
        double pz = dx / horiz;

        // Control polyline: a bowed middle (random side) plus slight per-point
        // wander so roads meander rather than running ruler-straight.
        List<double[]> route = new ArrayList<>();
        route.add(new double[]{from.x, from.z});
        // About one interior control every 24 blocks, and at least one. For example, 100 blocks
        // gives 4 points at fractions 1/5 to 4/5.
        int count = Math.max(1, (int) Math.round(horiz / CONTROL_POINT_SPACING));
        // The bow is up to ±min(24, 0.15 × horiz) blocks, so a 100-block road bows at most 15
        // blocks.
        double bow = (random.nextDouble() * 2.0 - 1.0) * Math.min(CONTROL_POINT_SPACING, horiz * 0.15);
        for (int i = 1; i <= count; i++) {
            double f = i / (double) (count + 1);
            // sin(f·π) is largest mid-route and shrinks toward both ends. The jitter adds up to ±2
            // blocks at each point.
            double wander = Math.sin(f * Math.PI) * bow
                    + (random.nextDouble() * 2.0 - 1.0) * 2.0;
            route.add(new double[]{from.x + dx * f + px * wander,
                                   from.z + dz * f + pz * wander});
        }
        route.add(new double[]{to.x, to.z});

        // Deflect each control point off structures and sample the straight line
        // between consecutive controls every CORRIDOR_CHECK_STEP blocks for
        // remaining collisions. The clean route is built from the deflected points.
        int[] bias = {0};
        List<double[]> cleanRoute = new ArrayList<>();
        cleanRoute.add(route.getFirst());
        for (int i = 0; i + 1 < route.size(); i++) {
            // The segment starts from the last accepted point, which may already be deflected. It
            // does not start from the raw wander point.
            double[] a = cleanRoute.getLast();
            double[] b = route.get(i + 1);
            boolean isEndpoint = (i + 1 == route.size() - 1);
            // Never rewrite the final destination control; it must remain the
            // exact terminal node.  Earlier wander controls can safely deflect.
            double[] clean = isEndpoint ? b : deflect(level, b, px, pz, bias);
            // A single undeflectable control rejects the whole route.
            if (clean == null) return null;
            double segLen = Math.hypot(clean[0] - a[0], clean[1] - a[1]);
            // Samples are interior only. For example, a 20-block segment takes 3 steps and checks
            // at about 6.7 and 13.3 blocks.
            int steps = Math.max(1, (int) Math.ceil(segLen / CORRIDOR_CHECK_STEP));
            for (int k = 1; k < steps; k++) {
                double f = (double) k / steps;
                double sx = a[0] + (clean[0] - a[0]) * f;
                double sz = a[1] + (clean[1] - a[1]) * f;
                if (isBlockedByStructure(level, sx, sz)) {
                    double[] detour = deflect(level, new double[]{sx, sz}, px, pz, bias);
                    if (detour == null) return null;
                    // Insert the corrected sample into the route so the spline
                    // itself routes around the obstacle, not just the local seg.
                    cleanRoute.add(detour);
                }
            }
            cleanRoute.add(clean);
        }
        // Carry water crossings: each run of submerged interior points is raised
        // to at least the straight line between the dry points on either side.
        // This runs after deflection so the water mask describes the final
        // routed alignment.
        int n = cleanRoute.size();
        // Every route has at least three points because count is at least 1.
        Vec3[] pts = new Vec3[n];
        boolean[] wet = new boolean[n];
        // The endpoints keep the exact node positions and are never re-surfaced or marked wet.
        pts[0] = from; pts[n - 1] = to;
        for (int i = 1; i < n - 1; i++) {
            // A wet point already sits on the fluid surface, because surfacePoint climbs through
            // the fluid column.
            pts[i] = surfacePoint(level, cleanRoute.get(i)[0], cleanRoute.get(i)[1]);
            wet[i] = isSubmerged(level, cleanRoute.get(i)[0], cleanRoute.get(i)[1]);
        }
        for (int i = 1; i < n - 1; i++) {
            if (wet[i]) {
                // The run covers i through end - 1. pts[i - 1] is dry or the start, because
                // earlier runs are consumed whole.
                int end = i;
                while (end < n - 1 && wet[end]) end++;
                double ya = pts[i - 1].y;
                double yb = pts[end].y;
                for (int k = i; k < end; k++) {
                    // For example, two wet points between dry heights 70 and 64 get t = 1/3 and
                    // 2/3, giving floors of 68 and 66.
                    double t = (double) (k - i + 1) / (end - i + 1);
                    // A point is only ever raised, never lowered below its own surface height.
                    double lifted = Math.max(pts[k].y, Mth.lerp(t, ya, yb));
                    pts[k] = new Vec3(pts[k].x, lifted, pts[k].z);
                }
                // Jumps past the run. The loop increment then also skips pts[end], which is dry.
                i = end;
            }
        }
        // The copy is required because Arrays.asList has a fixed size and insertLevelApproach adds
        // elements.
        List<Vec3> all = new ArrayList<>(Arrays.asList(pts));
        // Fit the road to the ground within MAX_GRADE, then give each end a level
        // approach point relative to the fixed node endpoints.
        GradeLimiter.relax(all, Config.MAX_GRADE.get(), 3);
        // Approach points are added after relaxing, so they are never clamped. Only the
        // measurement below covers them.
        GradeLimiter.insertLevelApproach(all, levelRadius);

        // Measures the resampled curve including the endpoint steps, not just the control points.
        if (GradeLimiter.maxGradeOf(all) > GradeLimiter.HARD_MAX_GRADE) return null;
        // This is a view of all without the node endpoints, and the caller connects those
        // endpoints itself.
        return all.subList(1, all.size() - 1);
    }

    /**
     * Nudge a control point perpendicular to the travel axis until it clears
     * structures, trying the previously successful side first at each distance.
     * Returns {@code null} when no clear deflection exists within
     * {@link #MAX_DEFLECTION}.
     */
    private static double[] deflect(ServerLevel level, double[] point, double px, double pz, int[] bias) {
        // An unblocked point is returned as the same array, unchanged.
        if (!isBlockedByStructure(level, point[0], point[1])) return point;

        // With no bias recorded yet, the +normal side is tried first.
        int preferred = bias[0] == 0 ? 1 : bias[0];
        // Tries offsets of 8, 16, …, 48 blocks, for at most 12 probes. Offsets run along the whole
        // route's normal, not the local segment's.
        for (double d = 8.0; d <= MAX_DEFLECTION; d += 8.0) {
            for (int sign : new int[]{preferred, -preferred}) {
                double nx = point[0] + px * d * sign;
                double nz = point[1] + pz * d * sign;
                if (!isBlockedByStructure(level, nx, nz)) {
                    bias[0] = sign;
                    return new double[]{nx, nz};
                }
            }
        }
        return null;
    }

    /**
     * Does any surface structure cover {@code (x, z)} at sea level?
     */
    private static boolean isBlockedByStructure(ServerLevel level, double x, double z) {
        // Probed at sea level. Only surface-step structures block, so anything else at this
        // position is ignored.
        BlockPos pos = BlockPos.containing(x, level.getSeaLevel(), z);
        for (Structure structure : level.structureManager().getAllStructuresAt(pos).keySet()) {
            if (structure.step() == GenerationStep.Decoration.SURFACE_STRUCTURES) {
                return true;
            }
        }
        return false;
    }

    // ---- Helpers --------------------------------------------------------

    private static boolean isSubmerged(ServerLevel level, double x, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // Loads the chunk before ground height and block state are read from it.
        level.getChunk(bx >> 4, bz >> 4);
        int ground = RoadTerrainBaker.naturalGroundY(level, bx, bz);
        // Wet means the block directly above natural ground holds fluid.
        return !level.getBlockState(new BlockPos(bx, ground + 1, bz)).getFluidState().isEmpty();
    }

    private static Vec3 surfacePoint(ServerLevel level, double x, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        level.getChunk(bx >> 4, bz >> 4);
        int y = RoadTerrainBaker.naturalGroundY(level, bx, bz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, y + 1, bz);
        // Climbs until the block above is not fluid, so over water the point lands on top of the
        // water.
        while (!level.getBlockState(pos).getFluidState().isEmpty()) {
            y++;
            pos.setY(y + 1);
        }
        // Keeps the caller's exact x and z. Only y is snapped to the block grid.
        return new Vec3(x, y + 1.0, z);
    }

    private static RoadNode nearest(List<RoadNode> pool, Vec3 pos) {
        // Squared 3D distance, so height differences count too. On a tie the earlier pool entry
        // wins.
        RoadNode best = pool.getFirst();
        double bestSq = Double.MAX_VALUE;
        for (RoadNode n : pool) {
            double d = n.position().distanceToSqr(pos);
            if (d < bestSq) {
                bestSq = d;
                best = n;
            }
        }
        return best;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
