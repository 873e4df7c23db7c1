/*
 * Holds a mutable copy of client, world and player state that update refills in place for
 * ConditionEvaluator to read. update fills fields in stages and returns early when there is no
 * world or player, or when the player's chunk is not loaded. Fields from the skipped stages then
 * keep their earlier values, so readers check hasWorld, hasPlayer and chunkLoaded first. valid
 * becomes false only when the client is null and true on every other path.
 */
package dev.melvoza.dcme.context;

import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_418;
import net.minecraft.class_434;
import net.minecraft.class_435;
import net.minecraft.class_445;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * Capture de l'état du jeu à un instant donné.
 * Collecte toutes les données nécessaires pour évaluer les conditions de contexte.
 * Lu par le ConditionEvaluator.
 */
public class GameStateSnapshot {

    // Données de base du monde
    public String dimension;
    /**
     * Reduced modulo 24000, so a world time of 30000 becomes 6000.
     */
    public long timeOfDay;
    public boolean isRaining;
    public boolean isThundering;
    /**
     * Only read by the snow weather check.
     */
    public class_1959.class_1963 precipitationType;

    // État du joueur
    public float playerY;
    public float playerHealth;
    public boolean playerDead;
    public boolean isSubmergedInWater;
    public boolean isInLava;
    public boolean isSleeping;
    public boolean isFallFlying;
    public boolean isSwimming;
    public boolean hasVehicle;
    public boolean isSprinting;
    public boolean isSneaking;
    public boolean isFishing;
    /**
     * Null when not riding; otherwise the registry id string of the vehicle's type.
     */
    public String vehicleTypeId;

    // Environnement à la position du joueur
    public boolean canSeeSky;
    public int skyLight;
    public int moonPhase;
    public boolean chunkLoaded;
    public class_6880<class_1959> biomeEntry;
    /**
     * Null when the biome entry has no registry key, which makes matchesBiome fail.
     */
    public class_2960 biomeId;

    // Ensemble des tags du biome à la position du joueur
    public Set<class_6862<class_1959>> biomeTags;

    // Contexte UI / état du jeu
    public boolean hasWorld;
    public boolean hasPlayer;
    public String screenType;
    public boolean isLoadingScreen;

    /** Indique que ce snapshot contient des données valides. */
    public boolean valid = false;

    /** Collecte toutes les données d'état du jeu pertinentes pour la musique. */
    public void update() {
        class_310 client = class_310.method_1551();
        // With no client nothing is refreshed; only valid changes.
        if (client == null) { valid = false; return; }

        hasWorld = client.field_1687 != null;
        // Both flags must be set before updateScreenType, which reads hasWorld.
        hasPlayer = client.field_1724 != null;

        // Type d'écran
        updateScreenType(client);

        if (!hasWorld || !hasPlayer) {
            // Marked valid with no world or player so menu screens can still be evaluated, while
            // the world fields keep their old values.
            valid = true;
            return;
        }

        class_746 player = client.field_1724;
        class_1937 world = client.field_1687;
        class_2338 pos = player.method_24515();

        dimension = world.method_27983().method_29177().toString();
        timeOfDay = world.method_8532() % 24000L;
        isRaining = world.method_8419();
        isThundering = world.method_8546();
        moonPhase = world.method_30273();

        // The >> 4 turns block x and z into chunk coordinates and rounds toward negative infinity;
        // for example, x = -17 gives chunk -2.
        chunkLoaded = world.method_8398().method_12123(pos.method_10263() >> 4, pos.method_10260() >> 4);
        // Dimension, time, weather and moon phase are already refreshed here; the player, sky and
        // biome fields are not.
        if (!chunkLoaded) { valid = true; return; }

        playerY = (float) player.method_23318();
        playerHealth = player.method_6032();
        playerDead = player.method_29504();
        isSubmergedInWater = player.method_5869();
        isInLava = player.method_5771();
        isSleeping = player.method_6113();
        isFallFlying = player.method_6128();
        isSwimming = player.method_5681();
        hasVehicle = player.method_5765();
        isSprinting = player.method_5624();
        isSneaking = player.method_5715();
        isFishing = player.field_7513 != null;

        class_1297 vehicle = player.method_5854();
        vehicleTypeId = vehicle != null
            ? class_7923.field_41177.method_10221(vehicle.method_5864()).toString()
            : null;

        canSeeSky = world.method_8311(pos);
        skyLight = world.method_8314(class_1944.field_9284, pos);

        // Biome
        biomeEntry = world.method_23753(pos);
        Optional<class_5321<class_1959>> biomeKey = biomeEntry.method_40230();
        biomeId = biomeKey.isPresent() ? biomeKey.get().method_29177() : null;
        class_1959 biomeValue = biomeEntry.comp_349();
        // Precipitation type is taken from the biome at the player's exact block position.
        precipitationType = biomeValue.method_48162(pos);

        valid = true;
    }

    private void updateScreenType(class_310 client) {
        if (client.field_1755 == null) {
            // With no screen open, the label is game inside a world and null without one, and a
            // null label fails the title check.
            screenType = hasWorld ? "game" : null;
            isLoadingScreen = false;
            return;
        }
        // Computed before the label chain because the loading label depends on it.
        isLoadingScreen = client.field_1755 instanceof class_412
            || client.field_1755 instanceof class_434
            || client.field_1755 instanceof class_435;
        // Credits and death are tested before loading and title, so they win even with no world
        // loaded.
        if (client.field_1755 instanceof class_445) {
            screenType = "credits";
        } else if (client.field_1755 instanceof class_418) {
            screenType = "death";
        } else if (isLoadingScreen) {
            screenType = "loading";
        } else if (!hasWorld) {
            screenType = "title";
        } else {
            screenType = "game";
        }
    }

    /** Vérifie si le biome actuel correspond au biome donné (correspondance exacte). */
    public boolean matchesBiome(class_2960 biomeRefId) {
        // A missing current id never matches, even when the argument is also null.
        if (biomeId == null) return false;
        return biomeId.equals(biomeRefId);
    }

    /** Vérifie si le biome actuel appartient au tag donné. */
    public boolean matchesBiomeTag(class_6862<class_1959> tag) {
        if (biomeEntry == null) return false;
        return biomeEntry.method_40220(tag);
    }
}
