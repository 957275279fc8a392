// Stand-in for the host (Minecraft): the world's structure placements, by structure.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final long seed;
    private final Map<Structure, List<StructurePlacement>> placements;

    /**
     * The placements are passed in ready-made here, while Minecraft builds them from the world's
     * structure sets.
     */
    public ChunkGeneratorStructureState(long seed, Map<Structure, List<StructurePlacement>> placements) {
        this.seed = seed;
        this.placements = placements;
    }

    public long getLevelSeed() { return seed; }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return placements.getOrDefault(structure.value(), List.of());
    }
}
