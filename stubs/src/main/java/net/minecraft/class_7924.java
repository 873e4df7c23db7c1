// Stand-in for the game's class_7924 (registry keys).
package net.minecraft;

/**
 * Holds the biome and structure registry keys, each built from its id alone.
 */
public class class_7924 {
    public static final class_5321<class_2378<class_1959>> field_41236 =
            new class_5321<>(new class_2960("minecraft", "worldgen/biome"));
    public static final class_5321<class_2378<class_3195>> field_41246 =
            new class_5321<>(new class_2960("minecraft", "worldgen/structure"));
}
