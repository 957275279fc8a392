// Stand-in for the host (Minecraft): reads every JSON file under data/<ns>/<directory>/ and
// hands them, by id, to apply(); a file that isn't valid JSON is logged and left out.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);

    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> jsons = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Path> e : manager.listResources(directory, ".json").entrySet()) {
            try (Reader reader = Files.newBufferedReader(e.getValue())) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json != null) jsons.put(e.getKey(), json);
            } catch (IOException | JsonParseException ex) {
                LOGGER.error("Couldn't parse data file {} from {}", e.getKey(), e.getValue(), ex);
            }
        }
        apply(jsons, manager, ProfilerFiller.EMPTY);
    }
}
