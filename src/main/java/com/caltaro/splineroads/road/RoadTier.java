package com.caltaro.splineroads.road;

import com.caltaro.splineroads.Config;

/**
 * The class of a road - each one takes its width and material from the config.
 */
public enum RoadTier {
    /** A wide trunk road. */
    HIGHWAY,
    /** An ordinary street. */
    ROAD,
    /** A dirt track. */
    DIRT;

    /** The driving width. */
    public double width() {
        // An exhaustive switch over the enum, so a new tier won't compile until every switch here
        // handles it.
        return switch (this) {
            case HIGHWAY -> Config.HIGHWAY_WIDTH.get();
            case ROAD -> Config.ROAD_WIDTH.get();
            case DIRT -> Config.DIRT_WIDTH.get();
        };
    }

    public RoadMaterial material() {
        return switch (this) {
            case HIGHWAY -> Config.HIGHWAY_MATERIAL.get();
            case ROAD -> Config.ROAD_MATERIAL.get();
            case DIRT -> Config.DIRT_MATERIAL.get();
        };
    }

    /** The profile an edge of this tier is made with. */
    public RoadProfile profile() {
        RoadMaterial material = material();
        // Built fresh from the config on every call, so config changes affect only profiles made
        // afterwards; the width still passes through the profile's clamp.
        return new RoadProfile(width(), Config.SHOULDER_WIDTH.get(), material.surface(), material.base());
    }
}
