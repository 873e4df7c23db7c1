/*
 * Server-side code that, for each connected client able to receive the matching packet, works out
 * a combat state, the structure at the player's position, the completed advancements and the
 * current season. Each value is sent only when it differs from the last one sent to that player.
 * An attack callback records who hit whom and at which tick, and the combat scan reads those
 * records back to decide PvP. The tick handler drives a fast combat scan and a slower scan for
 * everything else. Structure results are cached per dimension and section, loaded from a JSON file
 * when the server starts, and written back periodically and on shutdown.
 */
package dev.melvoza.dcme;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.melvoza.dcme.network.NetworkHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1301;
import net.minecraft.class_1308;
import net.minecraft.class_167;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2985;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmeServer implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");
    /**
     * Fast scan period in ticks. At 20 ticks per second, the rate implied by the save interval
     * below, this is every half second.
     */
    private static final int COMBAT_SCAN_INTERVAL = 10;
    /**
     * Forty ticks is two seconds. This period also sets how often expired PvP attack entries are
     * pruned.
     */
    private static final int SLOW_SCAN_INTERVAL = 40; // structure, advancement, season
    /**
     * Amount passed to method_1014 on the player's box to build the area that is queried for mobs.
     */
    private static final double DEFAULT_COMBAT_RADIUS = 24.0;

    /**
     * Both counters go up on every server tick and reset to zero when they reach their interval.
     */
    private int combatTickCounter = 0;
    private int slowTickCounter = 0;

    /**
     * These maps hold the last string sent per player for each packet type. A missing entry never
     * equals a new result, so the first scan after joining always sends.
     */
    private final Map<UUID, String> lastSentStructure = new HashMap<>();
    private final Map<UUID, String> lastSentCombat = new HashMap<>();
    private final Map<UUID, String> lastSentAdvancements = new HashMap<>();
    private final Map<UUID, String> lastSentSeason = new HashMap<>();
    /**
     * Packed section of the player's position at the last structure check. The structure work is
     * skipped while this stays the same.
     */
    private final Map<UUID, Long> lastStructureSectionPos = new HashMap<>();
    /**
     * Completed-advancement count from the last check, used as a cheap change test before the full
     * list is built.
     */
    private final Map<UUID, Integer> lastAdvancementCount = new HashMap<>();
    /**
     * Maps attacker UUID to victim UUID to the server tick of the latest hit. The attack callback
     * writes it, slow scans and disconnects prune it, and checkPvpFromTracker reads it.
     */
    private final Map<UUID, Map<UUID, Long>> pvpAttackTracker = new HashMap<>();
    /**
     * Maps dimension id string to packed section to result string. A result of 'none' is cached
     * too, so sections without a structure are not scanned again.
     */
    private final Map<String, Map<Long, String>> structureCache = new HashMap<>();
    /**
     * When a dimension map holds this many entries, the next insertion clears the whole map
     * instead of evicting single entries.
     */
    private static final int MAX_STRUCTURE_CACHE_PER_DIM = 4096;
    // Persistencia del caché de estructuras en disco
    private static final String CACHE_FILENAME = "dcme_structures_v2.json";
    private static final Gson CACHE_GSON = new GsonBuilder().create();
    /**
     * Set by putStructureCache and cleared after a successful load or save. Saving does nothing
     * while this is false.
     */
    private boolean structureCacheDirty = false;
    /**
     * Counts ticks only while the cache is dirty, so the interval starts with the first unsaved
     * change.
     */
    private int cacheSaveCounter = 0;
    private static final int CACHE_SAVE_INTERVAL = 6000; // cada 5 minutos (en ticks: 6000 = 300s)

    @Override
    public void onInitialize() {
        LOGGER.info("[dcme] Server component initialized (aggro, structure, advancement, season detection)");
        NetworkHandler.registerPayloads();

        // Cargar cache de estructuras desde disco al iniciar
        ServerLifecycleEvents.SERVER_STARTED.register(this::loadStructureCache);
        // Guardar cache al cerrar el servidor
        ServerLifecycleEvents.SERVER_STOPPING.register(this::saveStructureCache);

        // Records a hit only when the world flag is false and the target is a class_3222. It
        // stores the current server tick under attacker, then victim, and a repeat hit on the same
        // victim overwrites the older tick.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!world.field_9236 && entity instanceof class_3222 victim) {
                long tick = world.method_8503().method_3780();
                pvpAttackTracker
                    .computeIfAbsent(player.method_5667(), k -> new HashMap<>())
                    .put(victim.method_5667(), tick);
            }
            return class_1269.field_5811;
        });

        // Both counters advance every tick, so the fast scan fires on every 10th tick and the slow
        // scan on every 40th. Because 40 is a multiple of 10, both scans run in the same pass on
        // every 40th tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            combatTickCounter++;
            slowTickCounter++;

            // Guardar cache si hay cambios pendientes
            if (structureCacheDirty) {
                cacheSaveCounter++;
                if (cacheSaveCounter >= CACHE_SAVE_INTERVAL) {
                    cacheSaveCounter = 0;
                    saveStructureCache(server);
                }
            }


            boolean doCombatScan = combatTickCounter >= COMBAT_SCAN_INTERVAL;
            boolean doSlowScan = slowTickCounter >= SLOW_SCAN_INTERVAL;

            if (doCombatScan) combatTickCounter = 0;
            if (doSlowScan) slowTickCounter = 0;

            // Nine of every ten ticks stop here, because neither scan is due.
            if (!doCombatScan && !doSlowScan) return;

            // Limpiar PVP trackers cada slow scan (2s)
            if (doSlowScan) {
                long currentTick = server.method_3780();
                // Seconds times 20 gives ticks. For example, a 10 second timeout is 200 ticks, so
                // a hit at tick 1000 is pruned from tick 1200 on.
                long timeoutTicks = DcmeConfig.get().pvpTimeoutSeconds * 20L;
                // Drops expired victim entries first, then removes attackers whose victim map has
                // become empty.
                pvpAttackTracker.values().removeIf(attacks -> {
                    attacks.values().removeIf(tick -> currentTick - tick >= timeoutTicks);
                    return attacks.isEmpty();
                });
            }

            // Each packet type is gated on canSend, so a client without the matching receiver gets
            // nothing and gets no last-sent entry for that type.
            for (class_3222 player : server.method_3760().method_14571()) {
                // Combat siempre rapido (cada 0.5s)
                if (doCombatScan) {
                    if (ServerPlayNetworking.canSend(player, NetworkHandler.COMBAT_PACKET_ID)) {
                        String combatType = detectAggro(player);
                        String lastSent = lastSentCombat.get(player.method_5667());
                        if (!combatType.equals(lastSent)) {
                            NetworkHandler.sendCombatToClient(player, combatType);
                            lastSentCombat.put(player.method_5667(), combatType);
                        }
                    }
                }

                // Structure, advancement, season cada 2s
                if (doSlowScan) {
                    // Structure: solo deteccion si el jugador se movio de seccion
                    if (ServerPlayNetworking.canSend(player, NetworkHandler.STRUCTURE_PACKET_ID)) {
                        class_3218 world = player.method_51469();
                        class_2338 pos = player.method_24515();
                        long packedSection = packSection(pos);

                        Long lastSection = lastStructureSectionPos.get(player.method_5667());
                        // Structure work runs only on the first check or when the packed section
                        // changes. Null is tested first, so the Long is never unboxed from null.
                        if (lastSection == null || lastSection != packedSection) {
                            lastStructureSectionPos.put(player.method_5667(), packedSection);

                            // The dimension key keeps the caches of different dimensions apart,
                            // since the same packed section can occur in each.
                            String dimKey = world.method_27983().method_29177().toString();
                            String structureId = getCachedStructure(dimKey, packedSection);
                            // A cached 'none' is non-null, so only sections never seen before
                            // reach detectStructure.
                            if (structureId == null) {
                                structureId = detectStructure(world, pos);
                                putStructureCache(dimKey, packedSection, structureId);
                            }

                            String lastSent = lastSentStructure.get(player.method_5667());
                            // Moving into another section with the same result sends nothing.
                            if (!structureId.equals(lastSent)) {
                                NetworkHandler.sendStructureToClient(player, structureId);
                                lastSentStructure.put(player.method_5667(), structureId);
                            }
                        }
                    }

                    // Advancement: solo reescaneo si cambio el conteo de hitos
                    if (ServerPlayNetworking.canSend(player, NetworkHandler.ADVANCEMENTS_PACKET_ID)) {
                        // A -1 from a failed count is stored like any other count. A failure after
                        // a real count therefore triggers one rebuild, and repeated failures
                        // trigger none.
                        int currentCount = countCompletedAdvancements(player);
                        Integer lastCount = lastAdvancementCount.get(player.method_5667());
                        if (lastCount == null || currentCount != lastCount) {
                            lastAdvancementCount.put(player.method_5667(), currentCount);
                            // The full string is built only when the count differs from the stored
                            // one.
                            String advStr = getCompletedAdvancements(player);
                            String lastAdv = lastSentAdvancements.get(player.method_5667());
                            if (!advStr.equals(lastAdv)) {
                                NetworkHandler.sendAdvancementsToClient(player, advStr);
                                lastSentAdvancements.put(player.method_5667(), advStr);
                            }
                        }
                    }

                    // Season: send only if changed
                    if (ServerPlayNetworking.canSend(player, NetworkHandler.SEASON_PACKET_ID)) {
                        // The season is found again by reflection on every slow scan, with no
                        // cheap pre-check, and is sent only when it changes.
                        String season = detectSeason(player);
                        String lastSsn = lastSentSeason.get(player.method_5667());
                        if (!season.equals(lastSsn)) {
                            NetworkHandler.sendSeasonToClient(player, season);
                            lastSentSeason.put(player.method_5667(), season);
                        }
                    }
                }
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.field_14140.method_5667();
            lastSentStructure.remove(uuid);
            lastSentCombat.remove(uuid);
            lastSentAdvancements.remove(uuid);
            lastSentSeason.remove(uuid);
            lastStructureSectionPos.remove(uuid);
            lastAdvancementCount.remove(uuid);
            // Removes both this player's own attacks and every record of others attacking this
            // player, so no remaining player's PvP state depends on them. Inner maps emptied here
            // are removed at the next slow scan.
            pvpAttackTracker.remove(uuid);
            pvpAttackTracker.values().forEach(attacks -> attacks.remove(uuid));
        });
    }


    /**
     * Returns 'kind|detail'. It gives 'pvp|none' when the tracker shows recent PvP, otherwise
     * 'pve|' plus the comma-joined type ids of mobs whose method_5968 is this player, otherwise
     * 'none|none'. PvP takes priority over PvE, and any exception also yields 'none|none'.
     */
    private String detectAggro(class_3222 player) {
        try {
            class_3218 world = player.method_51469();
            DcmeConfig config = DcmeConfig.get();

            class_238 scanBox = player.method_5829().method_1014(DEFAULT_COMBAT_RADIUS);
            List<class_1297> entities = world.method_8333(player, scanBox, class_1301.field_6157);

            boolean pve = false;
            // A LinkedHashSet keeps one id per mob type, in the order found. Three mobs of one
            // type therefore give a single id.
            Set<String> aggroEntities = new LinkedHashSet<>();

            for (class_1297 entity : entities) {
                if (entity instanceof class_1308 mob) {
                    // PvE: mob is targeting this player
                    if (mob.method_5968() == player) {
                        pve = true;
                        aggroEntities.add(
                            class_7923.field_41177
                                .method_10221(mob.method_5864()).toString()
                        );
                    }
                }
            }

            // PvP: check attack tracker for attacks on this player or by this player
            long currentTick = player.method_5682().method_3780();
            long timeoutTicks = config.pvpTimeoutSeconds * 20L;
            UUID playerId = player.method_5667();

            // The pvp and pve results are computed independently.
            boolean pvp = checkPvpFromTracker(player, playerId, currentTick, timeoutTicks, config);

            if (pvp) {
                return "pvp|none";
            } else if (pve && !aggroEntities.isEmpty()) {
                return "pve|" + String.join(",", aggroEntities);
            } else {
                return "none|none";
            }
        } catch (Exception e) {
            LOGGER.debug("[dcme] Aggro detection error: {}", e.getMessage());
            return "none|none";
        }
    }


    /**
     * Returns true on the first recent attack, in either direction, that involves a player who is
     * not team-protected. An attack is recent while fewer than timeoutTicks have passed. With a
     * timeout of 200, a hit at tick 1000 counts through tick 1199, so expired entries that have
     * not yet been pruned are ignored here.
     */
    private boolean checkPvpFromTracker(class_3222 player, UUID playerId,
                                        long currentTick, long timeoutTicks, DcmeConfig config) {
        // This player attacked someone else
        Map<UUID, Long> myAttacks = pvpAttackTracker.get(playerId);
        if (myAttacks != null) {
            for (var entry : myAttacks.entrySet()) {
                if (currentTick - entry.getValue() < timeoutTicks) {
                    if (!isTeamProtected(player, entry.getKey(), config)) {
                        return true;
                    }
                }
            }
        }

        // Someone else attacked this player
        for (var attackerEntry : pvpAttackTracker.entrySet()) {
            // Skips the player's own attack map, which was already checked above.
            if (attackerEntry.getKey().equals(playerId)) continue;
            Long attackTick = attackerEntry.getValue().get(playerId);
            if (attackTick != null && currentTick - attackTick < timeoutTicks) {
                if (!isTeamProtected(player, attackerEntry.getKey(), config)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * True only when team protection is enabled, the player has a method_5781 value, the other
     * UUID resolves through method_14602, and both method_5781 results are the same reference.
     */
    private boolean isTeamProtected(class_3222 player, UUID otherUuid,
                                    DcmeConfig config) {
        if (!config.pvpTeamProtection) return false;
        if (player.method_5781() == null) return false;
        class_3222 other = player.method_5682()
            .method_3760().method_14602(otherUuid);
        // A player who cannot be resolved is not protected, so an attack involving them still
        // counts.
        if (other == null) return false;
        return player.method_5781() == other.method_5781();
    }


    // Busca la estructura guardada en cache para una seccion de la dimension
    private String getCachedStructure(String dimensionKey, long packedSection) {
        Map<Long, String> dimCache = structureCache.get(dimensionKey);
        if (dimCache == null) return null;
        return dimCache.get(packedSection);
    }


    /**
     * Creates the dimension map on first use. The size check runs before the put, so a map holding
     * 4096 entries is emptied and then holds only the new entry, even if that key was already
     * present.
     */
    private void putStructureCache(String dimensionKey, long packedSection, String structureId) {
        Map<Long, String> dimCache = structureCache.computeIfAbsent(dimensionKey, k -> new HashMap<>());
        if (dimCache.size() >= MAX_STRUCTURE_CACHE_PER_DIM) {
            dimCache.clear();
            LOGGER.debug("[dcme] Structure cache cleared for dimension '{}' (exceeded {} entries)",
                dimensionKey, MAX_STRUCTURE_CACHE_PER_DIM);
        }
        dimCache.put(packedSection, structureId);
        structureCacheDirty = true;
    }


    /** Carga el cache de estructuras desde disco al iniciar el servidor. */
    private void loadStructureCache(MinecraftServer server) {
        // The cache starts empty if the path cannot be resolved, the file is absent, the JSON is
        // null, or parsing throws.
        structureCache.clear();
        Path cacheFile = getCacheFile(server);
        if (cacheFile == null || !Files.exists(cacheFile)) {
            LOGGER.info("[dcme] No structure cache file found, starting fresh");
            return;
        }
        try {
            String json = Files.readString(cacheFile);
            Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
            Map<String, Map<String, String>> raw = CACHE_GSON.fromJson(json, type);
            // An empty file or the JSON text 'null' parses to a null map, and the cache then stays
            // empty from the clear above.
            if (raw == null) return;

            structureCache.clear();
            int totalEntries = 0;
            for (var dimEntry : raw.entrySet()) {
                Map<Long, String> dimCache = new HashMap<>();
                for (var chunkEntry : dimEntry.getValue().entrySet()) {
                    try {
                        // Keys are the packed section written as a decimal string. Any key that
                        // fails Long.parseLong is dropped alone, and a dimension left with no
                        // valid keys is not added.
                        dimCache.put(Long.parseLong(chunkEntry.getKey()), chunkEntry.getValue());
                        totalEntries++;
                    } catch (NumberFormatException ignored) {}
                }
                if (!dimCache.isEmpty()) {
                    structureCache.put(dimEntry.getKey(), dimCache);
                }
            }
            // Memory now matches the file, so no rewrite happens until a new entry is added.
            structureCacheDirty = false;
            LOGGER.info("[dcme] Loaded structure cache: {} entries across {} dimensions",
                totalEntries, structureCache.size());
        } catch (Exception e) {
            LOGGER.warn("[dcme] Failed to load structure cache, starting fresh: {}", e.getMessage());
            structureCache.clear();
        }
    }

    /** Guarda el cache de estructuras a disco. */
    private void saveStructureCache(MinecraftServer server) {
        // Dirty is cleared only after the write succeeds, so an IOException leaves it set and the
        // tick handler tries again one interval later.
        if (!structureCacheDirty) return;
        Path cacheFile = getCacheFile(server);
        if (cacheFile == null) return;

        try {
            // Convertir Map<Long, String> a Map<String, String> para Gson
            Map<String, Map<String, String>> raw = new LinkedHashMap<>();
            int totalEntries = 0;
            for (var dimEntry : structureCache.entrySet()) {
                Map<String, String> dimMap = new LinkedHashMap<>();
                for (var chunkEntry : dimEntry.getValue().entrySet()) {
                    dimMap.put(chunkEntry.getKey().toString(), chunkEntry.getValue());
                    totalEntries++;
                }
                raw.put(dimEntry.getKey(), dimMap);
            }

            // Creates the data directory if it is missing. The whole file is rewritten on each
            // save.
            Files.createDirectories(cacheFile.getParent());
            Files.writeString(cacheFile, CACHE_GSON.toJson(raw));
            structureCacheDirty = false;
            LOGGER.info("[dcme] Saved structure cache: {} entries across {} dimensions",
                totalEntries, structureCache.size());
        } catch (IOException e) {
            LOGGER.warn("[dcme] Failed to save structure cache: {}", e.getMessage());
        }
    }

    /** Obtiene la ruta del archivo de cache. */
    private Path getCacheFile(MinecraftServer server) {
        try {
            // Resolves the data folder and file name under the path from method_27050 with
            // field_24188. Any exception yields null, which both callers treat as having no file.
            return server.method_27050(class_5218.field_24188)
                .resolve("data").resolve(CACHE_FILENAME);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Checks every registered structure at pos and keeps the one whose start has the smallest
     * bounding-box volume. It returns that id followed by ';'-prefixed tag ids, or 'none' when
     * nothing matches or anything throws. For example, matches of 32x20x32 (20480) and 64x40x64
     * (163840) keep the first.
     */
    private String detectStructure(class_3218 world, class_2338 pos) {
        try {
            class_2378<class_3195> structureRegistry =
                world.method_30349().method_30530(class_7924.field_41246);
            String meilleur = null;
            String meilleurTags = "";
            long meilleurVolume = Long.MAX_VALUE;

            for (Map.Entry<class_5321<class_3195>, class_3195> entry : structureRegistry.method_29722()) {
                class_3449 start = world.method_27056()
                    .method_28388(pos, entry.getValue());
                if (!start.method_16657()) continue;

                class_3341 box = start.method_14969();
                // Casting the first factor to long makes the whole product long, so large box
                // sizes do not overflow int.
                long volume = (long) box.method_35414()
                    * box.method_14660() * box.method_14663();

                // The comparison is strict, so on equal volumes the structure met first in
                // registry iteration order is kept.
                if (volume < meilleurVolume) {
                    meilleurVolume = volume;
                    meilleur = entry.getKey().method_29177().toString();

                    StringBuilder tb = new StringBuilder();
                    // Tags are gathered only for a new best match. A missing registry entry leaves
                    // the tag suffix empty.
                    class_6880.class_6883<class_3195> ref = structureRegistry.method_40264(entry.getKey()).orElse(null);
                    if (ref != null) {
                        for (class_6862<class_3195> tag : ref.method_40228().toList()) {
                            tb.append(';').append(tag.comp_327());
                        }
                    }
                    meilleurTags = tb.toString();
                }
            }

            return meilleur == null ? "none" : meilleur + meilleurTags;
        } catch (Exception e) {
            LOGGER.debug("[dcme] Structure detection error at {}: {}", pos, e.getMessage());
            return "none";
        }
    }

    /**
     * Shifts each coordinate right by 4, rounding toward negative infinity. It masks x and z to 22
     * bits and y to 20, then places x in bits 42 to 63, z in 20 to 41 and y in 0 to 19. For
     * example, block (100, 64, -20) gives sections 6, 4 and -2, and -2 masks to 0x3FFFFE.
     */
    private static long packSection(class_2338 pos) {
        long cx = (pos.method_10263() >> 4) & 0x3FFFFFL;
        long cz = (pos.method_10260() >> 4) & 0x3FFFFFL;
        long sy = (pos.method_10264() >> 4) & 0xFFFFFL;
        return (cx << 42) | (cz << 20) | sy;
    }

    // ADVANCEMENTS

    /** Contador rápido de advancements completados. */
    private int countCompletedAdvancements(class_3222 player) {
        try {
            class_2985 tracker = player.method_14236();
            Collection<class_8779> serverAdvancements =
                player.method_5682().method_3851().method_12893();
            int count = 0;
            for (class_8779 entry : serverAdvancements) {
                if (entry.comp_1920().comp_1913().isEmpty()) continue;
                class_167 progress = tracker.method_12882(entry);
                if (progress != null && progress.method_740()) count++;
            }
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Joins the comp_1919 ids of the matching entries with commas. It returns 'none' when there
     * are none or when an exception occurs.
     */
    private String getCompletedAdvancements(class_3222 player) {
        try {
            class_2985 tracker =
                player.method_14236();
            Collection<class_8779> serverAdvancements =
                player.method_5682().method_3851().method_12893();

            List<String> completed = new ArrayList<>();
            for (class_8779 entry : serverAdvancements) {
                if (entry.comp_1920().comp_1913().isEmpty()) continue;
                class_167 progress = tracker.method_12882(entry);
                if (progress != null && progress.method_740()) {
                    completed.add(entry.comp_1919().toString());
                }
            }

            if (completed.isEmpty()) return "none";

            String result = String.join(",", completed);
            if (result.length() > 30000) {
                LOGGER.debug("[dcme] Advancement string too long ({}), truncating",
                              result.length());
                // The search runs backward from index 30000, so no id is split. A comma at 29990
                // keeps the first 29990 characters, and with no comma after index 0 the string is
                // cut hard at 30000.
                int cutAt = result.lastIndexOf(',', 30000);
                result = cutAt > 0 ? result.substring(0, cutAt) : result.substring(0, 30000);
            }
            return result;
        } catch (Exception e) {
            LOGGER.debug("[dcme] Advancement detection error: {}", e.getMessage());
            return "none";
        }
    }

    // SEASON DETECTION

    private String detectSeason(class_3222 player) {
        // Try Serene Seasons first via reflection
        try {
            Class<?> seasonHelper = Class.forName("sereneseasons.api.season.SeasonHelper");
            Class<?> iSeasonState = Class.forName("sereneseasons.api.season.ISeasonState");
            Method getSeasonStateMethod = seasonHelper.getMethod("getSeasonState", class_1937.class);
            Object seasonState = getSeasonStateMethod.invoke(null, player.method_51469());
            Method getSeasonMethod = iSeasonState.getMethod("getSeason");
            Object season = getSeasonMethod.invoke(seasonState);
            // An unrecognised name returns 'none' at once without trying the second provider. A
            // null season throws, is caught, and falls through to the second provider.
            String name = season.toString().toLowerCase();
            return switch (name) {
                case "spring" -> "spring";
                case "summer" -> "summer";
                case "autumn" -> "fall";
                case "winter" -> "winter";
                default -> "none";
            };
        } catch (ClassNotFoundException ignored) {
            // Serene Seasons not installed
        } catch (Exception e) {
            LOGGER.debug("[dcme] Serene Seasons reflection error: {}", e.getMessage());
        }

        // Try Fabric Seasons via reflection
        try {
            Class<?> fabricSeasons = Class.forName("io.github.lucaargolo.seasons.FabricSeasons");
            Method getCurrentSeasonMethod = fabricSeasons.getMethod("getCurrentSeason", class_1937.class);
            Object season = getCurrentSeasonMethod.invoke(null, player.method_51469());
            String name = season.toString().toLowerCase();
            return switch (name) {
                case "spring" -> "spring";
                case "summer" -> "summer";
                // Both spellings map to 'fall', matching the first provider's 'autumn' mapping, so
                // the client sees one spelling.
                case "fall", "autumn" -> "fall";
                case "winter" -> "winter";
                default -> "none";
            };
        } catch (ClassNotFoundException ignored) {
            // Fabric Seasons not installed
        } catch (Exception e) {
            LOGGER.debug("[dcme] Fabric Seasons reflection error: {}", e.getMessage());
        }

        return "none";
    }
}
