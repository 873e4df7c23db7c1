/*
 * Exercises the mod's hooks on the sound manager and music tracker, with a fresh default config
 * before each test and every playing sound stopped after it. plays builds a new sound instance,
 * asks the manager to play it and reports whether it ended up playing, so false means the play
 * hook cancelled it. Tests change fields of the loaded config directly and expect the hooks to act
 * on the new values at the next call.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1102;
import net.minecraft.class_1142;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mixins as the example weaves them into the stand-in game. */
class MixinTest {
    final class_1144 sounds = Game.CLIENT.method_1483();
    DcmeConfig config;

    @BeforeEach
    void defaults() { config = Game.config(null); }

    /**
     * Stopping everything keeps a sound accepted in one test from counting as playing in the next.
     */
    @AfterEach
    void stopAll() { sounds.playing().forEach(sounds::method_4870); }

    static class_1102 music(String id, class_3419 category) {
        // The empty body is needed because class_1102 is abstract; each call gives a distinct
        // instance, so repeated plays of one id do not collide in the playing list.
        return new class_1102(class_3414.method_47908(class_2960.method_12829(id)), category, class_5819.method_43047()) { };
    }

    boolean plays(String id, class_3419 category) {
        class_1102 sound = music(id, category);
        sounds.method_4873(sound);
        return sounds.method_4877(sound);
    }

    @Test
    void otherModsMusicIsBlockedByNamespaceOrStarUnlessAllowed() {
        // With the default config, category field_15253 blocks the othermod and minecraft
        // namespaces but not dcme, while the other category is not blocked.
        assertFalse(plays("othermod:music.boss", class_3419.field_15253));
        assertFalse(plays("minecraft:music.game", class_3419.field_15253));
        assertTrue(plays("dcme:music.placeholder", class_3419.field_15253));
        assertTrue(plays("othermod:music.boss", class_3419.field_15250));
        config.allowedMusicSounds = List.of("othermod:music.boss");
        assertTrue(plays("othermod:music.boss", class_3419.field_15253));
        // Once namespaces are listed, only those are blocked: minecraft plays again, and dcme
        // stays playable even though it is listed.
        config.blockedMusicNamespaces = List.of("othermod", "dcme");
        assertFalse(plays("othermod:music.calm", class_3419.field_15253));
        assertTrue(plays("minecraft:music.game", class_3419.field_15253));
        assertTrue(plays("dcme:music.placeholder", class_3419.field_15253));
        config.blockedMusicNamespaces = List.of();
        assertTrue(plays("othermod:music.calm", class_3419.field_15253));
        config.blockedMusicNamespaces = List.of("*");
        // With the mod disabled the hook lets everything play, yet shouldBlockMusic still answers
        // true, so the enabled check sits in the hook and "*" also covers an id with no namespace.
        config.enabled = false;
        assertTrue(plays("othermod:music.calm", class_3419.field_15253));
        assertTrue(config.shouldBlockMusic("nonamespace"));
    }

    @Test
    void vanillaMusicIsStoppedOnceAndItsTrackerCancelledWhileEnabled() {
        class_1142 tracker = Game.CLIENT.musicTracker;
        config.blockedMusicNamespaces = List.of();
        config.enabled = false;
        class_1102 vanilla = music("minecraft:music.game", class_3419.field_15253);
        sounds.method_4873(vanilla);
        tracker.field_5574 = vanilla;
        tracker.tick();
        assertTrue(sounds.method_4877(vanilla));
        assertSame(vanilla, tracker.field_5574);

        config.enabled = true;
        tracker.tick();
        assertFalse(sounds.method_4877(vanilla));
        assertNull(tracker.field_5574);

        class_1102 next = music("minecraft:music.menu", class_3419.field_15253);
        sounds.method_4873(next);
        tracker.field_5574 = next;
        tracker.tick();
        assertTrue(sounds.method_4877(next));
        sounds.method_4870(next);
        // The tracker keeps next although next no longer plays, so its tick is cancelled while
        // enabled; the previous tick left next playing because the stop happens only once.
        tracker.tick();
        assertSame(next, tracker.field_5574);

        config.enabled = false;
        tracker.tick();
        assertNull(tracker.field_5574);
        // Turning the mod off and on again re-arms the stop, so the next enabled tick stops next.
        config.enabled = true;
        sounds.method_4873(next);
        tracker.field_5574 = next;
        tracker.tick();
        assertFalse(sounds.method_4877(next));
    }

    @Test
    void soundEngineInitGrowsTheStreamingPoolByFive() {
        sounds.engine.init();
        assertEquals(13, sounds.engine.streamingPoolSize);
        assertEquals(242, sounds.engine.staticPoolSize);
    }
}
