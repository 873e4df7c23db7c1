// Stand-in for the game's class_1308 (mob), which may target an entity.
package net.minecraft;

public class class_1308 extends class_1297 {
    public class_1297 target;

    public class_1308(class_1299<?> type, class_1937 world) { super(type, world); }

    public class_1297 method_5968() { return target; }
}
