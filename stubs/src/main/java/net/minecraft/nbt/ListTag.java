// Stand-in for the host (Minecraft): an NBT list of one element type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Object> values = new ArrayList<>();

    /**
     * No element-type check here, unlike Minecraft, which throws on a mismatch.
     */
    public void add(Tag tag) { values.add(tag); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public CompoundTag getCompound(int i) { return values.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public int getInt(int i) { return values.get(i) instanceof Number n ? n.intValue() : 0; }

    int elementType() { return values.isEmpty() ? 0 : NbtIo.typeOf(values.getFirst()); }
}
