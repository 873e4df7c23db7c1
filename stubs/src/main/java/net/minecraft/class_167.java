// Stand-in for the game's class_167 (advancement progress).
package net.minecraft;

public class class_167 {
    boolean done;

    public boolean method_740() { return done; }
}
