// Stand-in for the game's class_746 (the client's own player).
package net.minecraft;

public class class_746 extends class_1657 {
    public class_746(class_1299<?> type, class_638 world) { super(type, world); }
}
