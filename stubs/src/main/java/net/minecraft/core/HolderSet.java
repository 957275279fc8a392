// Stand-in for the host (Minecraft): a set of registry entries, such as a structure's biomes.
package net.minecraft.core;

import java.util.Set;

public record HolderSet<T>(Set<Holder<T>> contents) {
    public boolean contains(Holder<T> holder) { return contents.contains(holder); }
}
