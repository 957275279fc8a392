// Stand-in for the host (NeoForge): the generic config screen. With no renderer, opening it prints
// its title and each option of the mod's configs: its label, looked up in the mod's en_us lang
// file under <modid>.configuration.<option>, and its current value.
package net.neoforged.neoforge.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final JsonObject lang;

    /**
     * The parent screen is ignored here, while NeoForge's screen returns to it when closed.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        this(mod, readLang(mod.getModId()));
    }

    private ConfigurationScreen(ModContainer mod, JsonObject lang) {
        super(Component.literal(translate(lang, mod.getModId() + ".configuration.title")));
        this.mod = mod;
        this.lang = lang;
    }

    /**
     * Labels come only from the bundled en_us file here, whatever the game language, while
     * NeoForge looks them up in the selected language.
     */
    private static JsonObject readLang(String modId) {
        try (InputStream in = ConfigurationScreen.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json")) {
            return in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String translate(JsonObject lang, String key) {
        return lang.has(key) ? lang.get(key).getAsString() : key;
    }

    @Override
    protected void init() {
        System.out.println(getTitle().getString());
        for (ModConfig config : mod.getConfigs()) {
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                System.out.println("  " + translate(lang, mod.getModId() + ".configuration." + value.getPath())
                        + " (" + value.getPath() + "): " + value.get());
            }
        }
    }
}
