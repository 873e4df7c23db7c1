package dev.melvoza.dcme;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DCME configuration — loaded from and saved to {@code config/dcme.json} via GSON.
 *
 * <h3>Behavior</h3>
 * <ul>
 *   <li>On first run (no config file), writes a default dcme.json</li>
 *   <li>On load, validates all values and normalizes to canonical form</li>
 *   <li>Out-of-range values are clamped with a warning; invalid mode names are reset to defaults</li>
 *   <li>After every load, re-saves the normalized JSON</li>
 *   <li>If the file is corrupt, logs error and writes fresh defaults</li>
 * </ul>
 */
public class DcmeConfig {

    /** Slf4j logger for config operations. */
    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Path to the config file within Fabric's config directory. */
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("dcme.json");

    // ─── Singleton ──────────────────────────────────────────────────────────

    private static DcmeConfig INSTANCE;

    // ─── Fields ─────────────────────────────────────────────────────────────

    // Config version — used for migration
    public int configVersion = 6; // v6: removed minPlayTimeSeconds

    public boolean enabled = true;
    public boolean debugLogging = false;

    // ── Audio ──
    public float masterVolume = 0.8f;
    public int fadeInMs = 4000;
    public int fadeOutMs = 5000;
    public int gapBetweenTracksSecondsMin = 60;
    public int gapBetweenTracksSecondsMax = 180;
    public int antiRepeatCount = 2;
    public String fadeCurve = "smooth"; // "exponential", "linear", "smooth"

    /**
     * How audio transitions between context changes.
     * <ul>
     *   <li>{@code "crossfade"} — smooth fade between tracks (default)</li>
     *   <li>{@code "gap"} — silent gap between tracks, no crossfade</li>
     *   <li>{@code "hybrid"} — crossfade for same-group transitions,
     *       silent gap for cross-group transitions</li>
     * </ul>
     */
    public String contextTransitionMode = "crossfade";

    // ── Combat Detection ──
    /** Enable combat detection. */
    public boolean combatEnabled = true;
    /** Radius in blocks for the combat scan. */
    public int combatDetectionRadius = 24;
    public int pvpTimeoutSeconds = 5;
    public boolean pvpTeamProtection = true;

    // ── Boss Detection ──
    public boolean bossEnabled = true;
    /** Radius in blocks. */
    public int bossDetectionRadius = 64;
    public int bossScanIntervalTicks = 40;
    /** Detect modded bosses via boss bar HUD element. */
    public boolean bossBarsEnabled = true;

    // ── Third-party Music Blocking ──
    /**
     * Mod namespaces whose music should be blocked from playing.
     * DCME tracks always play regardless of this list.
     * <p>Examples: {@code ["aquamirae"]} to block Aquamirae music.
     * Use {@code ["*"]} to block ALL non-DCME music.
     * Leave empty to block nothing; a missing list defaults to {@code ["*"]}.</p>
     */
    public java.util.List<String> blockedMusicNamespaces;

    /**
     * Specific sound IDs that should NOT be blocked (allow-list).
     * <p>Example: {@code ["minecraft:music_disc.cat"]} to allow a specific vanilla music disc.</p>
     */
    public java.util.List<String> allowedMusicSounds;

    // ── Context Toggles ──
    // Each key corresponds to a context ID or mapped toggle name.
    public java.util.Map<String, Boolean> contextToggles;

    // Legacy fields — kept for migration detection only. Not saved to JSON.
    // Populated by GSON from pre-v5 configs and read once during migration in validate().
    boolean menuMusicEnabled = true;
    boolean overworldDayEnabled = true;
    boolean overworldNightEnabled = true;
    boolean dawnEnabled = true;
    boolean duskEnabled = true;
    boolean deepDarkEnabled = true;
    boolean rainEnabled = true;
    boolean combatMusicEnabled = true;
    boolean wardenCombatMusicEnabled = true;
    boolean enderDragonMusicEnabled = true;
    boolean witherMusicEnabled = true;
    boolean elderGuardianMusicEnabled = true;
    boolean creditsMusicEnabled = true;
    boolean undergroundMusicEnabled = true;
    boolean netherMusicEnabled = true;
    boolean endMusicEnabled = true;
    int minPlayTimeSeconds = 0; // Removed in v6 — still parsed from older files

    // ── Time Thresholds (MC ticks: 0-24000) ──
    public int dawnStart = 22800;
    public int dawnEnd = 1000;
    public int duskEnd = 13500;
    public int duskStart = 11500;

    // ── Low Health (configurable threshold) ──
    public float lowHealthThreshold = 4.0f; // half-hearts (4 = 2 hearts)

    // ─── Public API ─────────────────────────────────────────────────────────

    /** Returns the singleton config, loading from disk if necessary. */
    public static DcmeConfig get() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    /**
     * Check whether a specific context is enabled.
     * Returns true if the context is not in the toggle map (newly discovered contexts default to enabled).
     *
     * @param contextId the context ID (e.g., "menu", "boss_ender_dragon", "combat_warden")
     * @return whether this context should be allowed to play
     */
    public boolean isContextEnabled(String contextId) {
        if (contextToggles == null) return true; // no toggle map = all enabled
        return contextToggles.getOrDefault(contextId, true); // unknown = enabled
    }

    /**
     * Ensure a context has a toggle entry (creates one defaulting to true if missing).
     * Call this when new contexts are discovered so the config file shows them.
     *
     * @param contextId the context ID to ensure
     * @return true if a new entry was added, false if it already existed
     */
    public boolean ensureContextToggle(String contextId) {
        if (contextToggles == null) {
            contextToggles = new java.util.LinkedHashMap<>();
        }
        if (!contextToggles.containsKey(contextId)) {
            contextToggles.put(contextId, true); // default enabled
            return true;
        }
        return false;
    }


    /**
     * Check if a music sound ID should be blocked.
     * DCME tracks always play regardless of blocking lists.
     */
    public boolean shouldBlockMusic(String soundId) {
        // Missing or empty block list blocks nothing
        if (blockedMusicNamespaces == null || blockedMusicNamespaces.isEmpty()) {
            return false;
        }

        // Check allow-list (exact sound IDs bypass blocking)
        if (allowedMusicSounds != null) {
            for (String allowed : allowedMusicSounds) {
                if (soundId.equals(allowed)) return false;
            }
        }

        // Extract namespace (prefix before colon)
        String namespace = soundId.contains(":") ? soundId.split(":")[0] : "minecraft";

        // DCME's own tracks are never blocked
        if ("dcme".equals(namespace)) return false;

        // Check if namespace is blocked
        for (String blocked : blockedMusicNamespaces) {
            if ("*".equals(blocked)) return true; // block ALL non-DCME music
            if (namespace.equals(blocked)) return true;
        }

        return false;
    }

    /** Load config from disk, or create defaults if missing/corrupt. */
    public static DcmeConfig load() {
        if (Files.exists(CONFIG_PATH)) {
            try {
                String raw = Files.readString(CONFIG_PATH);
                // Strip single-line // comments before parsing
                String json = stripComments(raw);
                INSTANCE = GSON.fromJson(json, DcmeConfig.class);
                if (INSTANCE == null) {
                    LOGGER.warn("[dcme] Config file was empty, using defaults");
                    INSTANCE = new DcmeConfig();
                }
                // Always validate and re-save to normalize the file
                INSTANCE.validate();
                INSTANCE.save();
                LOGGER.info("[dcme] Config loaded from {}", CONFIG_PATH);
            } catch (Exception e) {
                // Any parse error (corrupt JSON, bad types, etc.) → safe defaults
                LOGGER.error("[dcme] Failed to load config, using defaults", e);
                INSTANCE = new DcmeConfig();
                INSTANCE.validate();
                INSTANCE.save();
            }
        } else {
            // File doesn't exist — create defaults with normalized values + comments
            LOGGER.info("[dcme] No config file found, creating defaults at {}", CONFIG_PATH);
            INSTANCE = new DcmeConfig();
            INSTANCE.validate();
            INSTANCE.save();
        }
        return INSTANCE;
    }

    /** Save the current config state to disk as JSON with // comments. */
    public void save() {
        try {
            String json = toCommentedJson();
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, json);
        } catch (IOException e) {
            LOGGER.error("[dcme] Failed to save config", e);
        }
    }

    // ─── Validation ─────────────────────────────────────────────────────────

    /** Clamp values to valid ranges, reset invalid modes and migrate legacy fields. */
    private void validate() {
        masterVolume = clamp("masterVolume", masterVolume, 0f, 1f);
        fadeInMs = clampInt("fadeInMs", fadeInMs, 0, 30000);
        fadeOutMs = clampInt("fadeOutMs", fadeOutMs, 0, 30000);
        gapBetweenTracksSecondsMin = clampInt("gapBetweenTracksSecondsMin", gapBetweenTracksSecondsMin, 0, 3600);
        gapBetweenTracksSecondsMax = clampInt("gapBetweenTracksSecondsMax", gapBetweenTracksSecondsMax, 0, 3600);
        if (gapBetweenTracksSecondsMax < gapBetweenTracksSecondsMin) {
            LOGGER.warn("[dcme] gapBetweenTracksSecondsMax ({}) < min ({}), swapping",
                    gapBetweenTracksSecondsMax, gapBetweenTracksSecondsMin);
            int tmp = gapBetweenTracksSecondsMax;
            gapBetweenTracksSecondsMax = gapBetweenTracksSecondsMin;
            gapBetweenTracksSecondsMin = tmp;
        }
        antiRepeatCount = clampInt("antiRepeatCount", antiRepeatCount, 0, 50);
        combatDetectionRadius = clampInt("combatDetectionRadius", combatDetectionRadius, 8, 64);
        bossDetectionRadius = clampInt("bossDetectionRadius", bossDetectionRadius, 16, 256);
        bossScanIntervalTicks = clampInt("bossScanIntervalTicks", bossScanIntervalTicks, 1, 200);

        // Validate transition mode
        if (contextTransitionMode == null || !java.util.List.of("crossfade", "gap", "hybrid").contains(contextTransitionMode)) {
            LOGGER.warn("[dcme] Invalid contextTransitionMode '{}', defaulting to 'crossfade'", contextTransitionMode);
            contextTransitionMode = "crossfade";
        }

        // Validate fade curve
        if (fadeCurve == null || !java.util.List.of("smooth", "exponential", "linear").contains(fadeCurve)) {
            fadeCurve = "smooth";
        }

        // Validate third-party blocking lists
        if (blockedMusicNamespaces == null) {
            blockedMusicNamespaces = new java.util.ArrayList<>(java.util.List.of("*"));
        }
        if (allowedMusicSounds == null) {
            allowedMusicSounds = new java.util.ArrayList<>();
        }

        // ── Migration of pre-v5 configs: bool fields → contextToggles map ──
        if (configVersion < 5) {
            LOGGER.info("[dcme] Migrating config from version {} to 6", configVersion);

            // Convert legacy bool fields to contextToggles map
            contextToggles = new java.util.LinkedHashMap<>();
            contextToggles.put("menu", menuMusicEnabled);
            contextToggles.put("overworld_day", overworldDayEnabled);
            contextToggles.put("overworld_night", overworldNightEnabled);
            contextToggles.put("dawn", dawnEnabled);
            contextToggles.put("dusk", duskEnabled);
            contextToggles.put("overworld_underground", undergroundMusicEnabled);
            contextToggles.put("deep_dark", deepDarkEnabled);
            contextToggles.put("rain", rainEnabled);
            contextToggles.put("nether", netherMusicEnabled);
            contextToggles.put("the_end", endMusicEnabled);
            contextToggles.put("credits", creditsMusicEnabled);
            contextToggles.put("combat_generic", combatMusicEnabled);
            contextToggles.put("combat_warden", combatMusicEnabled && wardenCombatMusicEnabled);
            contextToggles.put("boss_ender_dragon", enderDragonMusicEnabled);
            contextToggles.put("boss_wither", witherMusicEnabled);
            contextToggles.put("boss_elder_guardian", elderGuardianMusicEnabled);

            LOGGER.info("[dcme] Migrated legacy context toggles to contextToggles map");
        }

        // v5 → v6 migration: removed minPlayTimeSeconds (no-op — field absorbed by GSON but unused)
        if (configVersion < 6) {
            LOGGER.info("[dcme] Migrating config to version 6 (removed minPlayTimeSeconds)");
        }

        configVersion = 6;
    }

    /** Clamp a float to [min, max], logging a warning if it was out of range. */
    private float clamp(String name, float value, float min, float max) {
        if (value < min || value > max) {
            float clamped = Math.max(min, Math.min(max, value));
            LOGGER.warn("[dcme] Config '{}' value {} out of range [{}, {}], corrected to {}",
                    name, value, min, max, clamped);
            return clamped;
        }
        return value;
    }

    /** Clamp an int to [min, max], logging a warning if it was out of range. */
    private int clampInt(String name, int value, int min, int max) {
        if (value < min || value > max) {
            int clamped = Math.max(min, Math.min(max, value));
            LOGGER.warn("[dcme] Config '{}' value {} out of range [{}, {}], corrected to {}",
                    name, value, min, max, clamped);
            return clamped;
        }
        return value;
    }

    // ─── Comment Support ────────────────────────────────────────────────────

    /**
     * Strip single-line {@code //} comments from a JSONC string.
     * Only strips comments outside of quoted strings to avoid
     * corrupting data like {@code "music://endermen"}.
     */
    public static String stripComments(String input) {
        StringBuilder sb = new StringBuilder();
        boolean inString = false;
        boolean escape = false;
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (escape) {
                // Previous char was backslash — this char is escaped
                sb.append(c);
                escape = false;
                i++;
            } else if (c == '\\' && inString) {
                // Inside a string, backslash escapes the next char
                sb.append(c);
                escape = true;
                i++;
            } else if (c == '"') {
                // Toggle string mode
                inString = !inString;
                sb.append(c);
                i++;
            } else if (!inString && c == '/' && i + 1 < input.length() && input.charAt(i + 1) == '/') {
                // Outside a string — skip to end of line (comment)
                while (i < input.length() && input.charAt(i) != '\n') {
                    i++;
                }
                // Keep the line break that ended the comment
                if (i < input.length()) {
                    sb.append('\n');
                    i++;
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Build a JSON string with {@code // comment} labels above the fields.
     */
    private String toCommentedJson() {
        java.util.List<String> entries = new java.util.ArrayList<>(); // comment-prefixed "key: value" entries

        // Header
        entries.add("  // ═══ DCME - Dynamic Contextual Music Engine ═══\n"
                + "  // Delete this file to reset to defaults.\n");

        // Config version — not user-editable
        entries.add(jsonInt("configVersion", this.configVersion,
                "Config version (do not edit)"));

        // ── Master Toggle ──
        entries.add(jsonBool("enabled", enabled, "Master switch"));
        entries.add(jsonBool("debugLogging", debugLogging, "Enable verbose logging for debugging"));

        // ── Audio Settings ──
        entries.add("\n  // ── Audio Settings ──\n");
        entries.add(jsonFloat("masterVolume", masterVolume,
                "Master volume (0.0 to 1.0), stacks with vanilla Music slider"));
        entries.add(jsonInt("fadeInMs", fadeInMs, "Fade durations in milliseconds"));
        entries.add(jsonInt("fadeOutMs", fadeOutMs, null));
        entries.add(jsonInt("gapBetweenTracksSecondsMin", gapBetweenTracksSecondsMin,
                "Silence between tracks (min/max in seconds, 0-3600)"));
        entries.add(jsonInt("gapBetweenTracksSecondsMax", gapBetweenTracksSecondsMax, null));
        entries.add(jsonInt("antiRepeatCount", antiRepeatCount,
                "Exclude N recent tracks from random selection"));
        entries.add(jsonString("fadeCurve", fadeCurve,
                "Fade curve: \"smooth\", \"exponential\", or \"linear\""));
        entries.add(jsonString("contextTransitionMode", contextTransitionMode,
                "Transition between contexts: \"crossfade\" (default), \"gap\" (silence between), \"hybrid\" (crossfade same group, gap between groups)"));

        // ── Combat Detection ──
        entries.add("\n  // ── Combat Detection ──\n");
        entries.add(jsonBool("combatEnabled", combatEnabled, null));
        entries.add(jsonInt("combatDetectionRadius", combatDetectionRadius,
                "Radius in blocks for combat scan"));
        entries.add(jsonInt("pvpTimeoutSeconds", pvpTimeoutSeconds,
                "Seconds a PvP hit keeps both players in combat"));
        entries.add(jsonBool("pvpTeamProtection", pvpTeamProtection,
                "Hits between teammates do not count as PvP"));

        // ── Boss Detection ──
        entries.add("\n  // ── Boss Detection ──\n");
        entries.add(jsonBool("bossEnabled", bossEnabled, null));
        entries.add(jsonInt("bossDetectionRadius", bossDetectionRadius, null));
        entries.add(jsonInt("bossScanIntervalTicks", bossScanIntervalTicks, null));
        entries.add(jsonBool("bossBarsEnabled", bossBarsEnabled,
                "Detect modded bosses via boss bar HUD"));

        // ── Third-party Music Blocking ──
        entries.add("\n  // ── Third-party Music Blocking ──\n"
                + "  // DCME blocks other mods from playing music (category MUSIC).\n"
                + "  // [\"*\"] = block ALL non-DCME music. [\"aquamirae\"] = block specific mod. [] = block nothing.\n");
        StringBuilder blockedJson = new StringBuilder("  \"blockedMusicNamespaces\": [");
        if (blockedMusicNamespaces != null && !blockedMusicNamespaces.isEmpty()) {
            for (int i = 0; i < blockedMusicNamespaces.size(); i++) {
                if (i > 0) blockedJson.append(", ");
                blockedJson.append("\"").append(blockedMusicNamespaces.get(i)).append("\"");
            }
        }
        blockedJson.append("]\n");
        entries.add(blockedJson.toString());

        StringBuilder allowedJson = new StringBuilder("  // Sound IDs that bypass blocking (e.g. [\"minecraft:music_disc.cat\"])\n"
                + "  \"allowedMusicSounds\": [");
        if (allowedMusicSounds != null && !allowedMusicSounds.isEmpty()) {
            for (int i = 0; i < allowedMusicSounds.size(); i++) {
                if (i > 0) allowedJson.append(", ");
                allowedJson.append("\"").append(allowedMusicSounds.get(i)).append("\"");
            }
        }
        allowedJson.append("]\n");
        entries.add(allowedJson.toString());

        // ── Context Toggles ──
        entries.add("\n  // ── Context Toggles ──\n"
                + "  // Each loaded context gets a toggle. Set to false to disable.\n");
        if (contextToggles != null && !contextToggles.isEmpty()) {
            StringBuilder toggleJson = new StringBuilder("  \"contextToggles\": {\n");
            int i = 0;
            int total = contextToggles.size();
            for (java.util.Map.Entry<String, Boolean> e : contextToggles.entrySet()) {
                toggleJson.append("    \"").append(e.getKey()).append("\": ").append(e.getValue());
                if (++i < total) toggleJson.append(",");
                toggleJson.append("\n");
            }
            toggleJson.append("  }\n");
            entries.add(toggleJson.toString());
        }

        // ── Time Thresholds ──
        entries.add("\n  // ── Time Thresholds (MC ticks 0-24000) ──\n"
                + "  // Day/Night auto-expand when dawn/dusk contexts are absent.\n");
        entries.add(jsonInt("dawnStart", dawnStart, null));
        entries.add(jsonInt("dawnEnd", dawnEnd, null));
        entries.add(jsonInt("duskStart", duskStart, null));
        entries.add(jsonInt("duskEnd", duskEnd, null));

        // ── Low Health ──
        entries.add("\n  // ── Low Health ──\n");
        entries.add(jsonFloat("lowHealthThreshold", lowHealthThreshold,
                "Threshold in half-hearts (4.0 = 2 hearts)"));

        // Find the last entry that has a value line (not a standalone comment/section header)
        // so we don't add a trailing comma after it
        java.util.List<Integer> valueIndices = new java.util.ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String e = entries.get(i);
            if (e.contains("\":")) valueIndices.add(i);
        }
        int lastValueIdx = valueIndices.isEmpty() ? -1 : valueIndices.get(valueIndices.size() - 1);

        // Assemble JSON — append comma at the end of value lines that aren't the last one
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
            sb.append(entry);
            if (entry.contains("\":") && i != lastValueIdx) {
                sb.setCharAt(sb.length() - 1, ',');
                sb.append('\n');
            }
        }
        sb.append("}\n");
        return sb.toString();
    }

    // ── JSON helpers for toCommentedJson ──

    private String jsonBool(String key, boolean value, String comment) {
        String prefix = comment != null ? "  // " + comment + "\n" : "";
        return prefix + "  \"" + key + "\": " + value + "\n";
    }

    private String jsonInt(String key, int value, String comment) {
        String prefix = comment != null ? "  // " + comment + "\n" : "";
        return prefix + "  \"" + key + "\": " + value + "\n";
    }

    private String jsonFloat(String key, float value, String comment) {
        String prefix = comment != null ? "  // " + comment + "\n" : "";
        return prefix + "  \"" + key + "\": " + value + "\n";
    }

    private String jsonString(String key, String value, String comment) {
        String prefix = comment != null ? "  // " + comment + "\n" : "";
        return prefix + "  \"" + key + "\": \"" + value + "\"\n";
    }
}
