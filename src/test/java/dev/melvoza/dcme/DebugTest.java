/*
 * Captures what the mod writes to standard error during game ticks, to check the periodic debug
 * state line and when the duration cache file is written.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_3264;

import org.junit.jupiter.api.Test;

class DebugTest {
    static String logOf(int ticks) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The capturing stream flushes on each println, and the old stream is restored in finally
        // even if a tick throws.
        System.setErr(new PrintStream(log, true));
        try {
            Game.ticks(ticks);
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    /**
     * The limit of -1 keeps trailing empty pieces, so "x Base: y Base: " splits into 3 and counts
     * 2; part is read as a regex.
     */
    static int count(String text, String part) { return text.split(part, -1).length - 1; }

    @Test
    void stateLineIsLoggedEvery100TicksWithDebugLogging() {
        Game.inWorld();
        assertEquals(0, count(logOf(100), "Base: "));
        DcmeConfig.get().debugLogging = true;
        // With debugLogging on, the state line appears once per 100 ticks, 2 times in 200.
        assertEquals(2, count(logOf(200), "Base: "));
    }

    @Test
    void durationCacheIsWrittenOnceTheLoadsFinish() throws InterruptedException {
        Game.inWorld();
        Path cache = Path.of("config", "dcme", "duration_cache.json");
        Path context = Path.of("config", "dcme", "contexts", "long.json");
        Game.delete(cache);
        Game.write(context, "{\"id\": \"long\", \"conditions\": {\"screen\": \"credits\"}, \"tracks\": [{\"sound\": \"dcme:test.long\"}]}");
        try {
            ResourceManagerHelper.get(class_3264.field_14188).reload(Game.CLIENT.method_1478());
            // The durations load off the client thread; the first 100-tick mark after that writes.
            for (int i = 0; i < 100 && Files.notExists(cache); i++) {
                logOf(100);
                Thread.sleep(20);
            }
            assertTrue(Game.read(cache).contains("\"dcme:test.long\""));
            // After the cache is deleted, another 100 ticks leave it unwritten, so it is written
            // once per finished load.
            Game.delete(cache);
            logOf(100);
            assertTrue(Files.notExists(cache));
        } finally {
            Game.delete(context.getParent());
            ResourceManagerHelper.get(class_3264.field_14188).reload(Game.CLIENT.method_1478());
        }
    }
}
