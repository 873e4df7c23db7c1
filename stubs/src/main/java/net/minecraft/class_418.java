// Stand-in for the game's class_418 (death screen).
package net.minecraft;

public class class_418 extends class_437 {
    public class_418() { super(class_2561.method_43470("")); }
}
