package com.caltaro.splineroads.road;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * NBT helpers shared by the road classes: lists of positions and lists of compound tags.
 */
public final class RoadNbt {
    private RoadNbt() {}

    /** Each position becomes a compound with x, y and z, in list order. */
    public static ListTag writeVecList(List<Vec3> points) {
        ListTag list = new ListTag();
        for (Vec3 p : points) {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("x", p.x);
            tag.putDouble("y", p.y);
            tag.putDouble("z", p.z);
            list.add(tag);
        }
        return list;
    }

    public static List<Vec3> readVecList(ListTag list) {
        List<Vec3> points = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            points.add(new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")));
        }
        return points;
    }

    public static ListTag writeCompoundList(List<CompoundTag> tags) {
        ListTag list = new ListTag();
        for (CompoundTag tag : tags) list.add(tag);
        return list;
    }

    /** A missing key reads as an empty list. */
    public static List<CompoundTag> readCompoundList(CompoundTag tag, String key) {
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        List<CompoundTag> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) out.add(list.getCompound(i));
        return out;
    }
}
