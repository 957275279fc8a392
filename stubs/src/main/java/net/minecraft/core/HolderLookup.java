// Stand-in for the host (Minecraft): access to registries, handed to saved data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
