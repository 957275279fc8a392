// Stand-in for the host (Minecraft): a saved structure (palette and blocks, as the standard
// .nbt layout has them), placed rotated about the pivot and clipped to the settings' box.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class StructureTemplate {
    private record BlockInfo(BlockPos pos, BlockState state) {}

    private final List<BlockInfo> blocks = new ArrayList<>();

    /**
     * Reads only the palette and the blocks; vanilla also reads the size, the entities, block
     * entity data and lists of several palettes.
     */
    public void load(CompoundTag tag) {
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(readState(palette.getCompound(i)));
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            blocks.add(new BlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    states.get(entry.getInt("state"))));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState readState(CompoundTag tag) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompound("Properties");
        for (String name : props.getAllKeys()) {
            Property property = block.getStateDefinition().getProperty(name);
            if (property == null) continue;
            var value = property.getValue(props.getString(name));
            if (value.isPresent()) state = state.setValue(property, (Comparable) value.get());
        }
        return state;
    }

    /**
     * pivotPos and random are ignored and no mirror or processors apply; vanilla mirrors the
     * blocks and passes pivotPos and random to the settings' processors.
     */
    public boolean placeInWorld(LevelAccessor level, BlockPos pos, BlockPos pivotPos, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        BlockPos pivot = settings.getRotationPivot();
        boolean placed = false;
        for (BlockInfo info : blocks) {
            BlockPos rel = settings.getRotation().rotate(info.pos().offset(-pivot.getX(), -pivot.getY(), -pivot.getZ()));
            BlockPos world = pos.offset(rel.getX() + pivot.getX(), rel.getY() + pivot.getY(), rel.getZ() + pivot.getZ());
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(world)) continue;
            placed |= level.setBlock(world, info.state(), flags);
        }
        return placed;
    }
}
