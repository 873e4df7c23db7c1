// Stand-in for the game's class_268 (scoreboard team); teams are compared by reference.
package net.minecraft;

public class class_268 {
}
