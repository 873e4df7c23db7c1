// Stand-in for the game's class_345 (a boss bar as the client shows it).
package net.minecraft;

public class class_345 extends class_1259 {
    public class_345(class_2561 name, class_1259.class_1260 color, class_1259.class_1261 style) {
        super(name, color, style);
    }
}
