package dev.melvoza.dcme.context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Représente une règle de contexte musical chargée depuis un fichier JSON.
 * Chaque contexte définit les conditions de déclenchement et les fichiers sons à jouer.
 */
public class MusicContext implements Comparable<MusicContext> {

    /** Identifiant unique : "dc_me:overworld/calm_plains" ou "hyperverse:nether/coffer_blaze" */
    public String id;

    /** Priorité de sélection. Plus élevé = préféré. */
    public int priority;

    /** Si false, ce contexte est ignoré. Défaut : true. */
    public boolean enabled = true;

    /** Conditions qui doivent être satisfaites pour activer ce contexte */
    public MusicContextConditions conditions;

    /** Liste pondérée des fichiers sons à jouer */
    public List<TrackEntry> tracks;

    // === Gestion audio optionnelle (remplace les défauts de la config globale) ===

    /** Volume de base. Null = utilise la valeur par défaut globale. */
    public Float volume;

    /** Durée de fondu d'entrée en ms. Null = utilise la valeur globale de la config. */
    @SerializedName("fade_in_ms")
    public Integer fadeInMs;

    /** Durée de fondu de sortie en ms. Null = utilise la valeur globale de la config. */
    @SerializedName("fade_out_ms")
    public Integer fadeOutMs;

    /** Gap entre pistes en secondes. Null = utilise la valeur globale de la config. */
    @SerializedName("gap_between_tracks_seconds")
    public Integer gapBetweenTracksSeconds;

    /** Option "play_once" du fichier JSON. Défaut : false. */
    @SerializedName("play_once")
    public boolean playOnce = false;

    // === Contrôle de priorité ===

    /** Groupe de priorité du contexte. */
    public String group;

    /** Option "interrupt" du fichier JSON. Défaut : false. */
    public boolean interrupt = false;

    /** Option "release_base" du fichier JSON. Défaut : false. */
    @SerializedName("release_base")
    public boolean releaseBase = false;

    @Override
    public int compareTo(MusicContext other) {
        // The arguments are swapped so that sorting puts higher priority first. Priorities 3 and
        // 10 sort as 10, 3.
        return Integer.compare(other.priority, this.priority);
    }

    /** Obtient le fondu d'entrée effectif, en utilisant une valeur globale par défaut en fallback. */
    public int getEffectiveFadeInMs(int globalDefault) {
        // Null means the JSON did not set the value. Any set value, including 0, overrides the
        // global default. The same rule holds for the getters below.
        return fadeInMs != null ? fadeInMs : globalDefault;
    }

    /** Obtient le fondu de sortie effectif, en utilisant une valeur globale par défaut en fallback. */
    public int getEffectiveFadeOutMs(int globalDefault) {
        return fadeOutMs != null ? fadeOutMs : globalDefault;
    }

    /** Obtient le volume effectif, en utilisant une valeur globale par défaut en fallback. */
    public float getEffectiveVolume(float globalDefault) {
        return volume != null ? volume : globalDefault;
    }

    /** Obtient le gap effectif entre pistes, en utilisant une valeur globale par défaut en fallback. */
    public int getEffectiveGapSeconds(int globalDefault) {
        return gapBetweenTracksSeconds != null ? gapBetweenTracksSeconds : globalDefault;
    }

    @Override
    public String toString() {
        return "MusicContext{id='" + id + "', priority=" + priority
            + ", enabled=" + enabled + ", tracks=" + (tracks != null ? tracks.size() : 0) + "}";
    }

    /** Une entrée de piste avec son id de son Minecraft et son poids */
    public static class TrackEntry {
        /** Identifiant de son Minecraft : "dc_me:music.overworld.calm" */
        public String sound;

        /** Poids de sélection (défaut 1). Plus élevé = joue plus souvent. */
        public int weight = 1;

        /**
         * When Gson builds an entry whose JSON omits weight, this constructor keeps weight at 1.
         */
        public TrackEntry() {}

        public TrackEntry(String sound, int weight) {
            this.sound = sound;
            this.weight = weight;
        }
    }
}
