/*
 * Builds the mod's config screen through ExampleHost.modMenu's factory with a known parent,
 * flattens it with ExampleHost.widgets and presses its buttons by index. The indices follow the
 * built layout: 0 is the DCME toggle, 1 the volume slider, 24 and 25 the minimum and maximum gap,
 * 26 the transition mode, and the last one Done. The config is reset before and after each test,
 * so every test starts from the same labels.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import example.ExampleHost;

import java.util.List;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_2561;
import net.minecraft.class_3264;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DcmeConfigScreenTest {
    final class_437 parent = new class_437(class_2561.method_43470("Mods")) { };
    class_437 screen;
    List<class_339> widgets;

    @BeforeEach
    void open() {
        // Defaults come first, then the resource reload, then the screen, so the rows are built
        // from a fresh config and freshly reloaded resources.
        Game.config(null);
        ResourceManagerHelper.get(class_3264.field_14188).reload(Game.CLIENT.method_1478());
        Game.CLIENT.height = 640;
        Game.CLIENT.method_1507(parent);
        screen = ExampleHost.modMenu.getModConfigScreenFactory().create(parent);
        Game.CLIENT.method_1507(screen);
        widgets = ExampleHost.widgets(screen);
    }

    @AfterEach
    void close() {
        Game.CLIENT.method_1507(null);
        Game.config(null);
    }

    /**
     * Presses the button the given number of times and returns its label after the last press.
     */
    String press(int index, int times) {
        for (int i = 0; i < times; i++) ((class_4185) widgets.get(index)).method_25306();
        return widgets.get(index).method_25369().getString();
    }

    @Test
    void rowsAsBuilt() {
        List<String> lines = ExampleHost.render(screen);
        assertEquals(List.of("DCME Configuration", "DCME: ON", "Music Volume: 80%", "Detection",
                "Combat Detection: ON  |  Boss Detection: ON", "Boss Bars (HUD): ON  |  Debug Logging: OFF", "PVP",
                "Team Protection: ON  |  PVP Timeout: 5s", "Music Contexts"), lines.subList(0, 9));
        // Rows 9 to 16, between Music Contexts and Silence Between Tracks, are left unchecked.
        assertEquals(List.of("Silence Between Tracks", "Min: 1min  |  Max: 3min", "Transition", "Transition: Crossfade",
                "Done"), lines.subList(17, 22));
        assertEquals(28, widgets.size());
        assertEquals("Wither: ON", widgets.stream().map(w -> w.method_25369().getString())
                .filter(s -> s.startsWith("Wither")).findFirst().get());
    }

    @Test
    void eachButtonChangesAndSavesItsSetting() {
        assertEquals("DCME: OFF", press(0, 1));
        ((class_357) widgets.get(1)).method_25347(0.43);
        assertEquals("Music Volume: 43%", widgets.get(1).method_25369().getString());
        assertEquals("Combat Detection: OFF", press(2, 1));
        assertEquals("Debug Logging: ON", press(5, 1));
        assertEquals("Team Protection: OFF", press(6, 1));
        // Starting from 5s, two presses give 10s and three more give 3s, so the timeout values
        // wrap around.
        assertEquals("PVP Timeout: 10s", press(7, 2));
        assertEquals("PVP Timeout: 3s", press(7, 3));
        String context = press(8, 1);
        // Raising Min from 1min to 5min pushes Max from 3min up to 5min. Lowering Max to 0s pulls
        // Min down with it, so Min never ends up above Max.
        assertEquals("Min: 5min", press(24, 3));
        assertEquals("Max: 5min", widgets.get(25).method_25369().getString());
        assertEquals("Max: 0s", press(25, 5));
        assertEquals("Min: 0s", widgets.get(24).method_25369().getString());
        // The mode cycles from crossfade to gap to hybrid.
        assertEquals("Transition: Gap (silence between)", press(26, 1));
        assertEquals("Transition: Hybrid (crossfade same group)", press(26, 1));

        // The config is read from disk without pressing Done, so each press must already have
        // saved.
        DcmeConfig saved = DcmeConfig.load();
        assertFalse(saved.enabled);
        assertEquals(0.45f, saved.masterVolume);
        assertFalse(saved.combatEnabled);
        assertFalse(saved.pvpTeamProtection);
        assertEquals(3, saved.pvpTimeoutSeconds);
        assertEquals(0, saved.gapBetweenTracksSecondsMin);
        assertEquals(0, saved.gapBetweenTracksSecondsMax);
        assertEquals("hybrid", saved.contextTransitionMode);
        // Exactly one context is off: the one whose row button, at index 8, was pressed.
        assertEquals(1, saved.contextToggles.values().stream().filter(on -> !on).count());
        assertFalse(context.endsWith("ON"));
    }

    @Test
    void doneReturnsToTheParentScreen() {
        // Done is the last widget.
        press(widgets.size() - 1, 1);
        assertSame(parent, Game.CLIENT.field_1755);
    }
}
