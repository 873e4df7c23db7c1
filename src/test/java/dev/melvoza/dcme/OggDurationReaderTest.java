/*
 * Tests the reader that measures ogg lengths for sound ids in the background and caches them in
 * config/dcme/duration_cache.json, each entry with the file size it was measured from. Every test
 * starts with no cache file. loaded queues each id, then polls every 5 ms, with no time limit,
 * until the reader reports completion.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melvoza.dcme.player.OggDurationReader;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_2960;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OggDurationReaderTest {
    static final Path CACHE = Path.of("config", "dcme", "duration_cache.json");
    static final String LONG = "dcme:test.long";

    @BeforeEach
    void noCache() {
        Game.start();
        Game.delete(CACHE);
    }

    static OggDurationReader loaded(String... tracks) throws InterruptedException {
        OggDurationReader reader = new OggDurationReader();
        for (String track : tracks) reader.loadDurationAsync(track);
        while (!reader.isLoadingComplete()) Thread.sleep(5);
        return reader;
    }

    @Test
    void madeOggGivesItsLengthAndTheCacheIsSavedAndReadBack() throws InterruptedException {
        // A missing track and an id without a namespace are queued too, and must not stop the
        // others from loading.
        OggDurationReader reader = loaded(LONG, Game.TRACK, "dcme:no.such_track", "nonamespace");
        assertEquals(30.0f, reader.getDuration(LONG), 0.01f);
        // 30 seconds at 20 ticks a second gives 600.
        assertEquals(600, reader.getDurationTicks(LONG));
        assertEquals(10.0f, reader.getDuration(Game.TRACK), 0.01f);
        assertEquals(-1, reader.getDurationTicks("dcme:no.such_track"));
        assertTrue(reader.isDirty());
        reader.saveCacheToDisk();
        assertFalse(reader.isDirty());

        // A new reader picks up the saved cache without any load call and starts with nothing
        // unsaved.
        OggDurationReader again = new OggDurationReader();
        assertEquals(30.0f, again.getDuration(LONG), 0.01f);
        assertFalse(again.isDirty());
    }

    @Test
    void cachedDurationIsKeptWhileTheFileSizeIsUnchanged() throws IOException, InterruptedException {
        int size = Game.CLIENT.method_1478().method_14486(new class_2960("dcme", "sounds/test/long.ogg")).get()
                .method_14482().readAllBytes().length;
        // LONG's entry matches the real file size, so its 99 is kept; TRACK's size of 1 does not
        // match, so TRACK is measured again; bad is never queued, so -1 holds whether its entry is
        // kept or not.
        Game.write(CACHE, "{\"" + LONG + "\": {\"duration\": 99.0, \"fileSize\": " + size + "},"
                + " \"" + Game.TRACK + "\": {\"duration\": 99.0, \"fileSize\": 1}, \"bad\": {\"duration\": -1, \"fileSize\": 5}}");
        OggDurationReader reader = loaded(LONG, Game.TRACK);
        assertEquals(99.0f, reader.getDuration(LONG));
        assertEquals(10.0f, reader.getDuration(Game.TRACK), 0.01f);
        assertEquals(-1.0f, reader.getDuration("bad"));
    }
}
