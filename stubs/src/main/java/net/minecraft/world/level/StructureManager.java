// Stand-in for the host (Minecraft): which structures reach a chunk. The stand-in works it out
// from the placements and the starts they generate, without loading chunks.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class StructureManager {
    /** Starts reach at most this many chunks from their start chunk. */
    private static final int REACH = 4;

    private final ServerLevel level;
    private final Map<String, StructureStart> starts = new HashMap<>();

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /**
     * Worked out from the placements of starts up to four chunks away, not read from the structure
     * references each chunk stores as in Minecraft, so pieces of a start farther away are not
     * seen.
     */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        Map<Structure, LongSet> out = new LinkedHashMap<>();
        level.registryAccess().registryOrThrow(Registries.STRUCTURE).holders().forEach(holder -> {
            for (StructurePlacement placement : level.getChunkSource().getGeneratorState().getPlacementsForStructure(holder)) {
                for (int cx = chunk.x - REACH; cx <= chunk.x + REACH; cx++) {
                    for (int cz = chunk.z - REACH; cz <= chunk.z + REACH; cz++) {
                        if (!placement.isStructureChunk(level.getChunkSource().getGeneratorState(), cx, cz)) continue;
                        if (reaches(startAt(holder, cx, cz).getPieces(), chunk))
                            out.computeIfAbsent(holder.value(), s -> new LongOpenHashSet()).add(ChunkPos.asLong(cx, cz));
                    }
                }
            }
        });
        return out;
    }

    private StructureStart startAt(Holder.Reference<Structure> holder, int cx, int cz) {
        // Each start is generated on first use and cached by structure id and start chunk, with a
        // reference count of 0, while Minecraft generates starts during chunk generation.
        return starts.computeIfAbsent(holder.key().location() + "|" + cx + "|" + cz, k -> holder.value().generate(
                level.registryAccess(), level.getChunkSource().getGenerator(),
                level.getChunkSource().getGenerator().getBiomeSource(), level.getChunkSource().randomState(),
                level.getStructureManager(), level.getSeed(), new ChunkPos(cx, cz), 0, level,
                biome -> holder.value().biomes().contains(biome)));
    }

    private static boolean reaches(List<StructurePiece> pieces, ChunkPos chunk) {
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunk.getMinBlockX(), chunk.getMinBlockZ(),
                    chunk.getMaxBlockX(), chunk.getMaxBlockZ())) return true;
        }
        return false;
    }
}
