package com.caltaro.splineroads.math;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Limits the grade of a road's control points while letting it follow the ground.
 *
 * <p>Interior control points are relaxed toward their neighbours so no control-point
 * step exceeds the grade limit, short level approach points are inserted next to
 * each fixed endpoint, and the finished spline's true worst grade can be measured
 * by resampling.
 */
public final class GradeLimiter {

    /**
     * Hard steepness cap — 1.0 (45°). Callers compare {@link #maxGradeOf} against
     * it to reject splines that are too steep.
     */
    public static final double HARD_MAX_GRADE = 1.0;

    private GradeLimiter() {}

    /**
     * Relax interior control points so no step between neighbours exceeds
     * {@code maxGrade}, while the two endpoints remain fixed. Interior points are
     * clamped iteratively against their neighbours.
     *
     * @param points   control points to relax in place (first/last are untouched)
     * @param maxGrade grade limit as a slope ratio
     * @param passes   number of forward/backward relaxation sweeps
     */
    public static void relax(List<Vec3> points, double maxGrade, int passes) {
        // Lists of fewer than three points are left alone. The list must support set.
        for (int pass = 0; pass < passes; pass++) {
            // Forward sweep: clamp each interior point's height change from its predecessor.
            for (int i = 1; i < points.size() - 1; i++) {
                // Uses the predecessor already clamped this sweep, so a limit propagates down the
                // whole chain.
                points.set(i, clamp(points.get(i), points.get(i - 1), maxGrade));
            }
            // Backward sweep: clamp each interior point's height change toward its successor.
            for (int i = points.size() - 2; i >= 1; i--) {
                // This sweep runs last, so every interior point ends within the limit of its
                // successor. The step from the first point can still exceed it, which maxGradeOf
                // catches.
                points.set(i, clamp(points.get(i), points.get(i + 1), maxGrade));
            }
        }
    }

    /**
     * The true worst local grade the finished spline will exhibit, measured by
     * resampling at 1-block arc-length and taking rise/run between consecutive
     * samples. Unlike the per-control-point clamp in {@link #relax}, this sees the
     * curvature between control points.
     */
    public static double maxGradeOf(List<Vec3> controlPoints) {
        if (controlPoints.size() < 2) return 0.0;
        List<SplineSample> samples = new CatmullRomSpline(controlPoints).resample(1.0);
        double worst = 0.0;
        for (int i = 0; i + 1 < samples.size(); i++) {
            Vec3 a = samples.get(i).pos();
            Vec3 b = samples.get(i + 1).pos();
            double run = Math.hypot(b.x - a.x, b.z - a.z);
            // The run floor keeps a purely vertical step finite but huge. For example, 0.5 of rise
            // gives 500, well over the hard cap.
            double grade = Math.abs(b.y - a.y) / Math.max(run, 0.001);
            worst = Math.max(worst, grade);
        }
        return worst;
    }

    /**
     * Insert a level approach point {@code radius} blocks in from each endpoint, at
     * the endpoint's height, when the neighbouring control point is more than
     * {@code 2 * radius} away horizontally.
     */
    public static void insertLevelApproach(List<Vec3> points, double radius) {
        if (points.size() < 2) return;

        // Start approach.
        Vec3 start = points.getFirst();
        Vec3 afterStart = points.get(1);
        double d0 = Math.hypot(afterStart.x - start.x, afterStart.z - start.z);
        // This applies only beyond 2 × radius, so the approach lies less than halfway to the
        // neighbour. For example, radius 5 and a 20-block gap give f = 0.25.
        if (d0 > radius * 2) {
            double f = radius / d0;
            Vec3 approach = new Vec3(
                    Mth.lerp(f, start.x, afterStart.x),
                    start.y, // ← level!
                    Mth.lerp(f, start.z, afterStart.z)
            );
            // With only two points, the end approach is then measured from this new start
            // approach.
            points.add(1, approach); // after the start endpoint
        }

        // End approach.
        Vec3 end = points.getLast();
        Vec3 beforeEnd = points.get(points.size() - 2);
        double d1 = Math.hypot(beforeEnd.x - end.x, beforeEnd.z - end.z);
        if (d1 > radius * 2) {
            double f = radius / d1;
            Vec3 approach = new Vec3(
                    Mth.lerp(f, end.x, beforeEnd.x),
                    end.y, // ← level!
                    Mth.lerp(f, end.z, beforeEnd.z)
            );
            points.add(points.size() - 1, approach); // before the end endpoint
        }
    }

    /**
     * Pull {@code point} toward {@code anchor} just enough so the rise over the
     * horizontal run does not exceed {@code maxGrade} (never below 0.1 blocks).
     */
    private static Vec3 clamp(Vec3 point, Vec3 anchor, double maxGrade) {
        double run = Math.hypot(point.x - anchor.x, point.z - anchor.z);
        // Allows at least 0.1 blocks of rise even at zero run. For example, run 10 at grade 0.15
        // allows 1.5, so a point 4 blocks up is set to anchor + 1.5.
        double maxDy = Math.max(0.1, run * maxGrade);
        double dy = point.y - anchor.y;
        if (Math.abs(dy) <= maxDy) return point;
        // Only y changes. x and z, and so the horizontal alignment, stay fixed.
        return new Vec3(point.x, anchor.y + Math.signum(dy) * maxDy, point.z);
    }
}
