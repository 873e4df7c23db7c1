// Stand-in for the game's class_185 (advancement display).
package net.minecraft;

public class class_185 {
}
