// Stand-in for the game's class_327 (text renderer); nothing is rendered here.
package net.minecraft;

public class class_327 {
}
