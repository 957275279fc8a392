package com.caltaro.splineroads.math;

import net.minecraft.world.phys.Vec3;

/**
 * A single evenly-spaced probe taken along the spline.
 *
 * <p>Each sample carries a point on the curve plus a local coordinate frame so a
 * cross-section can be swept perpendicular to the direction of travel.
 *
 * <p>The frame is built as follows:
 * <ul>
 *   <li>{@link #forward} — the unit tangent (direction of travel).</li>
 *   <li>{@link #right} — horizontal, perpendicular to forward; this is the axis we
 *       measure road width across.</li>
 *   <li>{@link #up} — perpendicular to both, always pointing upward.</li>
 * </ul>
 * Keeping {@code right} horizontal (rather than perpendicular to the raw tangent)
 * keeps the cross-section level on hills instead of tilting into the slope.
 *
 * @param pos      world position on the centreline
 * @param forward  unit tangent (direction of travel)
 * @param right    horizontal unit vector across the road
 * @param up       unit vector perpendicular to forward and right
 * @param distance cumulative arc length from the start of the spline, in blocks
 */
public record SplineSample(Vec3 pos, Vec3 forward, Vec3 right, Vec3 up, double distance) {

    private static final double EPSILON = 1.0e-6;

    public static SplineSample of(Vec3 pos, Vec3 forward, double distance) {
        // A zero-length tangent falls back to +X, matching the spline's own default.
        Vec3 fwd = forward.lengthSqr() < EPSILON * EPSILON
                ? new Vec3(1, 0, 0)
                : forward.normalize();

        // Horizontal "across" axis: rotate forward 90 degrees about the world up axis.
        Vec3 right = new Vec3(fwd.z, 0.0, -fwd.x);
        if (right.lengthSqr() < EPSILON * EPSILON) {
            // The road heads straight up or straight down; pick an arbitrary horizontal axis.
            right = new Vec3(1, 0, 0);
        } else {
            right = right.normalize();
        }

        // Built from fwd, so a zero-length tangent still gets an up axis from the +X fallback.
        Vec3 up = fwd.cross(right).normalize();
        // The flip keeps up.y non-negative whichever horizontal axis was picked.
        if (up.y < 0) {
            up = up.scale(-1.0); // always point the up axis skyward
        }
        return new SplineSample(pos, fwd, right, up, distance);
    }

    /** Offset from the centreline by {@code lateral} blocks along the {@link #right} axis. */
    public Vec3 edge(double lateral) {
        // Positive lateral runs along right. For +X travel that is toward −Z.
        return pos.add(right.scale(lateral));
    }

    /** Offset by {@code lateral} blocks along {@link #right} and {@code vertical} blocks along {@link #up}. */
    public Vec3 offset(double lateral, double vertical) {
        return pos.add(right.scale(lateral)).add(up.scale(vertical));
    }
}
