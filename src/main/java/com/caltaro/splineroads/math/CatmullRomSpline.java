package com.caltaro.splineroads.math;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A 3D Catmull-Rom spline.
 *
 * <p>A Catmull-Rom spline passes <em>exactly through</em> every control
 * point, so the curve threads smoothly between the given waypoints.
 *
 * <p>Each pair of neighbouring control points produces one cubic segment. Within a
 * segment the position is interpolated using a centripetal knot vector, which avoids
 * cusps and self-intersection when control points are unevenly spaced.
 *
 * <h3>Endpoint handling (ghost points)</h3>
 * Catmull-Rom needs four control points per segment. For the first and last segments
 * we synthesise "ghost" points that mirror the adjacent control point. This ensures
 * the spline starts and ends <em>at</em> the first and last control points with a
 * sensible tangent, rather than being pulled toward a phantom neighbour.
 *
 * <p>The class is immutable.
 */
public final class CatmullRomSpline {
    /** Guard against zero distances and coincident knots. */
    private static final double EPSILON = 1.0e-6;

    /** How many sub-steps to use when estimating the arc length of one segment. */
    private static final int ARC_SUBDIVISIONS = 24;

    /**
     * A private immutable copy, so later edits to the caller's list do not change the curve.
     */
    private final List<Vec3> points;

    /** Knot exponent: 0.5 = centripetal, 0 = uniform, 1 = chordal. */
    private final double alpha;

    /**
     * Build a spline through the given control points using the default centripetal
     * parameterisation ({@code alpha = 0.5}).
     *
     * @param controlPoints at least two world-space positions
     */
    public CatmullRomSpline(List<Vec3> controlPoints) {
        this(controlPoints, 0.5);
    }

    /**
     * @param controlPoints at least two world-space positions
     * @param alpha         0 = uniform, 0.5 = centripetal (default), 1 = chordal
     */
    public CatmullRomSpline(List<Vec3> controlPoints, double alpha) {
        // Fewer than two points would leave no segment to evaluate.
        if (controlPoints.size() < 2) {
            throw new IllegalArgumentException(
                    "A spline needs at least 2 control points, got " + controlPoints.size());
        }
        // List.copyOf throws on null elements.
        this.points = List.copyOf(controlPoints);
        this.alpha = alpha;
    }

    /** Number of cubic segments = control points - 1. */
    public int segmentCount() {
        return points.size() - 1;
    }

    /**
     * Position on the curve at a local {@code t} within one segment.
     *
     * @param segment zero-based segment index, 0..{@link #segmentCount()} - 1
     * @param t       normalised position along that segment, 0 = P1, 1 = P2
     */
    public Vec3 position(int segment, double t) {
        Vec3 p1 = points.get(segment);
        Vec3 p2 = points.get(segment + 1);
        // At either end the missing neighbour is mirrored, so p0 = 2·p1 − p2.
        Vec3 p0 = segment - 1 >= 0 ? points.get(segment - 1) : mirror(p2, p1);
        Vec3 p3 = segment + 2 < points.size() ? points.get(segment + 2) : mirror(p1, p2);
        return evaluate(p0, p1, p2, p3, t);
    }

    /**
     * Resample the whole spline at a fixed arc-length spacing.
     *
     * <p>Converts the abstract per-segment {@code t} into evenly spaced samples
     * measured in <em>distance</em>.
     *
     * @param spacing target distance between samples, in blocks
     * @return a list of {@link SplineSample}, ordered from the first control point to
     *         the last, spaced approximately {@code spacing} blocks apart. The final
     *         sample is always placed exactly at the end of the spline.
     */
    public List<SplineSample> resample(double spacing) {
        // Floors the spacing so that zero or negative spacing cannot divide by zero.
        double step = Math.max(spacing, EPSILON);

        // Build a dense parameter table: arc length vs (segment, t).
        // Storing cumulative arc length lets us map any distance back to a position.
        List<Vec3> fine = new ArrayList<>();
        for (int s = 0; s < segmentCount(); s++) {
            for (int i = 0; i < ARC_SUBDIVISIONS; i++) {
                double t = (double) i / ARC_SUBDIVISIONS;
                fine.add(position(s, t));
            }
        }
        // Adds the exact end point. Three segments give 3 × 24 + 1 = 73 table entries.
        fine.add(position(segmentCount() - 1, 1.0));

        double[] cumulative = new double[fine.size()];
        for (int i = 1; i < fine.size(); i++) {
            cumulative[i] = cumulative[i - 1] + fine.get(i).distanceTo(fine.get(i - 1));
        }
        double total = cumulative[cumulative.length - 1];

        List<SplineSample> out = new ArrayList<>();
        // Rounded count with the last sample forced to total. For example, total 9 and step 4
        // gives samples at 0, 4 and 9, so the last gap can stretch or shrink. A zero-length spline
        // still yields two samples.
        int count = Math.max(1, (int) Math.round(total / step));
        for (int i = 0; i <= count; i++) {
            // Clamp to the exact end so the last sample is never overshot.
            double d = (i == count) ? total : i * step;
            Vec3 pos = positionAtDistance(fine, cumulative, d);
            Vec3 forward = tangentAtDistance(fine, cumulative, d, total);
            out.add(SplineSample.of(pos, forward, d));
        }
        return out;
    }

    /** Total arc length of the spline, in blocks. */
    public double length() {
        double total = 0.0;
        // Uses the same 24 subdivisions as resample, so both sum the same chord lengths.
        Vec3 prev = position(0, 0.0);
        for (int s = 0; s < segmentCount(); s++) {
            for (int i = 1; i <= ARC_SUBDIVISIONS; i++) {
                Vec3 cur = position(s, (double) i / ARC_SUBDIVISIONS);
                total += cur.distanceTo(prev);
                prev = cur;
            }
        }
        return total;
    }

    // ---- Core math ------------------------------------------------------

    /**
     * Evaluate a cubic Catmull-Rom segment using the Barry-Goldman algorithm, the
     * recursive form of the centripetal knot interpolation described above.
     */
    private Vec3 evaluate(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double localT) {
        // Knot vector: t0=0, then each knot advances by dist(Pi,Pi+1)^alpha.
        final double t0 = 0.0;
        // For example, with alpha 0.5 a 16-block gap adds a knot step of 4.
        final double t1 = t0 + knotDelta(p0, p1);
        final double t2 = t1 + knotDelta(p1, p2);
        final double t3 = t2 + knotDelta(p2, p3);

        // Map local [0,1] into the t1..t2 knot interval where the curve lives.
        final double t = t1 + Mth.clamp(localT, 0.0, 1.0) * (t2 - t1);

        // The Barry-Goldman pyramid: three linear blends, then two, then one, each over its own
        // knot span.
        Vec3 a1 = interp(p0, p1, t0, t1, t);
        Vec3 a2 = interp(p1, p2, t1, t2, t);
        Vec3 a3 = interp(p2, p3, t2, t3, t);

        Vec3 b1 = interp(a1, a2, t0, t2, t);
        Vec3 b2 = interp(a2, a3, t1, t3, t);

        return interp(b1, b2, t1, t2, t);
    }

    /** Distance between two control points raised to the knot exponent alpha. */
    private double knotDelta(Vec3 a, Vec3 b) {
        // The EPSILON floor keeps consecutive knots strictly increasing even for duplicate points.
        // With alpha 0 every step is 1.
        double d = a.distanceTo(b);
        // Guard against duplicate control points (would cause division by zero).
        return Math.pow(Math.max(d, EPSILON), alpha);
    }

    /** Linear blend that tolerates coincident knots (returns the first point). */
    private static Vec3 interp(Vec3 a, Vec3 b, double ta, double tb, double t) {
        double denom = tb - ta;
        // Coincident knots would give a zero denominator, so the first point stands in for the
        // blend.
        if (Math.abs(denom) < EPSILON) {
            return a;
        }
        double f = (t - ta) / denom;
        return a.scale(1.0 - f).add(b.scale(f));
    }

    /** Synthesise a ghost control point mirrored about {@code pivot}. */
    private static Vec3 mirror(Vec3 from, Vec3 pivot) {
        // For example, pivot (10,0,0) with from (12,0,0) gives (8,0,0).
        return pivot.scale(2.0).subtract(from);
    }

    // ---- Arc-length sampling helpers ------------------------------------

    /** Binary search of the cumulative-distance table for the position at distance d. */
    private static Vec3 positionAtDistance(List<Vec3> fine, double[] cumulative, double d) {
        // Callers keep d within [0, total]. Past the end, f would exceed 1 and extrapolate.
        int i = upperIndex(cumulative, d);
        double segLen = cumulative[i] - cumulative[i - 1];
        // Two identical table points give a zero-length span. Its far point is returned instead of
        // dividing by zero.
        if (segLen < EPSILON) {
            return fine.get(i);
        }
        double f = (d - cumulative[i - 1]) / segLen;
        return fine.get(i - 1).scale(1.0 - f).add(fine.get(i).scale(f));
    }

    /** Approximate direction of travel at distance d using a small central difference. */
    private static Vec3 tangentAtDistance(List<Vec3> fine, double[] cumulative, double d, double total) {
        // A ±0.25-block difference. It becomes one-sided at either end because a and b are clamped
        // to the spline.
        final double h = 0.25;
        double a = Math.max(0.0, d - h);
        double b = Math.min(total, d + h);
        Vec3 pa = positionAtDistance(fine, cumulative, a);
        Vec3 pb = positionAtDistance(fine, cumulative, b);
        Vec3 dir = pb.subtract(pa);
        if (dir.lengthSqr() < EPSILON * EPSILON) {
            // A degenerate direction defaults to +X.
            return new Vec3(1.0, 0.0, 0.0);
        }
        return dir.normalize();
    }

    /** First index i where cumulative[i] >= d (and i >= 1). */
    private static int upperIndex(double[] cumulative, double d) {
        // Starting at 1 guarantees i − 1 is a valid index for the caller. A d beyond the table
        // yields the last index.
        int lo = 1;
        int hi = cumulative.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cumulative[mid] < d) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
