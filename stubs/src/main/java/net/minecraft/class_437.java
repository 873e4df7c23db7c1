// Stand-in for the game's class_437 (screen): keeps the children it adds and renders them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789, field_22790;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() { }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<class_364> method_25396() { return children; }

    public void method_25419() { field_22787.method_1507(null); }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // This renders the children list, unlike the game's screen, which renders a separate list
        // of drawables that its add methods fill apart from the children.
        for (class_364 child : children) ((class_4068) child).method_25394(context, mouseX, mouseY, delta);
    }
}
