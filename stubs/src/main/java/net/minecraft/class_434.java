// Stand-in for the game's class_434 (downloading terrain screen).
package net.minecraft;

public class class_434 extends class_437 {
    public class_434() { super(class_2561.method_43470("")); }
}
