// Stand-in for the host (Minecraft): one state of a block. States are canonical, so equal
// states are the same object.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().getState(changed);
    }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

    public boolean isAir() { return owner.properties().air; }

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    /**
     * Any block marked liquid reports water here, while Minecraft reads the fluid from the block
     * and its state.
     */
    public FluidState getFluidState() { return owner.properties().liquid ? FluidState.WATER : FluidState.EMPTY; }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    /** Solid to walk into, or holding a fluid: what the motion-blocking heightmaps count. */
    public boolean blocksMotion() { return owner.properties().hasCollision || owner.properties().liquid; }

    @Override
    public String toString() {
        StringBuilder props = new StringBuilder();
        values.forEach((p, v) -> props.append(props.isEmpty() ? "[" : ",").append(p.getName()).append('=').append(v));
        return BuiltInRegistries.BLOCK.getKey(owner) + (props.isEmpty() ? "" : props + "]");
    }
}
