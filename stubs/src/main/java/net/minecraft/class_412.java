// Stand-in for the game's class_412 (connecting screen).
package net.minecraft;

public class class_412 extends class_437 {
    public class_412() { super(class_2561.method_43470("")); }
}
