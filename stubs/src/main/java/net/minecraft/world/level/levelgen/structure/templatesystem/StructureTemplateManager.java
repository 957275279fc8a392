// Stand-in for the host (Minecraft): loads structure templates from data/<ns>/structure/<path>.nbt
// in the mod's resources and the world's datapacks.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new ConcurrentHashMap<>();

    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    /**
     * Searches only the resources, where vanilla also checks the world's generated structures; a
     * read error gives an empty result silently, where vanilla logs it.
     */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        return cache.computeIfAbsent(id, k -> {
            Optional<Path> file = resources.getResource(
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
            if (file.isEmpty()) return Optional.empty();
            try (InputStream in = Files.newInputStream(file.get())) {
                StructureTemplate template = new StructureTemplate();
                template.load(NbtIo.readCompressed(in));
                return Optional.of(template);
            } catch (IOException e) {
                return Optional.empty();
            }
        });
    }
}
