// Stand-in for the game's class_3195 (structure); its id comes from the structure registry.
package net.minecraft;

public class class_3195 {
}
