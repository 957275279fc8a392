// Stand-in for the host (Minecraft): the kinds of saved data that the host upgrades between
// versions; the stand-in upgrades nothing.
package net.minecraft.util.datafix;

public enum DataFixTypes {}
