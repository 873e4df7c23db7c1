/*
 * Checks that the context loader merges JSON files from config/dcme/contexts over the bundled
 * contexts by id. It also checks that a resource reload brings the config's toggle map in line
 * with the loaded ids. After each test the folder is deleted and the default config reloaded, so
 * written files do not reach the next test.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melvoza.dcme.context.MusicContext;
import dev.melvoza.dcme.context.MusicContextLoader;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_3264;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MusicContextLoaderTest {
    static final Path CONTEXTS = Path.of("config", "dcme", "contexts");

    @AfterEach
    void cleanUp() {
        Game.delete(CONTEXTS);
        Game.config(null);
    }

    @Test
    void configFolderOverridesByIdAndDisabledOrTracklessContextsAreDropped() {
        Game.start();
        // The leading comment line must be tolerated; this file replaces the bundled rain context
        // because the ids match.
        Game.write(CONTEXTS.resolve("rain.json"), "// mine\n{\"id\": \"rain\", \"priority\": 99, \"conditions\": {\"weather\": \"thunder\"},"
                + " \"tracks\": [{\"sound\": \"dcme:music.placeholder\"}]}");
        Game.write(CONTEXTS.resolve("nether.json"), "{\"id\": \"nether\", \"enabled\": false, \"tracks\": [{\"sound\": \"x:y\"}]}");
        // Matching is by id, not file name: end.json carries the_end, and its empty track list
        // removes that context, just as enabled false removes nether; the broken file is skipped
        // without stopping the load.
        Game.write(CONTEXTS.resolve("end.json"), "{\"id\": \"the_end\", \"priority\": 30, \"tracks\": []}");
        Game.write(CONTEXTS.resolve("broken.json"), "{\"id\": ");
        MusicContextLoader loader = new MusicContextLoader();
        loader.load();
        Map<String, MusicContext> byId = loader.getContexts().stream()
                .collect(Collectors.toMap(c -> c.id, c -> c, (a, b) -> a, LinkedHashMap::new));

        // 14 is the 16 bundled ids less nether and the_end.
        assertEquals(14, byId.size());
        assertEquals(99, byId.get("rain").priority);
        assertEquals("thunder", byId.get("rain").conditions.weather);
        assertFalse(byId.containsKey("nether"));
        assertFalse(byId.containsKey("the_end"));
        assertEquals("minecraft:overworld", byId.get("overworld_day").conditions.dimension);
        List<Integer> priorities = loader.getContexts().stream().map(c -> c.priority).collect(Collectors.toList());
        // Contexts come back ordered by priority, highest first, with rain's override at 99
        // landing between the 100s and the 95s.
        assertEquals(List.of(100, 100, 99, 95, 95, 95, 90, 80, 60, 50, 25, 25, 20, 20), priorities);
    }

    @Test
    void reloadRemovesOrphanTogglesAndAddsNewOnes() {
        DcmeConfig config = Game.config("{\"contextToggles\": {\"gone\": true, \"rain\": false}}");
        ResourceManagerHelper.get(class_3264.field_14188).reload(Game.CLIENT.method_1478());
        assertFalse(config.contextToggles.containsKey("gone"));
        assertFalse(config.isContextEnabled("rain"));
        // There are 16 entries: gone is dropped, every bundled id is present, and rain keeps its
        // false.
        assertEquals(16, config.contextToggles.size());
        assertTrue(Game.read(Path.of("config", "dcme.json")).contains("\"the_end\": true"));
        assertFalse(DcmeConfig.load().contextToggles.containsKey("gone"));
    }
}
