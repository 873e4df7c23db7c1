// Stand-in for the game's class_2985 (a player's advancement tracker).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2985 {
    private final Map<class_8779, class_167> progress = new HashMap<>();

    /** Marks an advancement done (what granting its criteria does). */
    public void grant(class_8779 entry) { method_12882(entry).done = true; }

    public class_167 method_12882(class_8779 entry) { return progress.computeIfAbsent(entry, e -> new class_167()); }
}
