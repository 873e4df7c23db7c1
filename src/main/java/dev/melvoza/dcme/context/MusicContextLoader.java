package dev.melvoza.dcme.context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import dev.melvoza.dcme.DcmeConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumerates and parses music context definitions. Contexts come from the client's resource
 * manager, which aggregates all loaded resource packs into one view. Users can override contexts
 * from their config folder at {@code config/dcme/contexts/}. Definitions are sorted once, at load.
 */
public class MusicContextLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger("dcme");
  private static final Gson GSON = new GsonBuilder().create();
  private static final String RESOURCE_PREFIX = "music_contexts";

  /** User-editable override folder - always searched. */
  private static final Path CONFIG_CONTEXTS_DIR =
      FabricLoader.getInstance().getConfigDir().resolve("dcme").resolve("contexts");

  /**
   * JSON keys of the public, non-static, non-transient fields, collected via reflection from the
   * POJO classes, so the unknown-field warning cannot drift out of sync with the actual schema.
   */
  private static final Set<String> CONTEXT_KEYS = jsonKeysOf(MusicContext.class);

  private static final Set<String> CONDITION_KEYS = jsonKeysOf(MusicContextConditions.class);

  /**
   * Replaced by a new list on every load and never changed after it is sorted, so a list returned
   * by getContexts before a reload keeps its old contents.
   */
  private List<MusicContext> contexts = new ArrayList<>();

  public void load() {
    // Keyed by id, insertion-ordered, so a later definition under an existing id overrides
    // it instead of adding a duplicate - resource packs first, then the config folder.
    Map<String, MusicContext> contextMap = new LinkedHashMap<>();

    // Order matters: the config folder is read second, so its definitions replace resource-pack
    // ones with the same id.
    loadFromResourceManager(contextMap);
    loadFromConfigFolder(contextMap);

    // Disabled and trackless contexts are dropped only after merging, so a config override with
    // enabled false suppresses a resource-pack context of the same id.
    contexts = new ArrayList<>();
    for (MusicContext ctx : contextMap.values()) {
      if (!ctx.enabled) {
        LOGGER.info("[dcme] Context '{}' is disabled", ctx.id);
        continue;
      }
      if (ctx.tracks == null || ctx.tracks.isEmpty()) {
        LOGGER.warn("[dcme] Context '{}' has no tracks, skipping", ctx.id);
        continue;
      }
      contexts.add(ctx);
    }

    // Uses MusicContext's own ordering; the resolver takes the first match in this order, so this
    // sort decides which context wins.
    Collections.sort(contexts);

    LOGGER.info("[dcme] Loaded {} active music contexts", contexts.size());
    for (MusicContext ctx : contexts) {
      LOGGER.debug("[dcme]   {} (priority {})", ctx.id, ctx.priority);
    }
  }

  /** Collects {@code music_contexts/*.json} from every loaded resource pack. */
  private void loadFromResourceManager(Map<String, MusicContext> contextMap) {
    class_310 client = class_310.method_1551();
    // Without a client or resource manager only resource packs are skipped; the config folder is
    // still read.
    if (client == null || client.method_1478() == null) {
      LOGGER.warn("[dcme] Resource manager not available, skipping resource loading");
      return;
    }

    Map<class_2960, class_3298> resources =
        client
            .method_1478()
            .method_14488(RESOURCE_PREFIX, id -> id.method_12832().endsWith(".json"));

    for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
      class_2960 resourceId = entry.getKey();
      try (InputStream is = entry.getValue().method_14482();
          InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {

        // Parsed to a tree first so the raw keys stay available for the unknown-field warning,
        // then bound to the POJO from that tree.
        JsonObject raw = GSON.fromJson(reader, JsonObject.class);
        MusicContext ctx = GSON.fromJson(raw, MusicContext.class);

        // A definition without an id is skipped without any log line.
        if (ctx != null && ctx.id != null) {
          warnUnknownFields(raw, resourceId.toString());
          if (ctx.conditions != null) {
            // Conditions are normalized once here, before the context is stored, not on every
            // evaluation.
            ctx.conditions.normalize();
          }
          MusicContext previous = contextMap.put(ctx.id, ctx);
          if (previous != null) {
            // Overriding between resource packs is allowed, but make collisions visible.
            LOGGER.warn(
                "[dcme] Context id '{}' is defined more than once - {} replaced the previous"
                    + " definition",
                ctx.id,
                resourceId);
          }
          LOGGER.info("[dcme] Loaded context '{}' from {}", ctx.id, resourceId);
        }
      } catch (IOException | JsonSyntaxException e) {
        // One broken file is logged and skipped; the remaining resources still load.
        LOGGER.error("[dcme] Failed to load context from {}", resourceId, e);
      }
    }
  }

  /** Reads every user override from {@code config/dcme/contexts/}. */
  private void loadFromConfigFolder(Map<String, MusicContext> contextMap) {
    // A missing folder is not an error, and nothing is created.
    if (!Files.isDirectory(CONFIG_CONTEXTS_DIR)) {
      return;
    }
    // Only top-level *.json files are read. Subfolders are not searched. If two files share an id,
    // the one listed last wins, and listing order is unspecified.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(CONFIG_CONTEXTS_DIR, "*.json")) {
      for (Path file : stream) {
        try {
          // Same comment-tolerant reading as the config file.
          String raw = Files.readString(file, StandardCharsets.UTF_8);
          String json = DcmeConfig.stripComments(raw);
          JsonObject rawJson = GSON.fromJson(json, JsonObject.class);
          MusicContext ctx = GSON.fromJson(rawJson, MusicContext.class);
          if (ctx != null && ctx.id != null) {
            warnUnknownFields(rawJson, file.getFileName().toString());
            if (ctx.conditions != null) {
              ctx.conditions.normalize();
            }
            // Overriding from the config folder is expected, so it is logged at info, unlike
            // resource-pack collisions, which warn.
            if (contextMap.containsKey(ctx.id)) {
              LOGGER.info("[dcme] Config folder overrides context '{}'", ctx.id);
            }
            contextMap.put(ctx.id, ctx); // override by id
            LOGGER.debug("[dcme] Loaded context '{}' from config folder", ctx.id);
          }
        } catch (IOException | JsonSyntaxException e) {
          LOGGER.error("[dcme] Failed to load context from {}", file.getFileName(), e);
        }
      }
    } catch (IOException e) {
      // If the folder cannot be scanned, contexts already loaded from resource packs are kept.
      LOGGER.error("[dcme] Failed to scan contexts config directory", e);
    }
  }

  /**
   * Unknown context or condition keys are silently ignored by Gson, so a typo makes a context
   * never fire without any feedback. Warn on every key that is not part of the schema.
   */
  private static void warnUnknownFields(JsonObject root, String source) {
    if (root == null) {
      return;
    }
    for (String key : root.keySet()) {
      if (!CONTEXT_KEYS.contains(key)) {
        LOGGER.warn(
            "[dcme] {}: unknown field '{}' - it is IGNORED. Known fields: {}",
            source,
            key,
            CONTEXT_KEYS);
      }
    }
    // Condition keys are checked only when conditions is a JSON object.
    JsonElement cond = root.get("conditions");
    if (cond != null && cond.isJsonObject()) {
      for (String key : cond.getAsJsonObject().keySet()) {
        if (!CONDITION_KEYS.contains(key)) {
          LOGGER.warn(
              "[dcme] {}: unknown condition '{}' - it is IGNORED. Known conditions: {}",
              source,
              key,
              CONDITION_KEYS);
        }
      }
    }
  }

  /**
   * getFields returns only public fields, including inherited ones. Only the primary
   * SerializedName value is recorded, and alternate names are not.
   */
  private static Set<String> jsonKeysOf(Class<?> type) {
    Set<String> keys = new LinkedHashSet<>();
    for (Field f : type.getFields()) {
      int mods = f.getModifiers();
      if (Modifier.isStatic(mods) || Modifier.isTransient(mods)) {
        continue; // not part of the JSON schema
      }
      SerializedName sn = f.getAnnotation(SerializedName.class);
      keys.add(sn != null ? sn.value() : f.getName());
    }
    return keys;
  }

  /** All active contexts, in sorted order. */
  public List<MusicContext> getContexts() {
    // Returns the field itself, not a copy.
    return contexts;
  }
}
