// Stand-in for the host (Minecraft): a block's shape, here one box in block units.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public record VoxelShape(AABB box) {}
