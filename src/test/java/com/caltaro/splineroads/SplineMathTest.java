/*
 * Unit tests for the Catmull-Rom spline behind road centre lines and for GradeLimiter's steepness
 * rules, each on a short hand-picked point list with exact expected values.
 */
package com.caltaro.splineroads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.Vec3;

import com.caltaro.splineroads.math.CatmullRomSpline;
import com.caltaro.splineroads.math.GradeLimiter;
import com.caltaro.splineroads.math.SplineSample;

/** The spline and grade rules under every road. */
class SplineMathTest {
    @Test
    void theSplinePassesThroughItsPointsAndResamplesEvenlyToItsEnd() {
        List<Vec3> points = List.of(new Vec3(0, 64, 0), new Vec3(30, 70, 10), new Vec3(60, 64, 0));
        CatmullRomSpline spline = new CatmullRomSpline(points);
        // Segment 1 runs from the second point at t = 0 to the third at t = 1, so the curve passes
        // through its control points.
        assertTrue(spline.position(1, 0.0).distanceTo(points.get(1)) < 1e-9);
        assertTrue(spline.position(1, 1.0).distanceTo(points.get(2)) < 1e-9);
        List<SplineSample> samples = spline.resample(2.0);
        assertTrue(samples.getFirst().pos().distanceTo(points.getFirst()) < 1e-9);
        assertTrue(samples.getLast().pos().distanceTo(points.getLast()) < 1e-9);
        // Resampling keeps the exact end, so the last step may be shorter than 2. Only interior
        // steps are held to 2 within 0.05, and each right vector must be level.
        assertEquals(spline.length(), samples.getLast().distance(), 1e-6);
        for (int i = 1; i + 1 < samples.size(); i++) {
            assertEquals(2.0, samples.get(i).pos().distanceTo(samples.get(i - 1).pos()), 0.05);
            assertEquals(0.0, samples.get(i).right().y, 1e-12);
        }
        assertThrows(IllegalArgumentException.class, () -> new CatmullRomSpline(List.of(Vec3.ZERO)));
    }

    @Test
    void relaxingLimitsEachInteriorStepAndLeavesTheEnds() {
        List<Vec3> points = new ArrayList<>(List.of(new Vec3(0, 64, 0), new Vec3(10, 80, 0), new Vec3(20, 64, 0)));
        // The limit is 0.2 over 10 horizontal blocks, so the middle may rise only 2 above the
        // ends' 64: 80 relaxes to 66, and both ends stay put.
        GradeLimiter.relax(points, 0.2, 3);
        assertEquals(66.0, points.get(1).y, 1e-9);
        assertEquals(new Vec3(0, 64, 0), points.getFirst());
        assertEquals(new Vec3(20, 64, 0), points.getLast());
        assertTrue(GradeLimiter.maxGradeOf(points) < 1.0);
        // A rise of 16 over 5 blocks, a grade of 3.2, is steeper than HARD_MAX_GRADE.
        assertTrue(GradeLimiter.maxGradeOf(List.of(new Vec3(0, 64, 0), new Vec3(5, 80, 0))) > GradeLimiter.HARD_MAX_GRADE);
    }

    @Test
    void levelApproachesAreInsertedOnlyWhenTheNeighbourIsFar() {
        List<Vec3> far = new ArrayList<>(List.of(new Vec3(0, 64, 0), new Vec3(40, 70, 0), new Vec3(80, 76, 0)));
        // Each end gains a level point 5 blocks inward, (5, 64) and (75, 76), because its
        // neighbour is 40 blocks away. In the near list the neighbour is only 8 away, so nothing
        // is added.
        GradeLimiter.insertLevelApproach(far, 5.0);
        assertEquals(List.of(new Vec3(0, 64, 0), new Vec3(5, 64, 0), new Vec3(40, 70, 0), new Vec3(75, 76, 0), new Vec3(80, 76, 0)), far);
        List<Vec3> near = new ArrayList<>(List.of(new Vec3(0, 64, 0), new Vec3(8, 66, 0)));
        GradeLimiter.insertLevelApproach(near, 5.0);
        assertEquals(2, near.size());
    }
}
