// Stand-in for the game's class_3264 (resource type).
package net.minecraft;

public enum class_3264 {
    field_14188, field_14190
}
