// Stand-in for the host (Minecraft): the vanilla blocks that the mod, its data and the stand-in
// terrain name, registered with their tags.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable()));
    public static final Block STONE = solid("stone");
    public static final Block DIRT = solid("dirt");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block SAND = solid("sand");
    public static final Block WATER = register("water", new Block(Properties.of().liquid().noCollission().replaceable()));
    public static final Block ICE = register("ice", new Block(Properties.of()), BlockTags.ICE);
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(Properties.of().noCollission().replaceable()));
    public static final Block POPPY = register("poppy", new BushBlock(Properties.of().noCollission()), BlockTags.FLOWERS);
    public static final Block OAK_SAPLING = register("oak_sapling", new BushBlock(Properties.of().noCollission()), BlockTags.SAPLINGS);
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(Properties.of().noCollission()));
    public static final Block CACTUS = solid("cactus");
    public static final Block VINE = register("vine", new Block(Properties.of().noCollission().replaceable()));
    public static final Block BAMBOO = solid("bamboo");
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(Properties.of().noCollission()));
    public static final Block STONE_BRICKS = solid("stone_bricks");
    public static final Block STONE_BRICK_WALL = joining("stone_brick_wall");

    public static final Block OAK_PLANKS = solid("oak_planks");
    public static final Block OAK_FENCE = joining("oak_fence");
    public static final Block OAK_LOG = log("oak");
    public static final Block SPRUCE_PLANKS = solid("spruce_planks");
    public static final Block SPRUCE_FENCE = joining("spruce_fence");
    public static final Block SPRUCE_LOG = log("spruce");
    public static final Block BIRCH_PLANKS = solid("birch_planks");
    public static final Block BIRCH_FENCE = joining("birch_fence");
    public static final Block BIRCH_LOG = log("birch");
    public static final Block JUNGLE_PLANKS = solid("jungle_planks");
    public static final Block JUNGLE_FENCE = joining("jungle_fence");
    public static final Block JUNGLE_LOG = log("jungle");
    public static final Block ACACIA_PLANKS = solid("acacia_planks");
    public static final Block ACACIA_FENCE = joining("acacia_fence");
    public static final Block ACACIA_LOG = log("acacia");
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks");
    public static final Block DARK_OAK_FENCE = joining("dark_oak_fence");
    public static final Block DARK_OAK_LOG = log("dark_oak");
    public static final Block MANGROVE_PLANKS = solid("mangrove_planks");
    public static final Block MANGROVE_FENCE = joining("mangrove_fence");
    public static final Block MANGROVE_LOG = log("mangrove");
    public static final Block CHERRY_PLANKS = solid("cherry_planks");
    public static final Block CHERRY_FENCE = joining("cherry_fence");
    public static final Block CHERRY_LOG = log("cherry");

    static {
        // Leaves of each wood, and the road materials' other blocks, which are reached by id.
        for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"))
            register(wood + "_leaves", new Block(Properties.of().noOcclusion()), BlockTags.LEAVES);
        for (String id : List.of("mossy_stone_bricks", "deepslate", "deepslate_bricks", "deepslate_tiles",
                "cobbled_deepslate", "cobblestone", "mossy_cobblestone", "bricks", "sandstone", "smooth_sandstone",
                "red_sandstone", "smooth_red_sandstone", "blackstone", "polished_blackstone_bricks", "nether_bricks",
                "end_stone", "end_stone_bricks", "prismarine", "prismarine_bricks", "tuff", "tuff_bricks",
                "packed_mud", "mud_bricks", "coarse_dirt", "lantern", "glowstone"))
            solid(id);
        for (String id : List.of("mossy_stone_brick_wall", "deepslate_brick_wall", "deepslate_tile_wall",
                "cobblestone_wall", "mossy_cobblestone_wall", "brick_wall", "sandstone_wall", "red_sandstone_wall",
                "polished_blackstone_brick_wall", "nether_brick_wall", "end_stone_brick_wall", "prismarine_wall",
                "tuff_brick_wall", "mud_brick_wall"))
            joining(id);
    }

    private Blocks() {}

    /**
     * Each block made here keeps the Properties defaults, so its hardness and blast resistance are
     * 0; in Minecraft, stone for example has its own strength values.
     */
    private static Block solid(String id) { return register(id, new Block(Properties.of())); }

    /**
     * Fences and walls both become CrossCollisionBlock here, whereas Minecraft makes walls a
     * WallBlock with low and tall sides and an up property.
     */
    private static Block joining(String id) { return register(id, new CrossCollisionBlock(Properties.of().noOcclusion())); }

    /**
     * Logs are plain blocks with no axis property here, unlike Minecraft's logs, which are rotated
     * pillar blocks.
     */
    private static Block log(String wood) { return register(wood + "_log", new Block(Properties.of()), BlockTags.LOGS); }

    @SafeVarargs
    private static Block register(String id, Block block, TagKey<Block>... tags) {
        Holder.Reference<Block> holder = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
        // Tags are bound here as each block is registered, while Minecraft loads block tags from
        // data pack tag files.
        for (TagKey<Block> tag : tags) BuiltInRegistries.BLOCK.bindTag(tag, holder);
        return block;
    }
}
