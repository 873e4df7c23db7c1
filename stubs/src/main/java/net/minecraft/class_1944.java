// Stand-in for the game's class_1944 (light type).
package net.minecraft;

public enum class_1944 {
    field_9284, field_9282
}
