// Stand-in for the game's class_6379 (selectable).
package net.minecraft;

public interface class_6379 {
}
