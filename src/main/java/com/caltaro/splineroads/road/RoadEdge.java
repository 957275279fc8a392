package com.caltaro.splineroads.road;

import com.caltaro.splineroads.math.CatmullRomSpline;
import com.caltaro.splineroads.math.SplineSample;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A road segment between two nodes, described by a list of at least two control points that a
 * Catmull-Rom spline passes through.
 * <p>
 * The ids, nodes and control points are immutable once created; the {@linkplain #profile() profile}
 * is not. Samples and bounds are cached.
 */
public final class RoadEdge {
    private final UUID id;
    private final UUID nodeA;
    private final UUID nodeB;
    private final List<Vec3> controlPoints;
    private RoadProfile profile;

    /** Sample lists keyed by spacing, built lazily. */
    private final Map<Double, List<SplineSample>> sampleCache = new ConcurrentHashMap<>();

    /** Cached spatial bounds. {@code null} until first requested. */
    private volatile AABB cachedBounds;

    /**
     * Gives the edge a fresh random id; load uses the other constructor so an edge keeps the id it
     * was saved with.
     */
    public RoadEdge(UUID nodeA, UUID nodeB, List<Vec3> controlPoints, RoadProfile profile) {
        this(UUID.randomUUID(), nodeA, nodeB, controlPoints, profile);
    }

    public RoadEdge(UUID id, UUID nodeA, UUID nodeB, List<Vec3> controlPoints, RoadProfile profile) {
        // At least two points, so the spline has a start and an end.
        if (controlPoints.size() < 2)
            throw new IllegalArgumentException("A road edge needs at least 2 control points");
        this.id = id;
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        // An immutable copy, so later changes to the caller's list never reach the edge; the
        // sample and bounds caches depend on the points never changing.
        this.controlPoints = List.copyOf(controlPoints);
        this.profile = profile;
    }

    public UUID id() { return id; }
    public UUID nodeA() { return nodeA; }
    public UUID nodeB() { return nodeB; }
    public List<Vec3> controlPoints() { return controlPoints; }
    public RoadProfile profile() { return profile; }

    /**
     * Samples depend only on the control points, so the sample cache stays valid when the profile
     * changes.
     */
    public void setProfile(RoadProfile profile) {
        this.profile = profile;
        // The bounds are padded by the profile's width, so they must be recomputed.
        cachedBounds = null;
    }

    /** Builds the spline fresh. Cheap, but prefer {@link #sample(double)} in hot paths. */
    public CatmullRomSpline spline() {
        return new CatmullRomSpline(controlPoints);
    }

    /** Samples the spline at ~{@code spacing} blocks, cached by spacing. */
    public List<SplineSample> sample(double spacing) {
        // Each distinct spacing value keeps its own entry for the edge's lifetime; 1.0 and
        // 1.0000001 are separate keys.
        return sampleCache.computeIfAbsent(spacing, s -> spline().resample(s));
    }

    /**
     * Loose bounds around the control points, padded horizontally by the total half-width plus one
     * block and vertically by 16 blocks.
     */
    public AABB bounds() {
        // The volatile field is read once; two threads may both compute the box, but they get the
        // same result.
        AABB cached = cachedBounds;
        if (cached != null) return cached;
        // Example: width 5 and shoulder 3 give 2.5 + 3 + 1 = 6.5 blocks, so points spanning x
        // 0..10 give x from -6.5 to 16.5.
        double pad = profile.totalHalfWidth() + 1.0;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vec3 p : controlPoints) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }
        cached = new AABB(minX - pad, minY - 16, minZ - pad, maxX + pad, maxY + 16, maxZ + pad);
        cachedBounds = cached;
        return cached;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("nodeA", nodeA);
        tag.putUUID("nodeB", nodeB);
        tag.put("points", RoadNbt.writeVecList(controlPoints));
        tag.put("profile", profile.save());
        return tag;
    }

    public static RoadEdge load(CompoundTag tag) {
        return new RoadEdge(
                tag.getUUID("id"),
                tag.getUUID("nodeA"),
                tag.getUUID("nodeB"),
                RoadNbt.readVecList(tag.getList("points", Tag.TAG_COMPOUND)),
                RoadProfile.load(tag.getCompound("profile"))
        );
    }
}
