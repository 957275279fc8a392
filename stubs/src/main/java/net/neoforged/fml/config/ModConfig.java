// Stand-in for the host (NeoForge): a mod's config file, <game dir>/config/<modid>-<type>.toml.
// Loading writes every option with its comment and default when the file is new, and puts an
// option that is missing, unreadable or out of range back to its default.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfig.class);

    /**
     * Only COMMON exists in this stub, while NeoForge's ModConfig.Type also has CLIENT, SERVER and
     * STARTUP.
     */
    public enum Type {
        COMMON
    }

    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.spec = spec;
        this.fileName = container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public ModConfigSpec getSpec() { return spec; }

    public void load(Path configFolder) {
        Path file = configFolder.resolve(fileName);
        CommentedConfig data = CommentedConfig.inMemory();
        boolean rewrite = true;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                data = new TomlParser().parse(reader);
                rewrite = false;
            } catch (ParsingException | IOException e) {
                LOGGER.warn("Config file {} could not be read, so it is written anew with the defaults", file, e);
            }
        }
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) rewrite |= value.load(data);
        if (!rewrite) return;
        try {
            Files.createDirectories(configFolder);
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(data, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write config file " + file, e);
        }
    }
}
