/*
 * Reload listener that reads every JSON under splineroads/roadside in the active datapacks,
 * decodes each with RoadsideEntry.CODEC, and publishes the result as one immutable list for
 * RoadsidePlacer. onAddReloadListener registers a fresh instance, and each reload replaces the
 * whole list.
 */
package com.caltaro.splineroads.worldgen;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.slf4j.Logger;

/** Loads roadside decoration sets from datapacks under {@code splineroads/roadside}. */
public final class RoadsideRegistry extends SimpleJsonResourceReloadListener {

    private static final Logger LOG = LogUtils.getLogger();

    /** A gen-set tagged with its source id, so the placer can tell the builtin set from user sets. */
    public record Loaded(ResourceLocation id, RoadsideEntry entry) {
        /**
         * Any datapack file in the splineroads namespace counts as built-in and is switched off by
         * the config toggle.
         */
        public boolean builtin() {
            return this.id.getNamespace().equals("splineroads");
        }
    }

    /**
     * Volatile so worldgen threads see the list published by a reload. The list is swapped whole
     * and never mutated.
     */
    private static volatile List<Loaded> entries = List.of();

    public RoadsideRegistry() {
        super(new Gson(), "splineroads/roadside");
    }

    public static List<Loaded> entries() {
        return entries;
    }

    public static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener(new RoadsideRegistry());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager,
                         ProfilerFiller profiler) {
        List<Loaded> loaded = new ArrayList<>();
        for (var e : jsons.entrySet()) {
            // A file that fails to decode is logged with its id and skipped. If the codec yields a
            // partial result, that result is kept.
            RoadsideEntry.CODEC.parse(JsonOps.INSTANCE, e.getValue())
                .resultOrPartial(err -> LOG.error("[splineroads] bad roadside entry {}: {}", e.getKey(), err))
                .ifPresent(entry -> loaded.add(new Loaded(e.getKey(), entry)));
        }
        // A reload with no valid files leaves an empty list, which makes RoadsidePlacer.place
        // return at once.
        entries = List.copyOf(loaded);
        LOG.info("[splineroads] loaded {} roadside entries", loaded.size());
    }
}
