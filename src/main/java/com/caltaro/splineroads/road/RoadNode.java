package com.caltaro.splineroads.road;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * A junction or road end in a {@link RoadNetwork}: an id and a position. Edges refer to their
 * nodes by id.
 */
public record RoadNode(UUID id, Vec3 position) {
    /** A new node with a fresh random id. */
    public RoadNode(Vec3 position) {
        this(UUID.randomUUID(), position);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putDouble("x", position.x);
        tag.putDouble("y", position.y);
        tag.putDouble("z", position.z);
        return tag;
    }

    public static RoadNode load(CompoundTag tag) {
        // Keeps the saved id, so the edges that name this node still find it.
        return new RoadNode(tag.getUUID("id"),
                new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")));
    }
}
