// Stand-in for the game's class_3419 (sound category).
package net.minecraft;

public enum class_3419 {
    field_15250, field_15253, field_15247
}
