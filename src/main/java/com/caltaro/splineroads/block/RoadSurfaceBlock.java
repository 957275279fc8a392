package com.caltaro.splineroads.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A road layer: a slab of the road's material {@link #HEIGHT} sixteenths of a block tall, laid on
 * top of the surface block where the road's height is fractional, so the road rises smoothly
 * between whole blocks.
 */
public class RoadSurfaceBlock extends Block {
    /** Layer height in sixteenths of a block. The baker sets 1 to 15; 16 is a full block. */
    public static final IntegerProperty HEIGHT = IntegerProperty.create("height", 1, 16);

    /** One shape per height, indexed by the height itself. */
    private static final VoxelShape[] SHAPES = new VoxelShape[17];

    static {
        for (int h = 1; h <= 16; h++) SHAPES[h] = Block.box(0, 0, 0, 16, h, 16);
    }

    public RoadSurfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HEIGHT, 16));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HEIGHT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(HEIGHT)];
    }
}
