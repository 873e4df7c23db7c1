/*
 * Builds a scrollable settings screen whose widgets edit the shared DcmeConfig instance in place,
 * saving after each change. method_25426 creates a ConfigList, and buildEntries fills it in order
 * with header rows and with rows that hold one full-width widget or a pair of half-width ones. The
 * helpers build labelled toggles and preset-cycling buttons. Each Row repositions its widgets on
 * every draw, since they are all created at 0,0. Closing saves once more and hands control back to
 * the parent screen.
 */
package dev.melvoza.dcme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

public class DcmeConfigScreen extends class_437 {

    /**
     * Screen passed to field_22787.method_1507 in method_25419, so closing returns the user to
     * wherever this screen was opened from.
     */
    private final class_437 parent;
    /**
     * Replaced with a fresh list every time method_25426 runs, so rows never pile up across
     * rebuilds.
     */
    private ConfigList list;

    public DcmeConfigScreen(class_437 parent) {
        super(class_2561.method_43470("DCME Configuration"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        DcmeConfig config = DcmeConfig.get();

        // The list spans the screen height minus 64, starting at y 32. This leaves the top strip
        // for the title drawn at y 13 and the bottom strip for the Done button at height minus 27.
        // Each row is 25 high.
        list = new ConfigList(this.field_22787, this.field_22789, this.field_22790 - 64, 32, 25);
        
        buildEntries(config);
        
        this.method_37063(list);

        // Done button at the bottom, centered
        this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(this.field_22789 / 2 - 100, this.field_22790 - 27, 200, 20)
                .method_46431());
    }

    /**
     * Every widget writes straight into the same config object and calls save at once, so a value
     * is persisted even if the screen is later closed some other way. Rows appear in the order
     * they are added here.
     */
    private void buildEntries(DcmeConfig config) {
        // Mod enabled (full-width at the top)
        list.addSingle(toggleButton("DCME", config.enabled, v -> { config.enabled = v; config.save(); }));

        // Music volume
        list.addSingle(new class_357(0, 0, 310, 20, 
            class_2561.method_43470("Music Volume: " + Math.round(config.masterVolume * 100) + "%"), config.masterVolume) {
            @Override
            protected void method_25346() {
                // Relabels from the slider's live value while dragging; for example, 0.437 rounds
                // to "44%".
                method_25355(class_2561.method_43470("Music Volume: " + Math.round(this.field_22753 * 100) + "%"));
            }

            @Override
            protected void method_25344() {
                // Snap to 5% increment
                config.masterVolume = Math.round(this.field_22753 * 20) / 20.0f;
                config.save();
            }
        });

        // Detection (paired)
        list.addHeader("Detection");
        list.addPair(toggleButton("Combat Detection", config.combatEnabled, v -> { config.combatEnabled = v; config.save(); }),
                     toggleButton("Boss Detection", config.bossEnabled, v -> { config.bossEnabled = v; config.save(); }));
        list.addPair(toggleButton("Boss Bars (HUD)", config.bossBarsEnabled, v -> { config.bossBarsEnabled = v; config.save(); }),
                     toggleButton("Debug Logging", config.debugLogging, v -> { config.debugLogging = v; config.save(); }));

        // PVP
        list.addHeader("PVP");
        list.addPair(toggleButton("Team Protection", config.pvpTeamProtection, v -> { config.pvpTeamProtection = v; config.save(); }),
                class_4185.method_46430(class_2561.method_43470("PVP Timeout: " + config.pvpTimeoutSeconds + "s"), button -> {
                    // Stepped through by cycleValue: 10 goes to 15, and 20 wraps back to 3. A
                    // stored 7 that matches no preset moves up to 8.
                    int[] presets = { 3, 5, 8, 10, 15, 20 };
                    config.pvpTimeoutSeconds = cycleValue(config.pvpTimeoutSeconds, presets);
                    button.method_25355(class_2561.method_43470("PVP Timeout: " + config.pvpTimeoutSeconds + "s"));
                    config.save();
                }).method_46434(0, 0, 150, 20).method_46431());

        // Music contexts — split toggles in two-column layout
        list.addHeader("Music Contexts");
        // A null or empty map leaves the "Music Contexts" header with no rows beneath it.
        if (config.contextToggles != null && !config.contextToggles.isEmpty()) {
            // Entries are laid out two per row in the map's iteration order. An odd count puts the
            // last one alone at full width; for example, 5 entries give rows (0,1), (2,3) and (4).
            List<Map.Entry<String, Boolean>> toggleList = new ArrayList<>(config.contextToggles.entrySet());
            for (int i = 0; i < toggleList.size(); i += 2) {
                Map.Entry<String, Boolean> left = toggleList.get(i);
                Map.Entry<String, Boolean> right = (i + 1 < toggleList.size()) ? toggleList.get(i + 1) : null;

                // The button's starting state comes from isContextEnabled rather than from the
                // entry's Boolean, and only the key is used.
                class_4185 leftBtn = contextToggleButton(config, left.getKey());
                class_4185 rightBtn = right != null ? contextToggleButton(config, right.getKey()) : null;
                if (rightBtn != null) list.addPair(leftBtn, rightBtn); else list.addSingle(leftBtn);
            }
        }

        // Silence Between Tracks — Min/Max range
        list.addHeader("Silence Between Tracks");
        // One-element arrays let each button's handler reach the other button, even though maxBtn
        // is filled only after minBtn's handler is written.
        class_4185[] minBtn = new class_4185[1];
        class_4185[] maxBtn = new class_4185[1];
        minBtn[0] = class_4185.method_46430(class_2561.method_43470("Min: " + formatTime(config.gapBetweenTracksSecondsMin)), button -> {
            // Min has a 10 s step that Max lacks, so the two cycles differ.
            int[] presets = { 0, 10, 30, 60, 120, 180, 300, 600, 900, 1800, 3600 };
            config.gapBetweenTracksSecondsMin = cycleValue(config.gapBetweenTracksSecondsMin, presets);
            // Keeps min ≤ max. For example, with both at 60, raising Min to 120 also raises Max to
            // 120 and refreshes the Max label.
            if (config.gapBetweenTracksSecondsMin > config.gapBetweenTracksSecondsMax) {
                config.gapBetweenTracksSecondsMax = config.gapBetweenTracksSecondsMin;
                if (maxBtn[0] != null) maxBtn[0].method_25355(class_2561.method_43470("Max: " + formatTime(config.gapBetweenTracksSecondsMax)));
            }
            button.method_25355(class_2561.method_43470("Min: " + formatTime(config.gapBetweenTracksSecondsMin)));
            config.save();
        }).method_46434(0, 0, 150, 20).method_46431();
        maxBtn[0] = class_4185.method_46430(class_2561.method_43470("Max: " + formatTime(config.gapBetweenTracksSecondsMax)), button -> {
            // After 3600 the cycle wraps to 0. Any Min above 0 is then pulled down to 0 by the
            // check below.
            int[] presets = { 0, 30, 60, 120, 180, 300, 600, 900, 1800, 3600 };
            config.gapBetweenTracksSecondsMax = cycleValue(config.gapBetweenTracksSecondsMax, presets);
            if (config.gapBetweenTracksSecondsMax < config.gapBetweenTracksSecondsMin) {
                config.gapBetweenTracksSecondsMin = config.gapBetweenTracksSecondsMax;
                if (minBtn[0] != null) minBtn[0].method_25355(class_2561.method_43470("Min: " + formatTime(config.gapBetweenTracksSecondsMin)));
            }
            button.method_25355(class_2561.method_43470("Max: " + formatTime(config.gapBetweenTracksSecondsMax)));
            config.save();
        }).method_46434(0, 0, 150, 20).method_46431();
        list.addPair(minBtn[0], maxBtn[0]);

        // Context transition mode (full-width)
        list.addHeader("Transition");
        list.addSingle(class_4185.method_46430(class_2561.method_43470("Transition: " + transitionLabel(config.contextTransitionMode)), button -> {
            String[] modes = { "crossfade", "gap", "hybrid" };
            // A mode not in the array leaves idx at 0, so the first press lands on "gap"; "hybrid"
            // wraps around to "crossfade".
            int idx = 0;
            for (int i = 0; i < modes.length; i++) {
                if (modes[i].equals(config.contextTransitionMode)) { idx = i; break; }
            }
            idx = (idx + 1) % modes.length;
            config.contextTransitionMode = modes[idx];
            button.method_25355(class_2561.method_43470("Transition: " + transitionLabel(config.contextTransitionMode)));
            config.save();
        }).method_46434(0, 0, 310, 20).method_46431());
    }

    // Friendly names for music context IDs. IDs with no entry display as-is.
    private static final Map<String, String> DISPLAY_NAMES = new LinkedHashMap<>();
    static {
        DISPLAY_NAMES.put("menu",                  "Menu");
        DISPLAY_NAMES.put("overworld_day",         "Day");
        DISPLAY_NAMES.put("overworld_night",       "Night");
        DISPLAY_NAMES.put("dawn",                  "Dawn");
        DISPLAY_NAMES.put("dusk",                  "Dusk");
        DISPLAY_NAMES.put("overworld_underground", "Underground");
        DISPLAY_NAMES.put("deep_dark",             "Deep Dark");
        DISPLAY_NAMES.put("rain",                  "Rain");
        DISPLAY_NAMES.put("nether",                "Nether");
        DISPLAY_NAMES.put("the_end",               "The End");
        DISPLAY_NAMES.put("credits",               "Credits");
        DISPLAY_NAMES.put("combat_generic",        "Combat");
        DISPLAY_NAMES.put("combat_warden",         "Warden Combat");
        DISPLAY_NAMES.put("boss_ender_dragon",     "Ender Dragon");
        DISPLAY_NAMES.put("boss_wither",           "Wither");
        DISPLAY_NAMES.put("boss_elder_guardian",   "Elder Guardian");
    }

    /**
     * IDs with no friendly name are shown raw; for example, "ocean" displays as "ocean".
     */
    private static String displayName(String contextId) {
        return DISPLAY_NAMES.getOrDefault(contextId, contextId);
    }

    /**
     * Unknown modes fall through to the raw string, matching how displayName treats unknown IDs.
     */
    private static String transitionLabel(String mode) {
        return switch (mode) {
            case "crossfade" -> "Crossfade";
            case "gap"       -> "Gap (silence between)";
            case "hybrid"    -> "Hybrid (crossfade same group)";
            default          -> mode;
        };
    }

    /**
     * The state lives in a one-element array because the lambda must flip it on each press. The
     * put overwrites the map entry for this ID.
     */
    private class_4185 contextToggleButton(DcmeConfig config, String id) {
        String label = displayName(id);
        final boolean[] value = { config.isContextEnabled(id) };
        return class_4185.method_46430(class_2561.method_43470(label + ": " + (value[0] ? "ON" : "OFF")), button -> {
            value[0] = !value[0];
            button.method_25355(class_2561.method_43470(label + ": " + (value[0] ? "ON" : "OFF")));
            config.contextToggles.put(id, value[0]);
            config.save();
        }).method_46434(0, 0, 150, 20).method_46431();
    }

    /**
     * Unlike contextToggleButton, this does not save by itself; the setter passed in must store
     * the value and call save. The label is refreshed before the setter runs.
     */
    private class_4185 toggleButton(String label, boolean initial, Consumer<Boolean> setter) {
        final boolean[] value = { initial };
        return class_4185.method_46430(class_2561.method_43470(label + ": " + (value[0] ? "ON" : "OFF")), button -> {
            value[0] = !value[0];
            button.method_25355(class_2561.method_43470(label + ": " + (value[0] ? "ON" : "OFF")));
            setter.accept(value[0]);
        }).method_46434(0, 0, 150, 20).method_46431();
    }

    /**
     * An exact match steps to the next preset, and the last one wraps to the first. Otherwise it
     * returns the first preset larger than current, which for the ascending arrays used here is
     * the nearest one above. For example, 45 in the Max presets gives 60, and 5000 gives
     * presets[0].
     */
    private int cycleValue(int current, int[] presets) {
        for (int i = 0; i < presets.length; i++) {
            if (current == presets[i]) {
                return presets[(i + 1) % presets.length];
            }
        }
        // If current value not exact match, find next larger one
        for (int p : presets) {
            if (p > current) return p;
        }
        return presets[0];
    }

    /**
     * Examples: 45 gives "45s", 90 gives "1min30s", 3600 gives "1h", and 5400 gives "1h30min". At
     * an hour or more, leftover seconds are dropped, so 3661 gives "1h1min".
     */
    private String formatTime(int seconds) {
        if (seconds == 0) return "0s";
        if (seconds < 60) return seconds + "s";
        if (seconds >= 3600) {
            int h = seconds / 3600;
            int m = (seconds % 3600) / 60;
            return m == 0 ? h + "h" : h + "h" + m + "min";
        }
        int min = seconds / 60;
        int sec = seconds % 60;
        return sec == 0 ? min + "min" : min + "min" + sec + "s";
    }

    @Override
    public void method_25419() {
        // Save on close
        DcmeConfig.get().save();
        // Saves before switching screens, so changes made here persist no matter how the screen
        // was left.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The title is drawn after super so that it appears over the list and buttons, centered at
        // y 13.
        super.method_25394(context, mouseX, mouseY, delta); // Renders list and buttons
        
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 13, 0xFFFFFF);
    }

    // ConfigList with header rows and two-column support
    static class ConfigList extends class_4265<ConfigList.Row> {

        public ConfigList(class_310 client, int width, int height, int y, int itemHeight) {
            super(client, width, height, y, itemHeight);
            this.field_22744 = false;
        }

        public void addSingle(class_339 w) {
            this.method_25321(new Row(w, null, false));
        }

        public void addPair(class_339 left, class_339 right) {
            this.method_25321(new Row(left, right, false));
        }

        public void addHeader(String text) {
            this.method_25321(new Row(null, null, true, text));
        }

        /**
         * Matches the 310-wide full-width widgets built in buildEntries.
         */
        @Override
        public int method_25322() { return 310; }

        /**
         * Places the scrollbar 160 right of center, just past the right edge of a 310-wide row
         * that spans 155 on each side.
         */
        @Override
        protected int method_25329() { return this.field_22758 / 2 + 160; }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * A header row carries only text. A widget row needs left; right is null for a full-width
         * row.
         */
        static class Row extends class_4265.class_4266<Row> {
            private final class_339 left;
            private final class_339 right;
            private final boolean isHeader;
            private final String headerText;

            Row(class_339 left, class_339 right, boolean isHeader) {
                this(left, right, isHeader, null);
            }

            Row(class_339 left, class_339 right, boolean isHeader, String headerText) {
                this.left = left;
                this.right = right;
                this.isHeader = isHeader;
                this.headerText = headerText;
            }

            @Override
            public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                    int mouseX, int mouseY, boolean hovered, float delta) {
                // Header rows draw their text centered 6 below the row top and have no widgets.
                if (isHeader) {
                    context.method_27534(class_310.method_1551().field_1772, 
                        class_2561.method_43470(headerText), x + entryWidth / 2, y + 6, 0xFFFFFF);
                    return;
                }

                if (left == null) return;

                // Widgets are built at 0,0, so their position and width are set here on every draw
                // to follow scrolling.
                if (right == null) {
                    left.method_46421(x);
                    left.method_46419(y);
                    left.method_25358(entryWidth);
                    left.method_25394(context, mouseX, mouseY, delta);
                } else {
                    int gap = 6;
                    // With an entry width of 310, each column is (310 − 6) / 2 = 152 wide and the
                    // right column starts at x + 158, so the two fill the row exactly.
                    int colW = (entryWidth - gap) / 2;

                    left.method_46421(x);
                    left.method_46419(y);
                    left.method_25358(colW);
                    left.method_25394(context, mouseX, mouseY, delta);

                    right.method_46421(x + colW + gap);
                    right.method_46419(y);
                    right.method_25358(colW);
                    right.method_25394(context, mouseX, mouseY, delta);
                }
            }

            @Override
            public List<? extends class_6379> method_37025() {
                // Header and empty rows return no children, so nothing in them can be focused or
                // selected; both lists return the same widgets.
                if (isHeader || left == null) return List.of();
                List<class_339> res = new ArrayList<>();
                res.add(left);
                if (right != null) res.add(right);
                return res;
            }

            @Override
            public List<? extends class_364> method_25396() {
                if (isHeader || left == null) return List.of();
                List<class_339> res = new ArrayList<>();
                res.add(left);
                if (right != null) res.add(right);
                return res;
            }
        }
    }
}
