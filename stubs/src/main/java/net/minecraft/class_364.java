// Stand-in for the game's class_364 (GUI element).
package net.minecraft;

public interface class_364 {
}
