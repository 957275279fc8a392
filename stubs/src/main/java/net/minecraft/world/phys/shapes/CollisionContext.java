// Stand-in for the host (Minecraft): who asks for a shape; the stand-in has no entities to tell apart.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {}
