package dev.melvoza.dcme.registry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers dcme custom sound events from bundled data.
 *
 * <p>Reads the bundled {@code assets/dcme/sounds.json} resource and registers a
 * {@link class_3414} sound event in the "dcme" namespace for each entry path.
 *
 * <p>Fallback behavior: if sounds.json is absent, calls to
 * {@link #getByPath(String)} return {@code null} until an event is created
 * on demand through {@link #getByIdentifier(String)}.
 */
public class DcmeSoundEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

    /** Holder map: path ↔ sound event. */
    private static final Map<String, class_3414> ALL = new LinkedHashMap<>();

    private static final Gson GSON = new Gson();

    /**
     * Call once during mod initialization.
     * Reads assets/dcme/sounds.json and registers a sound event for each entry.
     */
    public static void init() {
        try (InputStream is = DcmeSoundEvents.class
                .getResourceAsStream("/assets/dcme/sounds.json")) {
            // A missing file is not an error. ALL stays empty and getByIdentifier fills it lazily.
            if (is == null) {
                LOGGER.info("[dcme] No sounds.json in mod JAR - sound events will be registered on-demand from resource packs");
                return;
            }
            JsonObject root = GSON.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), JsonObject.class);

            // Each top-level key becomes one path. The entry values are not read here.
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String path = entry.getKey();
                // Identifier targeting the "dcme" namespace
                class_2960 id = new class_2960("dcme", path);
                class_3414 event = class_3414.method_47908(id);
                ALL.put(path, event);
                class_2378.method_10230(class_7923.field_41172, id, event);
            }

            LOGGER.info("[dcme] Registered {} sound events from sounds.json", ALL.size());
        } catch (Exception e) {
            // Any failure ends the loop early. Entries already put in ALL stay there, including
            // one whose registration threw. Only the message is logged, not the stack trace.
            LOGGER.error("[dcme] Failed to parse sounds.json: {}", e.getMessage());
        }
    }

    /**
     * Look up a registered dcme sound event by its path (e.g. "music.overworld.white_caviar").
     *
     * @return the sound event or {@code null} if not registered.
     */
    public static class_3414 getByPath(String path) {
        return ALL.get(path);
    }

    /**
     * Look up a sound event by its full identifier string, e.g. "dcme:music.overworld.white_caviar".
     * Strips the leading "dcme:" prefix if present.
     *
     * @return for the "dcme" namespace, the known sound event or a freshly created one;
     *     for other namespaces, the registry entry, or {@code null} if the identifier is invalid.
     */
    public static class_3414 getByIdentifier(String fullId) {
        // The prefix match is case-sensitive, so any other casing takes the registry branch below.
        if (fullId.startsWith("dcme:")) {
            String path = fullId.substring("dcme:".length());
            class_3414 existing = ALL.get(path);
            if (existing != null) return existing;
            // Not pre-registered: create the event on demand so sounds from resource packs can still be used
            class_2960 id = new class_2960("dcme", path);
            class_3414 event = class_3414.method_47908(id);
            // Caching before the check below means the warning fires at most once per path, and
            // later calls return this same instance. Events made here go only into ALL; nothing
            // here adds them to the registry.
            ALL.put(path, event);
            // Cross-check the path against what SoundManager has actually loaded.
            // If no resource pack declares the sound, the identifier resolves but
            // playback is silent - warned once per key since the event is cached above.
            if (!isKnownToSoundManager(id)) {
                LOGGER.warn("[dcme] Sound '{}' is referenced by a music context but NO loaded resource pack declares it in assets/dcme/sounds.json - it will be SILENT", fullId);
            }
            return event;
        }
        // Other namespace - resolve via the sound event registry
        class_2960 id = class_2960.method_12829(fullId);
        if (id != null) {
            return class_7923.field_41172.method_10223(id);
        }
        return null;
    }

    /**
     * Defensive client-side check: returns {@code true} if Minecraft's
     * SoundManager has sounds loaded for the given id.
     * Returns {@code true} on any error path or when the client or its
     * SoundManager is unavailable, so no spurious warning is logged.
     */
    private static boolean isKnownToSoundManager(class_2960 id) {
        try {
            class_310 client = class_310.method_1551();
            // A missing client or sound manager counts as known, so no warning is logged.
            if (client == null || client.method_1483() == null) return true;
            return client.method_1483().method_4869(id) != null;
        } catch (Throwable t) {
            return true; // log nothing if SoundManager isn't available
        }
    }

    /**
     * All currently registered sound events.
     */
    public static Map<String, class_3414> getAll() {
        return ALL;
    }
}
