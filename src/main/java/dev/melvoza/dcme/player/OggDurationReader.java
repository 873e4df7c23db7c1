/*
 * Finds the playing length of Ogg Vorbis tracks and keeps it, with the file's byte count, in a map
 * persisted as JSON under the Fabric config directory. The constructor loads that file.
 * loadDurationAsync reads a track's bytes on the calling thread and, unless the cached byte count
 * still matches, parses them on a background task that stores the result and marks the cache
 * dirty. getDuration and getDurationTicks only read the map, returning -1 until a parse has
 * landed, and saveCacheToDisk writes it back. isLoadingComplete reports whether any parse is still
 * in flight.
 */
package dev.melvoza.dcme.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OggDurationReader {

    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");
    private static final Path CACHE_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("dcme").resolve("duration_cache.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static class CacheEntry {
        float duration;
        long fileSize;

        CacheEntry(float duration, long fileSize) {
            this.duration = duration;
            this.fileSize = fileSize;
        }
    }

    /**
     * Concurrent because background parses write it while callers read it; each entry pairs
     * seconds with the byte count it was parsed from.
     */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * Track ids with a parse scheduled but not yet finished; a second call for such an id returns
     * at once.
     */
    private final Set<String> pendingLoads = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so a flag set on a parse task is seen by the thread that saves.
     */
    private volatile boolean cacheDirty = false;

    public OggDurationReader() {
        loadCacheFromDisk();
    }

    public void loadDurationAsync(String trackId) {
        if (pendingLoads.contains(trackId)) return;

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1478() == null) return;

        // Maps an id such as dcme:music.calm to namespace dcme and path sounds/music/calm.ogg. An
        // id without a colon is ignored, and with the split limit of 2 any further colon stays in
        // the path.
        String[] parts = trackId.split(":", 2);
        if (parts.length != 2) return;

        String namespace = parts[0];
        String path = "sounds/" + parts[1].replace('.', '/') + ".ogg";

        class_2960 resourceId = new class_2960(namespace, path);
        Optional<class_3298> resource;
        try {
            resource = client.method_1478().method_14486(resourceId);
        } catch (Exception e) {
            LOGGER.debug("[dcme] OGG not found: {}", resourceId);
            return;
        }

        if (resource.isEmpty()) {
            LOGGER.debug("[dcme] OGG not found: {}", resourceId);
            return;
        }

        byte[] data;
        try (InputStream is = resource.get().method_14482()) {
            data = is.readAllBytes();
        } catch (IOException e) {
            LOGGER.debug("[dcme] Could not read OGG data for '{}': {}", trackId, e.getMessage());
            return;
        }

        // 检查缓存：文件大小未变则无需重新解析
        CacheEntry existing = cache.get(trackId);
        // Only the byte count is compared, so a changed file of the same length keeps its old
        // duration.
        if (existing != null && existing.fileSize == data.length) {
            return;
        }

        pendingLoads.add(trackId);

        CompletableFuture.runAsync(() -> {
            try {
                float duration = parseOggDuration(data);
                // The parser reports failure as -1, so such results leave any previous entry
                // untouched.
                if (duration > 0) {
                    cache.put(trackId, new CacheEntry(duration, data.length));
                    cacheDirty = true;
                    if (existing != null) {
                        LOGGER.info("[dcme] Track '{}' duration updated: {}s (file size changed: {} -> {})", trackId, String.format("%.1f", duration), existing.fileSize, data.length);
                    } else {
                        LOGGER.debug("[dcme] Track '{}' duration: {}s ({}B)", trackId, String.format("%.1f", duration), data.length);
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("[dcme] Could not parse duration for '{}': {}", trackId, e.getMessage());
            } finally {
                // Removed whether the parse succeeds, fails or throws, so this id never stays
                // pending.
                pendingLoads.remove(trackId);
            }
        });
    }

    public float getDuration(String trackId) {
        CacheEntry entry = cache.get(trackId);
        return entry != null ? entry.duration : -1f;
    }

    public int getDurationTicks(String trackId) {
        float sec = getDuration(trackId);
        // Truncates at 20 ticks per second: 95.37 s gives 1907 ticks, and a missing entry gives
        // -1.
        return sec > 0 ? (int)(sec * 20f) : -1;
    }

    private void loadCacheFromDisk() {
        if (!Files.exists(CACHE_PATH)) return;
        try {
            String json = Files.readString(CACHE_PATH);
            // 格式: { "trackId": { "duration": float, "fileSize": long }, ... }
            Type type = new TypeToken<Map<String, Map<String, Number>>>() {}.getType();
            Map<String, Map<String, Number>> raw = GSON.fromJson(json, type);
            if (raw != null) {
                for (Map.Entry<String, Map<String, Number>> entry : raw.entrySet()) {
                    Map<String, Number> val = entry.getValue();
                    // Entries missing either key or holding a non-positive value are dropped; a
                    // read or parse error keeps whatever was loaded before it and logs a warning.
                    if (val.containsKey("duration") && val.containsKey("fileSize")) {
                        float duration = val.get("duration").floatValue();
                        long fileSize = val.get("fileSize").longValue();
                        if (duration > 0 && fileSize > 0) {
                            cache.put(entry.getKey(), new CacheEntry(duration, fileSize));
                        }
                    }
                }
                LOGGER.info("[dcme] Loaded duration cache: {} tracks", cache.size());
            }
        } catch (Exception e) {
            LOGGER.warn("[dcme] Failed to load duration cache, will rebuild: {}", e.getMessage());
        }
    }

    /**
     * The file is written only when dirty, with keys sorted so the output stays stable. The flag is
     * cleared before the copy, so an entry added meanwhile sets it again. On failure it is set back,
     * so a later save tries again.
     */
    public void saveCacheToDisk() {
        if (!cacheDirty) return;
        cacheDirty = false;
        try {
            Map<String, Map<String, Number>> sorted = new LinkedHashMap<>();
            cache.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> {
                        Map<String, Number> val = new LinkedHashMap<>();
                        val.put("duration", e.getValue().duration);
                        val.put("fileSize", e.getValue().fileSize);
                        sorted.put(e.getKey(), val);
                    });
            Files.createDirectories(CACHE_PATH.getParent());
            Files.writeString(CACHE_PATH, GSON.toJson(sorted));
            LOGGER.info("[dcme] Saved duration cache: {} tracks", sorted.size());
        } catch (IOException e) {
            cacheDirty = true;
            LOGGER.warn("[dcme] Failed to save duration cache: {}", e.getMessage());
        }
    }

    public boolean isDirty() {
        return cacheDirty;
    }

    public boolean isLoadingComplete() {
        return pendingLoads.isEmpty();
    }

    private float parseOggDuration(byte[] data) {
        int sampleRate = 0;
        long lastGranule = 0;
        int pos = 0;

        // Walks the pages in order. Each has a 27-byte header starting with OggS and a segment
        // count at offset 26, followed by a table of that many lengths and a body whose size is
        // their sum. A missing marker, or a truncated table or body, stops the walk.
        while (pos + 27 <= data.length) {
            if (data[pos] != 'O' || data[pos+1] != 'g' || data[pos+2] != 'g' || data[pos+3] != 'S')
                break;

            ByteBuffer bb = ByteBuffer.wrap(data, pos + 6, 8).order(ByteOrder.LITTLE_ENDIAN);
            long granule = bb.getLong();
            // A negative value is skipped, so the last page with a non-negative position sets the
            // result.
            if (granule >= 0) lastGranule = granule;

            int numSegments = data[pos + 26] & 0xFF;
            pos += 27;
            if (pos + numSegments > data.length) break;

            int dataSize = 0;
            for (int i = 0; i < numSegments; i++) dataSize += data[pos + i] & 0xFF;
            pos += numSegments;
            if (pos + dataSize > data.length) break;

            // Only the first packet starting with 0x01 and vorbis supplies the rate, read
            // little-endian at offset 12; the 16-byte minimum keeps that read inside the body.
            if (sampleRate == 0 && dataSize >= 16 && data[pos] == 0x01
                    && data[pos+1] == 'v' && data[pos+2] == 'o'
                    && data[pos+3] == 'r' && data[pos+4] == 'b' && data[pos+5] == 'i' && data[pos+6] == 's') {
                ByteBuffer srBuf = ByteBuffer.wrap(data, pos + 12, 4).order(ByteOrder.LITTLE_ENDIAN);
                sampleRate = srBuf.getInt();
            }

            pos += dataSize;
        }

        // A last position of 2,116,800 at 44,100 Hz gives 48.0 s, or 960 ticks; without a rate or
        // a positive position the result is -1.
        if (sampleRate > 0 && lastGranule > 0)
            return (float) lastGranule / sampleRate;
        return -1f;
    }

    public void clear() {
        cache.clear();
        // The disk file and dirty flag are left as they are, and a parse already running can still
        // add its entry afterwards.
        pendingLoads.clear();
    }
}
