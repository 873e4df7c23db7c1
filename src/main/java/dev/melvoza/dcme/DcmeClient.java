/*
 * Client entry point that picks and plays music from the current game state. onInitializeClient
 * creates the detectors and registers callbacks for attacks, resource reloads, client start and
 * stop, each end of client tick, and disconnects. loadContexts runs on each resource reload, or
 * once at client start if no reload has built a player yet; it builds the context resolver and the
 * music player and keeps config toggles in step with the loaded contexts. Each tick feeds the
 * detectors, resets audio on a world or dimension change, resolves a context every 20 ticks and
 * advances the player. All state is held in static fields that these callbacks and the public
 * getters share.
 */
package dev.melvoza.dcme;

import dev.melvoza.dcme.context.ConditionEvaluator;
import dev.melvoza.dcme.context.GameStateSnapshot;
import dev.melvoza.dcme.context.MusicContext;
import dev.melvoza.dcme.context.MusicContextLoader;
import dev.melvoza.dcme.context.MusicContextResolver;
import dev.melvoza.dcme.detection.AdvancementDetector;
import dev.melvoza.dcme.detection.BossDetector;
import dev.melvoza.dcme.detection.CombatDetector;
import dev.melvoza.dcme.detection.SeasonDetector;
import dev.melvoza.dcme.detection.StructureDetector;
import dev.melvoza.dcme.network.NetworkHandler;
import dev.melvoza.dcme.player.DcmeMusicPlayer;
import dev.melvoza.dcme.player.OggDurationReader;
import dev.melvoza.dcme.registry.DcmeSoundEvents;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmeClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");
    /**
     * The resolver runs on one tick in every 20. After a world change the counter is set to this
     * value, so the increment in that same tick reaches 21 and evaluation happens at once instead
     * of up to 20 ticks later.
     */
    private static final int EVAL_INTERVAL_TICKS = 20;

    private static CombatDetector combatDetector;
    private static BossDetector bossDetector;
    private static StructureDetector structureDetector;
    private static AdvancementDetector advancementDetector;
    private static SeasonDetector seasonDetector;
    private static MusicContextLoader contextLoader;
    private static MusicContextResolver contextResolver;
    private static DcmeMusicPlayer musicPlayer;
    private static OggDurationReader durationReader;
    private static GameStateSnapshot snapshot;

    /**
     * onClientTick does nothing until this is true; both loadContexts and the CLIENT_STARTED
     * callback set it.
     */
    private static boolean initialized = false;
    /**
     * Dimension key and world flag from the previous tick, compared each tick to detect a world
     * change; both start as "no world".
     */
    private static class_5321<class_1937> lastDimension = null;
    private static boolean lastHadWorld = false;
    /**
     * Death-screen state from the previous evaluation, so resets happen only when the state flips,
     * not on every evaluation while dead.
     */
    private static boolean lastDeathScreen = false;
    private static int evalTickCounter = 0;

    @Override
    public void onInitializeClient() {
        String version = FabricLoader.getInstance().getModContainer("dcme")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        LOGGER.info("[dcme] Initializing DCME v{}", version);

        // Load config
        DcmeConfig.load();

        // Register custom sounds
        DcmeSoundEvents.init();

        // Register network handlers
        NetworkHandler.registerClient();

        // Initialize subsystems
        combatDetector = new CombatDetector();
        bossDetector = new BossDetector();
        structureDetector = new StructureDetector();
        advancementDetector = new AdvancementDetector();
        seasonDetector = new SeasonDetector();
        durationReader = new OggDurationReader();
        snapshot = new GameStateSnapshot();

        // Register combat callbacks; attacks on teammates are not counted as combat
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Attacks are recorded only when world.method_8608() is true and the detector exists.
            // Both paths return the same class_1269 value, so this callback never changes the
            // attack; it only decides whether combat is recorded.
            if (world.method_8608() && combatDetector != null) {
                if (entity instanceof class_1657 targetPlayer) {
                    DcmeConfig cfg = DcmeConfig.get();
                    // The target is skipped only if protection is enabled, the attacker's
                    // method_5781 is non-null, and the target's is the same object (reference
                    // equality). An attacker with a null method_5781 is always counted.
                    if (cfg.pvpTeamProtection && player.method_5781() != null
                            && player.method_5781() == targetPlayer.method_5781()) {
                        return class_1269.field_5811;
                    }
                }
                combatDetector.onPlayerAttackEntity(entity);
            }
            return class_1269.field_5811;
        });

        // Resource reload listener — loads music contexts
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return new class_2960("dcme", "context_loader");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // Runs on every resource reload, replacing the loader and resolver and
                        // stopping current playback.
                        loadContexts();
                    }
                }
        );

        // Client started — mark ready
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            if (!initialized) {
                // Fallback: load contexts if resource reload didn't fire
                if (musicPlayer == null) {
                    loadContexts();
                }
                initialized = true;
                LOGGER.info("[dcme] DCME initialized successfully");
            }
        });

        // Client tick — drives detectors, context resolution and the music player
        ClientTickEvents.END_CLIENT_TICK.register(client -> onClientTick());

        // Client stopping — save duration cache to disk
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Saves regardless of durationCacheSaved, so durations cached after the tick-driven
            // save are still written at shutdown.
            if (durationReader != null) {
                durationReader.saveCacheToDisk();
            }
        });

        // Disconnect — reset all state so a new session doesn't inherit stale flags
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Fades out rather than stopping at once. The resolver and the last-world fields are
            // not cleared here; only the detectors are reset.
            if (musicPlayer != null) musicPlayer.fadeOutAll(DcmeConfig.get());
            if (structureDetector != null) structureDetector.reset();
            if (combatDetector != null) combatDetector.reset();
            if (bossDetector != null) bossDetector.reset();
            if (advancementDetector != null) advancementDetector.reset();
            if (seasonDetector != null) seasonDetector.reset();
            LOGGER.info("[dcme] Disconnected, fading out");
        });

        LOGGER.info("[dcme] Client mod initialization complete");
    }

    /**
     * Load contexts from resources, pre-cache durations, reset or create music player.
     */
    private static void loadContexts() {
        contextLoader = new MusicContextLoader();
        contextLoader.load();
        // Ids go into a set, so a duplicate context id counts once for the toggles and the
        // evaluator.
        Set<String> loadedIds = new HashSet<>();
        for (MusicContext ctx : contextLoader.getContexts()) {
            loadedIds.add(ctx.id);
        }

        // Clean up orphan toggles for contexts that were not loaded
        DcmeConfig config = DcmeConfig.get();
        boolean changed = false;
        if (config.contextToggles != null) {
            // The iterator's remove is used because removing from the key set inside a for-each
            // would throw ConcurrentModificationException. Example: toggles {a, b} with loaded ids
            // {b, c} removes a here, then adds c below, and the config is saved once.
            Iterator<String> it = config.contextToggles.keySet().iterator();
            while (it.hasNext()) {
                String toggleId = it.next();
                if (!loadedIds.contains(toggleId)) {
                    LOGGER.info("[dcme] Removing orphan toggle '{}' (context not loaded)", toggleId);
                    it.remove();
                    changed = true;
                }
            }
        }
        // Auto-add new contexts to config toggles
        for (String id : loadedIds) {
            // A true result is treated as "toggle newly added"; ids that already had a toggle
            // leave changed untouched.
            if (config.ensureContextToggle(id)) {
                LOGGER.info("[dcme] New context '{}' added to config toggles", id);
                changed = true;
            }
        }
        if (changed) config.save();

        // The evaluator gets the detector instances created in onInitializeClient before this
        // listener was registered, plus the loaded ids.
        ConditionEvaluator evaluator = new ConditionEvaluator(
                combatDetector, bossDetector, structureDetector, advancementDetector, seasonDetector, loadedIds);
        contextResolver = new MusicContextResolver(contextLoader, evaluator);

        // The first call creates the player; later calls keep the same player instance, stop it,
        // and swap in the new resolver and reader, so a player obtained through getMusicPlayer
        // stays current.
        if (musicPlayer == null) {
            musicPlayer = new DcmeMusicPlayer(contextResolver, durationReader);
        } else {
            musicPlayer.stopAll();
            musicPlayer.updateResolver(contextResolver);
            musicPlayer.setDurationReader(durationReader);
            LOGGER.info("[dcme] Resource reload: state reset, resolver updated");
        }

        preCacheDurations();
        // Cleared so the tick loop saves the duration cache once more after the loads started by
        // this reload finish.
        durationCacheSaved = false;
        initialized = true;
        LOGGER.info("[dcme] Loaded {} contexts", contextLoader.getContexts().size());
    }

    private static void preCacheDurations() {
        if (durationReader == null || contextLoader == null) return;
        int count = 0;
        // Every track with a non-null sound is queued, so a sound used by several contexts is
        // queued and counted once per use.
        for (var ctx : contextLoader.getContexts()) {
            if (ctx.tracks == null) continue;
            for (var track : ctx.tracks) {
                if (track.sound != null) {
                    durationReader.loadDurationAsync(track.sound);
                    count++;
                }
            }
        }
        LOGGER.info("[dcme] Pre-caching durations for {} tracks", count);
    }

    // Debug log throttle
    private static int debugLogTimer = 0;
    /**
     * Set after one tick-driven cache save and cleared by each loadContexts, limiting saves to one
     * per load.
     */
    private static boolean durationCacheSaved = false;

    public static void onClientTick() {
        if (!initialized || musicPlayer == null || contextResolver == null) {
            return;
        }

        DcmeConfig config = DcmeConfig.get();
        // When disabled, the detectors, world-change checks, resolver and debug timer are all
        // skipped, but the player is still ticked.
        if (!config.enabled) {
            musicPlayer.tick();
            return;
        }

        // Tick detectors
        combatDetector.tick();
        bossDetector.tick();

        // Detect world change: a world appearing or disappearing, or a different dimension.
        // Dimension registry keys are compared rather than world instances.
        class_310 client = class_310.method_1551();
        class_638 world = client != null ? client.field_1687 : null;
        boolean hasWorld = world != null;
        class_5321<class_1937> curDimension = hasWorld ? world.method_27983() : null;
        // Example: no world to a world, or world to no world, changes hasWorld; overworld to
        // nether changes the key. With a null lastDimension, only the world flag can trigger.
        boolean worldChanged = hasWorld != lastHadWorld
                || (hasWorld && lastDimension != null && !lastDimension.equals(curDimension));

        if (worldChanged) {
            LOGGER.info("[dcme] World changed ({} -> {}), resetting audio state",
                    lastDimension == null ? "none" : lastDimension.method_29177(),
                    curDimension == null ? "none" : curDimension.method_29177());
            musicPlayer.stopAll();
            contextResolver.clear();
            combatDetector.reset();
            bossDetector.reset();
            if (structureDetector != null) structureDetector.reset();
            // This forces evaluation in this same tick; see EVAL_INTERVAL_TICKS.
            evalTickCounter = EVAL_INTERVAL_TICKS;
        }

        // Updated on every tick, changed or not, so each transition triggers one reset only.
        lastDimension = curDimension;
        lastHadWorld = hasWorld;

        // Evaluate game state every EVAL_INTERVAL_TICKS ticks
        evalTickCounter++;
        if (evalTickCounter >= EVAL_INTERVAL_TICKS) {
            evalTickCounter = 0;

            // The snapshot is refreshed only on evaluation ticks, so a death screen can be noticed
            // up to 20 ticks after it opens.
            snapshot.update();

            // Detect death screen transitions and reset audio state
            boolean isDeathScreen = "death".equals(snapshot.screenType);
            // Audio state is reset both when the death screen opens and when it closes.
            if (isDeathScreen != lastDeathScreen) {
                LOGGER.info("[dcme] Death screen {}, resetting audio state",
                        isDeathScreen ? "opened" : "closed");
                musicPlayer.stopAll();
                contextResolver.clear();
                combatDetector.reset();
                bossDetector.reset();
                if (structureDetector != null) structureDetector.reset();
            }
            lastDeathScreen = isDeathScreen;

            // An invalid snapshot skips resolution, leaving the previous result in place.
            if (snapshot.valid) {
                contextResolver.resolve(snapshot);
            }
        }

        // Tick the music player
        musicPlayer.tick();

        // Debug logging every 5 seconds (100 ticks)
        debugLogTimer++;
        // 100 ticks between checks; both the debug line and the cache save run only on this
        // schedule.
        if (debugLogTimer >= 100) {
            debugLogTimer = 0;
            if (config.debugLogging) {
                LOGGER.info("[dcme] {}", musicPlayer.getDebugState());
            }

            // The cache is saved only after all queued loads finish and something changed. Later
            // changes wait for shutdown or the next reload.
            if (!durationCacheSaved && durationReader != null
                    && durationReader.isLoadingComplete() && durationReader.isDirty()) {
                durationReader.saveCacheToDisk();
                durationCacheSaved = true;
            }
        }
    }

    /**
     * Each getter returns null before onInitializeClient runs. The player and resolver stay null
     * until loadContexts first runs.
     */
    public static StructureDetector getStructureDetector() {
        return structureDetector;
    }

    public static CombatDetector getCombatDetector() {
        return combatDetector;
    }

    public static BossDetector getBossDetector() {
        return bossDetector;
    }

    public static AdvancementDetector getAdvancementDetector() {
        return advancementDetector;
    }

    public static SeasonDetector getSeasonDetector() {
        return seasonDetector;
    }

    public static DcmeMusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    /**
     * A new resolver is created on each reload, so a reference obtained earlier no longer matches
     * the one the player uses.
     */
    public static MusicContextResolver getContextResolver() {
        return contextResolver;
    }
}
