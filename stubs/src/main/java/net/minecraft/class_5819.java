// Stand-in for the game's class_5819 (random source).
package net.minecraft;

public class class_5819 {
    public final java.util.Random random = new java.util.Random();

    public static class_5819 method_43047() { return new class_5819(); }
}
