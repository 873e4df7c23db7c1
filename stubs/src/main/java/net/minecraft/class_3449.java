// Stand-in for the game's class_3449 (structure start): a structure and its bounding box.
package net.minecraft;

public class class_3449 {
    public static final class_3449 EMPTY = new class_3449(null, null);
    public final class_3195 structure;
    private final class_3341 box;

    public class_3449(class_3195 structure, class_3341 box) {
        this.structure = structure;
        this.box = box;
    }

    public boolean method_16657() { return box != null; }

    public class_3341 method_14969() { return box; }
}
