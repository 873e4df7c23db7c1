// Stand-in for the game's class_337 (boss bar HUD): the bars shown, by uuid.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    public final Map<UUID, class_345> bossBars = new LinkedHashMap<>();
}
