// Stand-in for the game's class_2588 (translatable text content) with its key.
package net.minecraft;

public record class_2588(String method_11022) {
}
