// Stand-in for the game's class_445 (credits screen).
package net.minecraft;

public class class_445 extends class_437 {
    public class_445() { super(class_2561.method_43470("")); }
}
