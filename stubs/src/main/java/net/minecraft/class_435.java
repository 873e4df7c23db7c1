// Stand-in for the game's class_435 (progress screen).
package net.minecraft;

public class class_435 extends class_437 {
    public class_435() { super(class_2561.method_43470("")); }
}
