// Stand-in for the game's class_4265 (list of widget rows) and its class_4266 (row).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4265<E extends class_4265.class_4266<E>> implements class_364, class_4068 {
    protected final class_310 client;
    public int field_22758;
    protected final int height, top, itemHeight;
    protected boolean field_22744 = true;
    private final List<E> entries = new ArrayList<>();

    public class_4265(class_310 client, int width, int height, int y, int itemHeight) {
        this.client = client;
        this.field_22758 = width;
        this.height = height;
        this.top = y;
        this.itemHeight = itemHeight;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<E> method_25396() { return entries; }

    public int method_25322() { return 220; }

    protected int method_25329() { return field_22758 / 2 + 124; }

    /**
     * Always null here, so no row is ever selected or focused; the game returns the selected row.
     */
    public E method_25336() { return null; }

    public class_364 method_25399() { return method_25336(); }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int rowWidth = method_25322();
        int x = field_22758 / 2 - rowWidth / 2;
        // Only the rows that fit in the list's height are drawn.
        for (int i = 0; i < entries.size() && 4 + (i + 1) * itemHeight <= height; i++) {
            // Rows are drawn as if scrolled to the top and never hovered, whereas the game offsets
            // them by the scroll amount and checks the mouse.
            entries.get(i).method_25343(context, i, top + 4 + i * itemHeight, x, rowWidth, itemHeight - 4,
                    mouseX, mouseY, false, delta);
        }
    }

    public abstract static class class_4266<E extends class_4266<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth,
                int entryHeight, int mouseX, int mouseY, boolean hovered, float delta);

        public abstract List<? extends class_6379> method_37025();

        public abstract List<? extends class_364> method_25396();
    }
}
