// Stand-in for the host (Minecraft): mirroring of a structure template.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE
}
