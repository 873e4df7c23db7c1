// Stand-in for the game's class_3244 (the server's play network handler of one player).
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) { this.field_14140 = player; }
}
