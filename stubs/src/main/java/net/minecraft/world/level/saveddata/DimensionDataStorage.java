// Stand-in for the host (Minecraft): a level's saved data, kept in <world>/data/<id>.dat as
// gzipped NBT; loaded through the factory on first use, written back on save when dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        // Ignores the factory's data-fix type, so files are never upgraded, and a read error
        // throws where vanilla logs it and starts with fresh data.
        return (T) cache.computeIfAbsent(id, k -> {
            Path file = dataFolder.resolve(id + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try (InputStream in = Files.newInputStream(file)) {
                return factory.deserializer().apply(NbtIo.readCompressed(in).getCompound("data"), registries);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not load saved data " + file, e);
            }
        });
    }

    public void save() throws IOException {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), registries));
            // Writes a fixed DataVersion, where vanilla writes the running game's.
            root.putInt("DataVersion", 3955);
            NbtIo.writeCompressed(root, dataFolder.resolve(e.getKey() + ".dat"));
            e.getValue().setDirty(false);
        }
    }
}
