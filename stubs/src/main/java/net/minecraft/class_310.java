// Stand-in for the game's class_310 (the client): world, player, screen, options, HUD, sound manager,
// resource manager, and work queued for its next tick.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_315 field_1690 = new class_315();
    public class_329 field_1705 = new class_329();
    public class_327 field_1772 = new class_327();
    /** The window's scaled size, which screens are initialised at. */
    public int width = 427, height = 240;
    public final class_1142 musicTracker = new class_1142();
    private final class_3300 resources = new class_3300();
    private final class_1144 sounds = new class_1144(resources);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() { return INSTANCE; }

    public class_1144 method_1483() { return sounds; }

    public class_3300 method_1478() { return resources; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, width, height);
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: queued work, the music tracker, then the sound manager. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        musicTracker.tick();
        sounds.tick();
    }
}
