// Stand-in for the game's class_339 (widget): position, width and message; rendering draws the
// message.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    protected int x, y, width, height;
    protected class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public void method_25358(int width) { this.width = width; }

    public void method_25355(class_2561 message) { this.message = message; }

    public class_2561 method_25369() { return message; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Every widget here draws only its message, centred on its top edge, and is always drawn;
        // in the game each widget type draws itself and invisible ones are skipped.
        context.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y, 0xFFFFFF);
    }
}
