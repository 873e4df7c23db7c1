// Stand-in for the game's class_1301 (entity predicates).
package net.minecraft;

import java.util.function.Predicate;

public class class_1301 {
    public static final Predicate<class_1297> field_6157 = class_1297::method_5805;
}
