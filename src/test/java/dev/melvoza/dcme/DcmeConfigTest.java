/*
 * Checks DcmeConfig's file handling: a save and load round trip, clamping of out-of-range values,
 * migration of a version 4 file, comment stripping, and recovery from a corrupt file. Each test
 * gets its config from Game.config, given JSON text or null, and config/dcme.json is reset with
 * Game.config(null) after every test.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DcmeConfigTest {
    @AfterEach
    void defaults() { Game.config(null); }

    @Test
    void savedConfigLoadsBackTheSame() {
        // Every field set here is written by save and compared after a fresh load.
        DcmeConfig config = Game.config(null);
        config.pvpTimeoutSeconds = 10;
        config.pvpTeamProtection = false;
        config.enabled = false;
        config.masterVolume = 0.35f;
        config.gapBetweenTracksSecondsMin = 10;
        config.gapBetweenTracksSecondsMax = 30;
        config.contextTransitionMode = "hybrid";
        config.blockedMusicNamespaces = List.of("othermod");
        config.allowedMusicSounds = List.of("othermod:music.calm");
        config.ensureContextToggle("rain");
        config.contextToggles.put("rain", false);
        config.save();

        DcmeConfig loaded = DcmeConfig.load();
        assertEquals(10, loaded.pvpTimeoutSeconds);
        assertFalse(loaded.pvpTeamProtection);
        assertFalse(loaded.enabled);
        assertEquals(0.35f, loaded.masterVolume);
        assertEquals(10, loaded.gapBetweenTracksSecondsMin);
        assertEquals(30, loaded.gapBetweenTracksSecondsMax);
        assertEquals("hybrid", loaded.contextTransitionMode);
        assertEquals(List.of("othermod"), loaded.blockedMusicNamespaces);
        assertEquals(List.of("othermod:music.calm"), loaded.allowedMusicSounds);
        assertFalse(loaded.isContextEnabled("rain"));
    }

    @Test
    void outOfRangeValuesAreClampedGapsSwappedAndBadModesReset() {
        // Each out-of-range value is expected back at a limit: volume 3 becomes 1.0, fade-in -5
        // becomes 0, scan interval 999 becomes 200 and radius 2 becomes 8. The reversed gaps 300
        // and 30 are swapped, unknown modes fall back to crossfade and smooth, and the missing
        // namespace list becomes ["*"].
        DcmeConfig config = Game.config("{\"masterVolume\": 3, \"fadeInMs\": -5, \"bossScanIntervalTicks\": 999,"
                + " \"combatDetectionRadius\": 2, \"gapBetweenTracksSecondsMin\": 300, \"gapBetweenTracksSecondsMax\": 30,"
                + " \"contextTransitionMode\": \"zigzag\", \"fadeCurve\": \"wobbly\"}");
        assertEquals(1.0f, config.masterVolume);
        assertEquals(0, config.fadeInMs);
        assertEquals(200, config.bossScanIntervalTicks);
        assertEquals(8, config.combatDetectionRadius);
        assertEquals(30, config.gapBetweenTracksSecondsMin);
        assertEquals(300, config.gapBetweenTracksSecondsMax);
        assertEquals("crossfade", config.contextTransitionMode);
        assertEquals("smooth", config.fadeCurve);
        assertEquals(List.of("*"), config.blockedMusicNamespaces);
        // The corrected value is also written back to the file.
        assertTrue(Game.read(Path.of("config", "dcme.json")).contains("\"masterVolume\": 1.0"));
    }

    @Test
    void versionFourFileIsMigratedToToggles() {
        // A version 4 file becomes version 6 with 16 toggles. Its false flags map to rain,
        // combat_warden and the_end, while ids that were never listed count as enabled.
        DcmeConfig config = Game.config("{\"configVersion\": 4, \"rainEnabled\": false,"
                + " \"combatMusicEnabled\": true, \"wardenCombatMusicEnabled\": false, \"endMusicEnabled\": false}");
        assertEquals(6, config.configVersion);
        assertEquals(16, config.contextToggles.size());
        assertFalse(config.isContextEnabled("rain"));
        assertFalse(config.isContextEnabled("combat_warden"));
        assertFalse(config.isContextEnabled("the_end"));
        assertTrue(config.isContextEnabled("combat_generic"));
        assertTrue(config.isContextEnabled("unknown_context"));
        // A current file is not migrated again.
        assertEquals(16, DcmeConfig.load().contextToggles.size());
        assertNull(Game.config("{\"configVersion\": 6}").contextToggles);
    }

    @Test
    void commentsAreStrippedOutsideStringsOnly() {
        // A // inside a string is kept, even after an escaped quote. Outside strings, a comment
        // runs up to the newline, which stays, and a quote inside the comment does not start a
        // string.
        assertEquals("{\"a\": \"music://x\", \n\"b\": \"q\\\"//\"\n}",
                DcmeConfig.stripComments("{\"a\": \"music://x\", // note\n\"b\": \"q\\\"//\"// \"x\n}"));
        // Comments before, inside and after the object are removed, while the // inside the string
        // value survives.
        DcmeConfig config = Game.config("// header\n{\n  // a comment\n  \"allowedMusicSounds\": [\"music://endermen\"] // end\n}");
        assertEquals(List.of("music://endermen"), config.allowedMusicSounds);
    }

    @Test
    void corruptFileGivesDefaultsAndIsRewritten() {
        // Invalid JSON gives defaults, volume 0.8 and enabled, and the file is rewritten, so the
        // next load also reads 0.8.
        DcmeConfig config = Game.config("{\"masterVolume\": \"loud\",");
        assertEquals(0.8f, config.masterVolume);
        assertTrue(config.enabled);
        assertEquals(0.8f, DcmeConfig.load().masterVolume);
        assertTrue(Game.read(Path.of("config", "dcme.json")).contains("\"enabled\": true"));
    }
}
