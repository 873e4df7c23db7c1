// Stand-in for the game's class_5138 (structure accessor): the structure starts placed in a world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5138 {
    public final List<class_3449> starts = new ArrayList<>();

    public class_3449 method_28388(class_2338 pos, class_3195 structure) {
        for (class_3449 start : starts) {
            if (start.structure == structure && start.method_14969().contains(pos)) return start;
        }
        return class_3449.EMPTY;
    }
}
