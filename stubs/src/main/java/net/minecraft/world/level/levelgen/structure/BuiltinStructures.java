// Stand-in for the host (Minecraft): keys of vanilla structures the mod names.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinStructures {
    /**
     * Only two keys here; the vanilla class holds one for every built-in structure.
     */
    public static final ResourceKey<Structure> PILLAGER_OUTPOST = create("pillager_outpost");
    public static final ResourceKey<Structure> WOODLAND_MANSION = create("mansion");

    private BuiltinStructures() {}

    private static ResourceKey<Structure> create(String name) {
        return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name));
    }
}
