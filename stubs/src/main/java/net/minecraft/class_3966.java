// Stand-in for the game's class_3966 (entity hit result).
package net.minecraft;

public class class_3966 {
}
