// Stand-in for the game's class_5321 (registry key): the id of a registry entry.
package net.minecraft;

public record class_5321<T>(class_2960 method_29177) {
}
