// Stand-in for the host (Minecraft): an NBT tag. Compounds and lists are tags; their numbers
// and strings are kept as plain Java values.
package net.minecraft.nbt;

public interface Tag {
    int TAG_INT = 3;
    int TAG_COMPOUND = 10;
}
