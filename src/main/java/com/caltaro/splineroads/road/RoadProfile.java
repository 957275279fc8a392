/*
 * Holds a road's cross-section and converts it to and from NBT. The compact constructor clamps
 * width into MIN_WIDTH..MAX_WIDTH and shoulder to at least zero, so DEFAULT, withWidth and load
 * all yield clamped values that halfWidth and totalHalfWidth build on.
 */
package com.caltaro.splineroads.road;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Cross-section profile for a road edge: how wide the surface is and what blocks it's built from.
 */
public record RoadProfile(double width, double shoulderWidth, ResourceLocation surfaceBlock,
                           ResourceLocation baseBlock) {
    public static final double MIN_WIDTH = 1.0;
    public static final double MAX_WIDTH = 32.0;

    public static final RoadProfile DEFAULT = new RoadProfile(
            5.0,
            3.0,
            ResourceLocation.withDefaultNamespace("stone_bricks"),
            ResourceLocation.withDefaultNamespace("stone")
    );

    /**
     * Runs on every construction, so a width of 40 becomes 32 and a shoulder of -2 becomes 0.
     */
    public RoadProfile {
        width = clampWidth(width);
        shoulderWidth = Math.max(0, shoulderWidth);
    }

    public double halfWidth() {
        return width / 2.0;
    }

    /**
     * For DEFAULT this is 5.0 / 2 + 3.0 = 5.5 blocks from the centre line.
     */
    public double totalHalfWidth() {
        return halfWidth() + shoulderWidth;
    }

    public RoadProfile withWidth(double newWidth) {
        return new RoadProfile(newWidth, shoulderWidth, surfaceBlock, baseBlock);
    }

    public static double clampWidth(double w) {
        return Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, w));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("width", width);
        tag.putDouble("shoulder", shoulderWidth);
        tag.putString("surface", surfaceBlock.toString());
        tag.putString("base", baseBlock.toString());
        return tag;
    }

    /**
     * A tag lacking width or shoulder reads them as 0, which the constructor turns into a width of
     * 1.0 and no shoulder.
     */
    public static RoadProfile load(CompoundTag tag) {
        return new RoadProfile(
                tag.getDouble("width"),
                tag.getDouble("shoulder"),
                parseOr(tag.getString("surface"), DEFAULT.surfaceBlock()),
                parseOr(tag.getString("base"), DEFAULT.baseBlock())
        );
    }

    /**
     * Empty or unparseable ids fall back to DEFAULT's block, so a damaged tag still yields a
     * profile.
     */
    private static ResourceLocation parseOr(String s, ResourceLocation fallback) {
        if (s == null || s.isEmpty()) return fallback;
        ResourceLocation parsed = ResourceLocation.tryParse(s);
        return parsed != null ? parsed : fallback;
    }
}
