// Stand-in for the host (Minecraft): the steps in which features and structures generate.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {}

    public enum Decoration {
        SURFACE_STRUCTURES,
        TOP_LAYER_MODIFICATION
    }
}
