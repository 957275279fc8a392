package com.caltaro.splineroads.road;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-dimension SavedData holding the {@link RoadNetwork} for one dimension.
 * <p>
 * After changing the network, call {@code setDirty()} on this instance, or the change is not saved.
 */
public final class RoadNetworkData extends SavedData {
    public static final String ID = "splineroads_network";

    private final RoadNetwork network;

    public RoadNetworkData() {
        this.network = new RoadNetwork();
    }

    private RoadNetworkData(RoadNetwork network) {
        this.network = network;
    }

    public static Factory<RoadNetworkData> factory() {
        // No data-fix type is given, so saved tags are read as they are, without version
        // upgrading.
        return new Factory<>(RoadNetworkData::new, RoadNetworkData::load, null);
    }

    public static RoadNetworkData get(ServerLevel level) {
        // Loads from the level's data storage or creates an empty network; each ServerLevel has
        // its own storage, hence one network per dimension.
        return level.getDataStorage().computeIfAbsent(factory(), ID);
    }

    private static RoadNetworkData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Reads the same "network" key that save writes.
        return new RoadNetworkData(RoadNetwork.load(tag.getCompound("network")));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("network", network.save());
        return tag;
    }

    public RoadNetwork network() { return network; }
}
