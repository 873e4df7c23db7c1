/*
 * Decides whether a music context applies right now by checking each condition the context defines
 * against a GameStateSnapshot and the five detectors passed in at construction. evaluate runs the
 * checks in a fixed order and returns false at the first one that fails, so a null condition never
 * narrows the match. Screen conditions are checked before the world guard, which lets menu
 * contexts match with no world loaded. For the dawn, dusk, day and night contexts, the time range
 * comes from the config, and it shifts with which of those contexts are in the loaded set.
 */
package dev.melvoza.dcme.context;

import dev.melvoza.dcme.DcmeConfig;
import dev.melvoza.dcme.detection.AdvancementDetector;
import dev.melvoza.dcme.detection.BossDetector;
import dev.melvoza.dcme.detection.CombatDetector;
import dev.melvoza.dcme.detection.SeasonDetector;
import dev.melvoza.dcme.detection.StructureDetector;

import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1959;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Évalue les conditions d'un MusicContext par rapport à un GameStateSnapshot.
 * Supporte les conditions : base, état joueur, monde (structures, lune),
 * contexte Hyperverse (activity, vehicle, season, has_advancement).
 */
public class ConditionEvaluator {

    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

    /**
     * The detectors are queried on every evaluate call; their answers are not stored in the
     * snapshot.
     */
    private final CombatDetector combatDetector;
    private final BossDetector bossDetector;
    private final StructureDetector structureDetector;
    private final AdvancementDetector advancementDetector;
    private final SeasonDetector seasonDetector;

    /** Identifiants des contextes chargés — pour ajuster les plages du jour automatiquement. */
    private final Set<String> loadedContextIds;

    /**
     * loadedContextIds is stored as given, not copied, so later changes to that set change the day
     * ranges built by getEffectiveTimeRange.
     */
    public ConditionEvaluator(CombatDetector combat, BossDetector boss,
                               StructureDetector structure, AdvancementDetector advancement,
                               SeasonDetector season,
                               Set<String> loadedContextIds) {
        this.combatDetector = combat;
        this.bossDetector = boss;
        this.structureDetector = structure;
        this.advancementDetector = advancement;
        this.seasonDetector = season;
        this.loadedContextIds = loadedContextIds;
    }

    /** Indique si toutes les conditions définies du contexte sont satisfaites. */
    public boolean evaluate(MusicContext context, GameStateSnapshot snap) {
        if (!context.enabled) return false;

        DcmeConfig config = DcmeConfig.get();

        // The config can switch a context off by id, whatever its own enabled flag says.
        if (!config.isContextEnabled(context.id)) return false;

        MusicContextConditions cond = context.conditions;
        // A context with no conditions block matches everywhere, even on menus with no world,
        // because it returns before the world guard.
        if (cond == null) return true;

        // ===================== Conditions menu =====================
        if (cond.screen != null) {
            if (!evaluateScreen(cond.screen, snap)) return false;
            // normalize sets screenOnly when screen is the only non-null condition field. Without
            // this early return, a title context could never match, because the title check needs
            // no world and the guard below needs one.
            if (cond.screenOnly) return true;
        }

        // ===================== Garde monde =====================
        if (!snap.hasPlayer || !snap.hasWorld) return false;
        // A death screen blocks every world context even before playerDead is set, so only
        // screen-only contexts match there.
        if (snap.playerDead || "death".equals(snap.screenType)) return false;
        if (snap.isLoadingScreen) return false;
        // When the chunk is unloaded, the snapshot stops updating the player, sky and biome
        // fields, so the checks below must not run on those stale values.
        if (!snap.chunkLoaded) return false;

        // ===================== Conditions base =====================
        if (cond.dimension != null && !snap.dimension.equals(cond.dimension)) return false;

        // Biome
        {
            // If normalize dropped every biome entry, both lists are empty and no biome
            // restriction applies.
            boolean hasBiomeCondition =
                (cond.parsedBiomeIds != null && !cond.parsedBiomeIds.isEmpty()) ||
                (cond.parsedBiomeTags != null && !cond.parsedBiomeTags.isEmpty());
            if (hasBiomeCondition && !evaluateBiomes(cond, snap)) return false;
        }

        // Plages de temps
        if (cond.timeOfDay != null) {
            // Dawn, dusk, day and night take their range from the config instead of the file, but
            // only when the file defines time_of_day at all.
            MusicContextConditions.Range effectiveRange = getEffectiveTimeRange(
                context.id, cond.timeOfDay, config);
            // Wrap is allowed so a range whose min is above its max spans midnight; for example,
            // min 22000 and max 1000 matches 500 because 500 <= 1000.
            if (!effectiveRange.contains(snap.timeOfDay, true)) return false;
        }

        // Météo
        if (cond.weather != null && !evaluateWeather(cond.weather, snap)) return false;

        // Altitude
        if (cond.altitude != null && !cond.altitude.contains(snap.playerY, false)) return false;

        // Ciel
        if (cond.canSeeSky != null && cond.canSeeSky != snap.canSeeSky) return false;
        // Altitude, sky light and health ranges are checked without wrap, so a min above max
        // matches nothing.
        if (cond.skyLight != null && !cond.skyLight.contains(snap.skyLight, false)) return false;

        // Immersion
        if (cond.submergedIn != null && !evaluateSubmerged(cond.submergedIn, snap)) return false;

        // ===================== Combat =====================
        if (cond.inCombat != null && cond.inCombat != combatDetector.isInCombat()) return false;
        if (cond.combatType != null) {
            String currentType = combatDetector.getCombatType();
            // A null current type fails the check, so combat_type can only match while the
            // detector reports a type.
            if (currentType == null || !currentType.equals(cond.combatType)) return false;
        }
        if (cond.combatEntity != null && !combatDetector.hasCombatEntity(cond.combatEntity)) return false;

        // ===================== Entité proche =====================
        if (cond.nearbyEntity != null && !evaluateNearbyEntity(cond)) return false;

        // ===================== Boss / Raid =====================
        if (cond.bossBarActive != null && cond.bossBarActive != bossDetector.isBossBarActive()) return false;
        if (cond.raidActive != null && cond.raidActive != bossDetector.isRaidActive()) return false;

        // ===================== Structures =====================
        if (cond.structures != null && !cond.structures.isEmpty()) {
            String current = structureDetector.getCurrentStructure();
            // Outside any structure, every structures condition fails.
            if (current == null) return false;
            Set<String> currentTags = structureDetector.getCurrentStructureTags();
            boolean found = false;
            // An entry starting with # is looked up, without the #, in the current structure's tag
            // set; for example, "#minecraft:on_land" matches when the tags contain
            // "minecraft:on_land". Any other entry must equal the structure id exactly.
            for (String s : cond.structures) {
                if (s.startsWith("#")) {
                    if (currentTags.contains(s.substring(1))) { found = true; break; }
                } else if (current.equals(s)) { found = true; break; }
            }
            if (!found) return false;
        }

        // ===================== Santé =====================
        if (cond.health != null && !cond.health.contains(snap.playerHealth, false)) return false;
        if (cond.lowHealth != null) {
            // The comparison is strict: with a threshold of 6, health 6 is not low and 5.5 is.
            boolean isLow = snap.playerHealth < config.lowHealthThreshold;
            if (cond.lowHealth != isLow) return false;
        }

        // ===================== Lune =====================
        if (cond.moonPhase != null && snap.moonPhase != cond.moonPhase) return false;

        // ===================== Conditions de contexte (Hyperverse) =====================
        if (cond.activity != null && !evaluateActivity(cond.activity, snap)) return false;
        // The snapshot's vehicle id string is compared exactly, and normalize adds no namespace to
        // this field.
        if (cond.vehicle != null && !(snap.vehicleTypeId != null && snap.vehicleTypeId.equals(cond.vehicle))) return false;
        if (cond.season != null && !seasonDetector.isSeason(cond.season)) return false;
        if (cond.hasAdvancement != null && !advancementDetector.hasAdvancement(cond.hasAdvancement)) return false;

        return true;
    }

    // ===================== Plages du jour auto-ajustées =====================

    private MusicContextConditions.Range getEffectiveTimeRange(
            String contextId, MusicContextConditions.Range jsonRange, DcmeConfig config) {
        // Which neighbouring contexts exist decides whether day shares its edges with dawn and
        // dusk or absorbs their windows.
        boolean hasDawn = loadedContextIds.contains("dawn");
        boolean hasDusk = loadedContextIds.contains("dusk");

        switch (contextId) {
            case "dawn":
                return new MusicContextConditions.Range(config.dawnStart, config.dawnEnd);
            case "dusk":
                return new MusicContextConditions.Range(config.duskStart, config.duskEnd);
            case "overworld_day": {
                // With dawnStart 0, dawnEnd 1000, duskStart 12000 and duskEnd 13000, day is
                // 1000–12000 when both dawn and dusk are loaded, and 0–13000 when neither is.
                float start = hasDawn ? config.dawnEnd : config.dawnStart;
                float end   = hasDusk ? config.duskStart : config.duskEnd;
                return new MusicContextConditions.Range(start, end);
            }
            case "overworld_night": {
                // Night always starts where dusk ends and ends where dawn starts, whether or not a
                // dusk or dawn context is loaded.
                return new MusicContextConditions.Range(config.duskEnd, config.dawnStart);
            }
            default:
                // Every other context keeps the time_of_day range from its own file.
                return jsonRange;
        }
    }

    // ===================== Évaluateurs =====================

    private boolean evaluateScreen(String screen, GameStateSnapshot snap) {
        return switch (screen) {
            case "title" -> {
                // Any screen shown with no world matches title unless it is a loading screen,
                // whatever its screenType label.
                if (snap.hasWorld) yield false;
                if (snap.screenType == null) yield false;
                if (snap.isLoadingScreen) yield false;
                yield true;
            }
            case "credits" -> "credits".equals(snap.screenType);
            case "death" -> "death".equals(snap.screenType);
            // An unknown screen name never matches, and since screen is checked first, the whole
            // context fails.
            default -> false;
        };
    }

    /**
     * Évalue les conditions de biome (biomes exacts + tags).
     * Union : si un biome correspond → le contexte est valide.
     */
    private boolean evaluateBiomes(MusicContextConditions cond, GameStateSnapshot snap) {
        // Returns at the first exact id or tag hit; ids are tried before tags, but the order does
        // not change the result.
        if (cond.parsedBiomeIds != null) {
            for (class_2960 biomeRefId : cond.parsedBiomeIds) {
                if (snap.matchesBiome(biomeRefId)) return true;
            }
        }
        if (cond.parsedBiomeTags != null) {
            for (class_6862<class_1959> tag : cond.parsedBiomeTags) {
                if (snap.matchesBiomeTag(tag)) return true;
            }
        }
        return false;
    }

    private boolean evaluateWeather(String weather, GameStateSnapshot snap) {
        return switch (weather) {
            case "clear" -> !snap.isRaining;
            // rain and rain_only exclude thunder while precipitation includes it. snow needs rain
            // plus field_9383 as the precipitation type of the biome at the player's block.
            case "rain", "rain_only" -> snap.isRaining && !snap.isThundering;
            case "thunder" -> snap.isThundering;
            case "precipitation" -> snap.isRaining;
            case "snow" -> snap.isRaining && snap.precipitationType == class_1959.class_1963.field_9383;
            default -> false;
        };
    }

    private boolean evaluateSubmerged(String fluid, GameStateSnapshot snap) {
        return switch (fluid) {
            case "water" -> snap.isSubmergedInWater;
            case "lava" -> snap.isInLava;
            // Any other fluid name fails.
            default -> false;
        };
    }

    /**
     * Reads the live client instead of the snapshot. It scans entities in the player's bounding
     * box grown by the radius and compares each one's registry id with the target.
     */
    private boolean evaluateNearbyEntity(MusicContextConditions cond) {
        class_2960 targetId = class_2960.method_12829(cond.nearbyEntity);
        // A condition string that does not parse fails the condition.
        if (targetId == null) return false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return false;
        // nearbyEntityRange stays at -1 when the JSON gave only a string, and any value of 0 or
        // below selects the config's combat detection radius.
        double radius = cond.nearbyEntityRange > 0 ? cond.nearbyEntityRange
            : DcmeConfig.get().combatDetectionRadius;
        class_238 box = client.field_1724.method_5829().method_1014(radius);
        for (class_1297 entity : client.field_1687.method_8333(client.field_1724, box,
                e -> e.method_5805())) {
            // Ids are compared as parsed identifiers, so the condition must resolve to the same
            // namespace and path as the registry entry.
            class_2960 id = class_7923.field_41177.method_10221(entity.method_5864());
            if (targetId.equals(id)) return true;
        }
        return false;
    }

    /** Évalue la condition d'activité du joueur. */
    private boolean evaluateActivity(String activity, GameStateSnapshot snap) {
        return switch (activity) {
            case "sprinting" -> snap.isSprinting;
            case "sneaking" -> snap.isSneaking;
            case "swimming" -> snap.isSwimming;
            // flying is read from the fall-flying flag and riding from hasVehicle; unknown
            // activity names fail.
            case "flying" -> snap.isFallFlying;
            case "riding" -> snap.hasVehicle;
            case "sleeping" -> snap.isSleeping;
            case "fishing" -> snap.isFishing;
            default -> false;
        };
    }
}
