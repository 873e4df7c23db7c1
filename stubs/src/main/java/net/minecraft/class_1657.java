// Stand-in for the game's class_1657 (player), with its fish hook.
package net.minecraft;

public class class_1657 extends class_1297 {
    public class_1297 field_7513;

    public class_1657(class_1299<?> type, class_1937 world) { super(type, world); }
}
