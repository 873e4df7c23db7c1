// Stand-in for the game's class_3222 (server player), with its advancement tracker.
package net.minecraft;

public class class_3222 extends class_1657 {
    public final class_2985 advancements = new class_2985();

    public class_3222(class_1299<?> type, class_3218 world) { super(type, world); }

    public class_3218 method_51469() { return (class_3218) world; }

    public class_2985 method_14236() { return advancements; }
}
