/*
 * Places datapack-defined roadside decorations into one chunk for one road. place walks the
 * RoadsideRegistry entries that match the road's tier and steps stations along the sampled spline,
 * rolling each one. placeStation fans a station out to one or two lateral anchors, and placeAt
 * grounds each anchor and writes either a rotated structure template or inline blocks. Only the
 * chunk that contains an anchor places it, and template blocks beyond that chunk are clipped off
 * by the chunk box.
 */
package com.caltaro.splineroads.worldgen;

import com.caltaro.splineroads.Config;
import com.caltaro.splineroads.math.SplineSample;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadTier;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic roadside props baked into a chunk during worldgen. Each registered entry places
 * at evenly spaced stations along the road, rolling its {@code chance} per station from a seed
 * derived from the road, the entry and the station, so every chunk sees the same stations.
 */
public final class RoadsidePlacer {

    private RoadsidePlacer() {}

    public static void place(WorldGenLevel level, RoadEdge edge, ChunkPos chunk, RoadTier tier) {
        List<RoadsideRegistry.Loaded> entries = RoadsideRegistry.entries();
        if (entries.isEmpty()) return;
        boolean builtinEnabled = Config.BUILTIN_ROADSIDE.get();

        // sampleAt turns a distance straight into an index of this list, so stations are looked up
        // by rounding their distance along the road.
        List<SplineSample> samples = edge.sample(1.0);
        double total = samples.getLast().distance();
        // Edge-derived seed: deterministic wherever the chunk generates.
        long roadSeed = edge.id().getMostSignificantBits() ^ edge.id().getLeastSignificantBits();
        // Full build height of this chunk; getMaxBuildHeight is exclusive, hence the minus one.
        // Template placement is clipped to this box.
        BoundingBox chunkBox = new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(),
            chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxBuildHeight() - 1,
            chunk.getMaxBlockZ());

        // The entry index feeds the station seed, so reordering or adding datapack entries changes
        // which stations fire.
        for (int ei = 0; ei < entries.size(); ei++) {
            RoadsideRegistry.Loaded loaded = entries.get(ei);
            // Built-in sets can be switched off in the config.
            if (loaded.builtin() && !builtinEnabled) continue;
            RoadsideEntry entry = loaded.entry();
            if (!entry.appliesTo(tier)) continue;
            if (entry.template().isEmpty() && entry.blocks().isEmpty()) continue;

            int station = 0;
            // Start half a spacing in so stations sit at mid-intervals.
            for (double d = entry.spacing() * 0.5; d < total; d += entry.spacing(), station++) {
                // The same generator is passed on to placement, so template randomness is
                // reproducible too. nextFloat is in [0, 1), so a chance of 0 never places and a
                // chance of 1 or more always does.
                RandomSource rand = RandomSource.create(
                    roadSeed + ei * 1013904223L + station * 1664525L);
                if (rand.nextFloat() >= entry.chance()) continue;
                SplineSample s = sampleAt(samples, d);
                int px = Mth.floor(s.pos().x);
                int pz = Mth.floor(s.pos().z);
                // Skip stations more than 48 blocks outside this chunk.
                if (px < chunk.getMinBlockX() - 48 || px > chunk.getMaxBlockX() + 48
                    || pz < chunk.getMinBlockZ() - 48 || pz > chunk.getMaxBlockZ() + 48) continue;
                // Biome is read at the centreline point, not at the lateral anchor; QuartPos
                // converts block coordinates to biome-grid coordinates.
                if (entry.biomes().isPresent()
                    && !level.getUncachedNoiseBiome(QuartPos.fromBlock(px),
                        QuartPos.fromBlock(Mth.floor(s.pos().y)), QuartPos.fromBlock(pz))
                    .is(entry.biomes().get())) continue;
                placeStation(level, entry, s, rand, chunk, chunkBox);
            }
        }
    }

    private static void placeStation(WorldGenLevel level, RoadsideEntry entry, SplineSample s,
            RandomSource rand, ChunkPos chunk, BoundingBox chunkBox) {
        // Positive lateral is toward the road's right. With both_sides and offset 0, the same spot
        // is placed twice.
        double[] laterals = entry.bothSides()
            ? new double[] {entry.offset(), -entry.offset()}
            : new double[] {entry.offset()};
        for (double lateral : laterals) placeAt(level, entry, s, lateral, rand, chunk, chunkBox);
    }

    private static void placeAt(WorldGenLevel level, RoadsideEntry entry, SplineSample s,
            double lateral, RandomSource rand, ChunkPos chunk, BoundingBox chunkBox) {
        Vec3 anchor = s.pos().add(s.right().scale(lateral));
        int ax = Mth.floor(anchor.x);
        int az = Mth.floor(anchor.z);
        // The margin test in place only prefilters; this is the exact test, applied per anchor, so
        // each anchor is placed by exactly one chunk.
        if (ax < chunk.getMinBlockX() || ax > chunk.getMaxBlockX()
            || az < chunk.getMinBlockZ() || az > chunk.getMaxBlockZ()) return;
        // Ground the station: scan down from just above the road height for the first solid,
        // non-fluid, non-replaceable block.
        int planned = Mth.floor(s.pos().y);
        // MIN_VALUE marks that nothing solid was found. Example: planned height 70 scans from 78
        // down to 46, and the search gives up below that.
        int surfY = Integer.MIN_VALUE;
        for (int y = planned + 8; y >= planned - 24; y--) {
            BlockState st = level.getBlockState(new BlockPos(ax, y, az));
            if (st.isAir() || !st.getFluidState().isEmpty() || st.canBeReplaced()) continue;
            surfY = y;
            break;
        }
        if (surfY == Integer.MIN_VALUE) return;
        int baseY = surfY + 1;

        if (entry.template().isPresent()) {
            // An unknown template id skips this anchor without logging.
            StructureTemplate template = level.getLevel().getStructureManager()
                .get(entry.template().get()).orElse(null);
            if (template == null) return;
            // The mapping keeps the template's +X axis along the road: east needs no turn, south a
            // quarter turn clockwise.
            Rotation rot = entry.faceRoad() ? rotationFor(s.forward()) : Rotation.NONE;
            StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rot)
                .setMirror(Mirror.NONE)
                .setRotationPivot(BlockPos.ZERO)
                .setBoundingBox(chunkBox)
                .setIgnoreEntities(true);
            BlockPos origin = new BlockPos(ax, baseY, az);
            // Flag 2 sends the changes to clients without neighbour updates.
            template.placeInWorld(level, origin, origin, settings, rand, 2);
        } else {
            // Inline blocks rotate manually - no template to apply settings to.
            Vec3 fwd = s.forward();
            Vec3 rt = s.right();
            for (RoadsideEntry.InlineBlock ib : entry.blocks()) {
                double lx = ib.at().get(0);
                double ly = ib.at().get(1);
                double lz = ib.at().get(2);
                // Example: anchor (10.5, 20.5), forward +Z, right -X, at [2, 0, 1] gives x = 9.5
                // and z = 22.5, so block (9, 22).
                int wx = Mth.floor(anchor.x + fwd.x * lx + rt.x * lz);
                int wz = Mth.floor(anchor.z + fwd.z * lx + rt.z * lz);
                // Height is never rotated; it is always counted straight up from one above the
                // ground.
                int wy = baseY + (int) ly;
                // Each inline block is clipped on its own, so only the part of a prop inside this
                // chunk is written.
                if (wx < chunk.getMinBlockX() || wx > chunk.getMaxBlockX()
                    || wz < chunk.getMinBlockZ() || wz > chunk.getMaxBlockZ()) continue;
                BlockState state = stateOf(ib);
                if (state != null) level.setBlock(new BlockPos(wx, wy, wz), state, 2);
            }
        }
    }

    /** Rotation around Y that turns a template to follow the road's horizontal direction. */
    private static Rotation rotationFor(Vec3 forward) {
        // The y component is zeroed so road slope has no effect, and the dominant horizontal axis
        // picks the turn.
        return switch (Direction.getNearest(forward.x, 0.0, forward.z)) {
            case SOUTH -> Rotation.CLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_180;
            case NORTH -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState stateOf(RoadsideEntry.InlineBlock ib) {
        // An unregistered id gets the block registry's default entry rather than an error.
        Block block = BuiltInRegistries.BLOCK.get(ib.block());
        BlockState state = block.defaultBlockState();
        StateDefinition<Block, BlockState> def = block.getStateDefinition();
        // Unknown property names and values that fail to parse are ignored, so those properties
        // keep their default values.
        for (var e : ib.props().entrySet()) {
            Property<?> prop = def.getProperty(e.getKey());
            if (prop == null) continue;
            Optional<? extends Comparable<?>> parsed = prop.getValue(e.getValue());
            // The raw casts are needed because a wildcard Property cannot be passed to setValue
            // with a matching value type.
            if (parsed.isPresent()) state = (BlockState) state.setValue((Property) prop, (Comparable) parsed.get());
        }
        return state;
    }

    private static SplineSample sampleAt(List<SplineSample> samples, double distance) {
        // Out-of-range distances clamp to the first or last sample.
        return samples.get(Mth.clamp((int) Math.round(distance), 0, samples.size() - 1));
    }
}
