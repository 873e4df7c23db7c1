// Stand-in for the game's class_634 (the client's play network handler).
package net.minecraft;

public class class_634 {
}
