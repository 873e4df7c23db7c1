// Stand-in for the game's class_1146 (the sound set that a sounds.json declares for an id).
package net.minecraft;

public record class_1146(class_2960 id) {
}
