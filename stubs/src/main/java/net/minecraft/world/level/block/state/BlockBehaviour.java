// Stand-in for the host (Minecraft): a block's settings.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    public static class Properties {
        MapColor mapColor = MapColor.STONE;
        float destroyTime;
        float explosionResistance;
        boolean hasLoot = true;
        boolean canOcclude = true;
        boolean hasCollision = true;
        boolean replaceable;
        boolean liquid;
        boolean air;
        /**
         * Every position counts as a valid spawn by default here, whereas Minecraft's default asks
         * for a sturdy top face and low light emission.
         */
        StateArgumentPredicate<Object> isValidSpawn = (state, level, pos, type) -> true;
        StatePredicate isViewBlocking = (state, level, pos) -> true;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties noLootTable() { hasLoot = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<Object> predicate) { isValidSpawn = predicate; return this; }
        public Properties isViewBlocking(StatePredicate predicate) { isViewBlocking = predicate; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
    }
}
