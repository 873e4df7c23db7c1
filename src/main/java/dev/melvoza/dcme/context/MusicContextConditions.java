package dev.melvoza.dcme.context;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Conditions pour qu'un MusicContext s'active.
 * Toutes les conditions définies doivent être satisfaites (ET logique).
 * Les listes de biomes utilisent OU logique (un match = condition remplie).
 * Une condition null est ignorée.
 */
public class MusicContextConditions {

    /** Identifiant de dimension ("minecraft:overworld", "minecraft:the_nether", etc.) */
    public String dimension;

    /** Liste de biomes/tags avec OU logique. Optionnel. Peut être biome exact ("mod:biome") ou tag ("#mod:has_portal"). */
    public List<String> biomes;

    /** Plage de temps : {"min": 0, "max": 23999} */
    @SerializedName("time_of_day")
    public Range timeOfDay;

    /** Type de météo : "clear", "rain", "rain_only", "precipitation", "thunder", "snow" */
    public String weather;

    /** Plage d'altitude : {"min": -64, "max": 100} */
    public Range altitude;

    /** Si le ciel doit être visible depuis la position du joueur */
    @SerializedName("can_see_sky")
    public Boolean canSeeSky;

    /** Plage de luminosité du ciel : {"min": 0, "max": 15}.
     *  0 = enterré profondément, 15 = exposé au ciel. */
    @SerializedName("sky_light")
    public Range skyLight;

    /** Le joueur est immergé dans : "water", "lava" */
    @SerializedName("submerged_in")
    public String submergedIn;

    /** Le joueur est en combat */
    @SerializedName("in_combat")
    public Boolean inCombat;

    /** Type de combat en cours */
    @SerializedName("combat_type")
    public String combatType;

    /** Une entité spécifique est en combat avec le joueur : "minecraft:zombie" */
    @SerializedName("combat_entity")
    public String combatEntity;

    /** Une entité précise est présente dans un rayon donné : "range" optionnel (défaut : rayon de détection de combat de la config) */
    @SerializedName("nearby_entity")
    public Object nearbyEntityRaw;
    /**
     * These fields are derived from nearbyEntityRaw by normalize(). They are transient, so Gson
     * skips them and the screenOnly scan ignores them.
     */
    public transient String nearbyEntity;
    /**
     * -1 means no range was given.
     */
    public transient double nearbyEntityRange = -1;

    /** Au moins une barre de boss est active */
    @SerializedName("boss_bar_active")
    public Boolean bossBarActive;

    /** Un raid est actif */
    @SerializedName("raid_active")
    public Boolean raidActive;

    /** Le joueur se trouve dans une structure : "minecraft:village_plains" ou tag "#minecraft:on_land" */
    public List<String> structures;

    /** Alias pour structures (fusionné dans la liste par normalize()) */
    public String structure;

    /** Type d'écran : "title", "credits", "death" — si défini, le contexte s'active
     *  sur l'état de l'écran. */
    public String screen;

    /** Dérivé : vrai si la seule condition est "screen" (pas de restrictions de monde). */
    public transient boolean screenOnly;

    /** Niveaux de santé optionnels : {"min": 20, "max": 40} */
    public Range health;

    /** Santé faible : sous le seuil lowHealthThreshold de la configuration */
    @SerializedName("low_health")
    public Boolean lowHealth;

    /** Phase de la lune : 0-7, 0 = pleine lune */
    @SerializedName("moon_phase")
    public Integer moonPhase;

    // === Conditions de contexte Hyperverse (optionnelles) ===

    /** Activité du joueur : "sprinting", "sneaking", "swimming", "flying", "riding", "sleeping", "fishing" */
    public String activity;

    /** Identifiant de type de véhicule au format : "minecraft:boat", "ae2hypermobility:hypermount" */
    public String vehicle;

    /** Type de saison : "spring", "summer", "autumn", "winter" */
    public String season;

    /** Identifiant d'avancement au format : "minecraft:story/mine_stone", "flare:boss_raid" */
    @SerializedName("has_advancement")
    public String hasAdvancement;

    /**
     * Normalise toutes les références d'identifiants au format namespace:path complet.
     * "minecraft:overworld" reste "minecraft:overworld"
     * Un identifiant sans namespace ("overworld") reçoit le préfixe "minecraft:".
     * Les tags commençant par "#" conservent leur préfixe après normalisation du namespace.
     */
    public void normalize() {
        // This must run after loading and before evaluation. The evaluator reads only the parsed
        // biome lists and screenOnly, which stay empty and false until this runs.
        dimension = withNamespace(dimension);
        if (structures != null) {
            for (int i = 0; i < structures.size(); i++) {
                structures.set(i, withNamespace(structures.get(i)));
            }
        }
        structure = withNamespace(structure);
        // Fusionner l'ancien champ "structure" singulier dans la liste structures
        if (structure != null && !structure.isEmpty()) {
            // The singular alias is added only if it is absent, and is then cleared, so later
            // steps see it once through the list.
            if (structures == null) structures = new ArrayList<>();
            if (!structures.contains(structure)) structures.add(structure);
            structure = null;
        }
        // Normaliser le champ nearbyEntity — peut être une chaîne brute ou un objet avec clé entity/range
        if (nearbyEntityRaw != null) {
            // Gson reads an Object field as a String for a JSON string and as a Map for a JSON
            // object. Numbers inside that map arrive as Number.
            if (nearbyEntityRaw instanceof String s) {
                nearbyEntity = s;
                nearbyEntityRange = -1;
            } else if (nearbyEntityRaw instanceof Map<?, ?> map) {
                Object ent = map.get("entity");
                Object rng = map.get("range");
                // Without an "entity" key, nearbyEntity stays null and the condition is ignored.
                if (ent != null) nearbyEntity = ent.toString();
                // A missing or non-numeric range keeps the -1 default.
                if (rng instanceof Number n) nearbyEntityRange = n.doubleValue();
            }
        }

        // Pré-parser les biomes en identifiants et tags
        if (biomes != null && !biomes.isEmpty()) {
            // Biome strings are not passed through withNamespace. Entries whose parse returns null
            // are dropped without any error.
            parsedBiomeIds = new ArrayList<>();
            parsedBiomeTags = new ArrayList<>();
            for (String biomeRef : biomes) {
                if (biomeRef.startsWith("#")) {
                    String tagStr = biomeRef.substring(1);
                    class_2960 tagId = class_2960.method_12829(tagStr);
                    if (tagId != null) {
                        parsedBiomeTags.add(class_6862.method_40092(class_7924.field_41236, tagId));
                    }
                } else {
                    class_2960 biomeId = class_2960.method_12829(biomeRef);
                    if (biomeId != null) parsedBiomeIds.add(biomeId);
                }
            }
        }

        screenOnly = false;
        if (screen != null) {
            boolean autre = false;
            // Any public, non-static, non-transient field other than screen that is non-null rules
            // out screenOnly. New condition fields must be reference types. A primitive is never
            // null here and would stop every screen context from being screen-only.
            for (Field f : MusicContextConditions.class.getFields()) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods)) continue;
                if ("screen".equals(f.getName())) continue;
                try {
                    if (f.get(this) != null) { autre = true; break; }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read counts as set.
                    autre = true; break;
                }
            }
            screenOnly = !autre;
        }
    }

    /** Identifiants et tags de biome pré-parsés (peuplés par normalize()). */
    public transient List<class_2960> parsedBiomeIds;
    public transient List<class_6862<class_1959>> parsedBiomeTags;

    private static String withNamespace(String valeur) {
        if (valeur == null || valeur.isEmpty()) return valeur;

        // Les tags commencent par '#' (ex: "#minecraft:on_land") —
        // on applique le namespace au reste, en conservant le '#'
        // initial pour que l'évaluateur le reconnaisse comme tag.
        boolean tag = valeur.charAt(0) == '#';
        String corps = tag ? valeur.substring(1) : valeur;

        // A value is left unchanged when nothing follows "#" or a namespace is already present.
        // "overworld" becomes "minecraft:overworld", "#on_land" becomes "#minecraft:on_land", and
        // "mod:x" stays as it is.
        if (corps.isEmpty() || corps.indexOf(':') >= 0) {
            return valeur;
        }
        return (tag ? "#minecraft:" : "minecraft:") + corps;
    }

    /** Une plage numérique avec valeurs min et max (toutes deux inclusives) */
    public static class Range {
        public float min;
        public float max;

        public Range() {}

        public Range(float min, float max) {
            this.min = min;
            this.max = max;
        }

        /** Vérifie si la valeur est dans la plage [min, max] */
        public boolean contains(float value, boolean allowWrap) {
            // Wrapping applies only when requested and min > max. When min equals max, only that
            // single value matches.
            if (allowWrap && min > max) {
                // Plage d'enroulement (ex: min=20000, max=6000 pour la nuit)
                return value >= min || value <= max;
            }
            // Both bounds are inclusive, so a 0..15 range accepts 0 and 15.
            return value >= min && value <= max;
        }
    }
}
