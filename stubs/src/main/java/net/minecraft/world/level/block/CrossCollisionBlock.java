// Stand-in for the host (Minecraft): fences and walls, which join their neighbours on each side.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");

    public CrossCollisionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the four sides are added, so each block has 16 states; Minecraft's
        // CrossCollisionBlock also has a waterlogged property, which doubles that count.
        builder.add(NORTH, EAST, SOUTH, WEST);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos) {
        return state.setValue(NORTH, connects(level, pos, Direction.NORTH))
                .setValue(EAST, connects(level, pos, Direction.EAST))
                .setValue(SOUTH, connects(level, pos, Direction.SOUTH))
                .setValue(WEST, connects(level, pos, Direction.WEST));
    }

    /** Joins another fence or wall, or a solid block. */
    private static boolean connects(LevelAccessor level, BlockPos pos, Direction side) {
        BlockState neighbour = level.getBlockState(pos.offset(side.getStepX(), 0, side.getStepZ()));
        return neighbour.getBlock() instanceof CrossCollisionBlock
                || (neighbour.blocksMotion() && neighbour.getFluidState().isEmpty() && neighbour.canOcclude());
    }
}
