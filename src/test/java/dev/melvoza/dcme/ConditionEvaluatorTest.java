/*
 * Checks how ConditionEvaluator judges context conditions against the shared game that ExampleHost
 * runs. Before each test, Game.inWorld sets up the client world and player, and the tests then
 * change them field by field. matches wraps a conditions JSON into a context, takes a fresh
 * GameStateSnapshot and evaluates it with this instance's detectors and loaded set. Those
 * detectors are new objects of each test, fed packets or ticked directly, while the first test
 * instead ticks the whole mod and reads its resolver. Boss bars and the screen live on the shared
 * client and are reset after each test.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melvoza.dcme.context.ConditionEvaluator;
import dev.melvoza.dcme.context.GameStateSnapshot;
import dev.melvoza.dcme.context.MusicContextResolver;
import dev.melvoza.dcme.detection.AdvancementDetector;
import dev.melvoza.dcme.detection.BossDetector;
import dev.melvoza.dcme.detection.CombatDetector;
import dev.melvoza.dcme.detection.SeasonDetector;
import dev.melvoza.dcme.detection.StructureDetector;

import example.ExampleHost;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1959;
import net.minecraft.class_2561;
import net.minecraft.class_2802;
import net.minecraft.class_2960;
import net.minecraft.class_345;
import net.minecraft.class_418;
import net.minecraft.class_434;
import net.minecraft.class_437;
import net.minecraft.class_445;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7924;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConditionEvaluatorTest {
    final CombatDetector combat = new CombatDetector();
    final BossDetector boss = new BossDetector();
    final StructureDetector structure = new StructureDetector();
    final AdvancementDetector advancements = new AdvancementDetector();
    final SeasonDetector season = new SeasonDetector();
    /**
     * Ids of contexts counted as loaded. Adding dawn or dusk moves where overworld_day and
     * overworld_night begin and end.
     */
    final Set<String> loaded = new HashSet<>();
    class_638 world;
    class_746 player;

    @BeforeEach
    void inWorld() {
        // Runs before each test. world and player are read afterwards, so they are the ones
        // Game.inWorld left on the client.
        Game.inWorld();
        world = Game.CLIENT.field_1687;
        player = Game.CLIENT.field_1724;
    }

    @AfterEach
    void cleanUp() {
        // The bars and the screen live on the shared client and would otherwise carry over into
        // the next test.
        Game.CLIENT.field_1705.bossBarHud.bossBars.clear();
        Game.CLIENT.method_1507(null);
    }

    /**
     * The conditions text is pasted raw into {"id": ..., "conditions": ...}, so "null" and "{}"
     * are valid arguments. The snapshot is taken at call time, so field changes made just before a
     * call are seen. For example, matches("{\"weather\": \"clear\"}") evaluates the context {"id":
     * "test", "conditions": {"weather": "clear"}}.
     */
    boolean matches(String id, String conditions) {
        GameStateSnapshot snapshot = new GameStateSnapshot();
        snapshot.update();
        return new ConditionEvaluator(combat, boss, structure, advancements, season, loaded)
                .evaluate(Game.context("{\"id\": \"" + id + "\", \"conditions\": " + conditions + "}"), snapshot);
    }

    /**
     * The id "test" is also the key whose toggle screensAndWorldGuards switches off.
     */
    boolean matches(String conditions) { return matches("test", conditions); }

    @Test
    void resolverPicksTheFirstBaseAndOverrideForTheGameState() {
        // The warden is spawned 3 blocks from the server player in the server world and aimed at
        // it. Then 40 ticks of the whole mod run before the resolver is read.
        class_1308 warden = ExampleHost.spawn(new class_1308(ExampleHost.WARDEN, ExampleHost.serverWorld), 3, 64, 0);
        warden.target = ExampleHost.serverPlayer;
        Game.ticks(40);
        MusicContextResolver resolver = DcmeClient.getContextResolver();
        assertEquals("overworld_day", resolver.getBaseContext().id);
        assertEquals("combat_warden", resolver.getOverrideContext().id);

        // After the warden is removed and the time moves to 18000, the override is expected to be
        // gone within 80 ticks and the base to turn to overworld_night.
        ExampleHost.serverWorld.entities.remove(warden);
        ExampleHost.serverWorld.timeOfDay = 18000;
        Game.ticks(80);
        assertEquals("overworld_night", resolver.getBaseContext().id);
        assertNull(resolver.getOverrideContext());
    }

    @Test
    void worldConditions() {
        assertTrue(matches("{\"dimension\": \"overworld\"}"));
        assertFalse(matches("{\"dimension\": \"the_nether\"}"));
        // Every position reports a deep_dark holder carrying the minecraft:is_overworld tag.
        // Entries starting with # are matched against tags and others against the id, and a list
        // matches when any of its entries does.
        world.biome = pos -> new class_6880<>(new class_5321<>(new class_2960("minecraft", "deep_dark")),
                new class_1959(class_1959.class_1963.field_9383),
                Set.of(class_6862.method_40092(class_7924.field_41236, new class_2960("minecraft", "is_overworld"))));
        assertTrue(matches("{\"biomes\": [\"minecraft:plains\", \"minecraft:deep_dark\"]}"));
        assertFalse(matches("{\"biomes\": [\"minecraft:plains\"]}"));
        assertTrue(matches("{\"biomes\": [\"#minecraft:is_overworld\"]}"));
        assertFalse(matches("{\"biomes\": [\"#minecraft:is_nether\"]}"));

        assertTrue(matches("{\"weather\": \"clear\"}"));
        // With rain, the asserts expect rain, snow and precipitation to match but not thunder.
        // Thunder needs the thundering flag, and once it is set, rain_only and the unknown hail
        // both fail.
        world.raining = true;
        assertTrue(matches("{\"weather\": \"rain\"}"));
        assertTrue(matches("{\"weather\": \"snow\"}"));
        assertTrue(matches("{\"weather\": \"precipitation\"}"));
        assertFalse(matches("{\"weather\": \"thunder\"}"));
        world.thundering = true;
        assertTrue(matches("{\"weather\": \"thunder\"}"));
        assertTrue(matches("{\"weather\": \"precipitation\"}"));
        assertFalse(matches("{\"weather\": \"rain_only\"}"));
        assertFalse(matches("{\"weather\": \"hail\"}"));

        // Altitude bounds are inclusive: y = 40 matches max 40 but not min 41.
        player.y = 40;
        assertTrue(matches("{\"altitude\": {\"min\": -64, \"max\": 40}}"));
        assertFalse(matches("{\"altitude\": {\"min\": 41, \"max\": 50}}"));
        // Sky visibility and sky light come from the world functions set here. A light of 3 sits
        // at the inclusive top of the 0 to 3 range.
        world.skyVisible = pos -> false;
        world.skyLight = pos -> 3;
        assertTrue(matches("{\"can_see_sky\": false, \"sky_light\": {\"min\": 0, \"max\": 3}}"));
        assertFalse(matches("{\"can_see_sky\": true}"));
        player.submerged = true;
        assertTrue(matches("{\"submerged_in\": \"water\"}"));
        assertFalse(matches("{\"submerged_in\": \"lava\"}"));
        // 72000 is exactly three 24000-tick days, which the asserts expect as moon phase 3.
        world.timeOfDay = 24000L * 3;
        assertTrue(matches("{\"moon_phase\": 3}"));
        assertFalse(matches("{\"moon_phase\": 0}"));
    }

    @Test
    void playerConditions() {
        // Health 3 fits the inclusive 1 to 3 range and counts as low health; 4 does not count as
        // low.
        player.health = 3;
        assertTrue(matches("{\"health\": {\"min\": 1, \"max\": 3}, \"low_health\": true}"));
        player.health = 4;
        assertFalse(matches("{\"low_health\": true}"));
        player.sneaking = true;
        // Sneaking plus a non-null field_7513 make the sneaking and fishing activities match at
        // the same time. Riding and vehicle fail until a vehicle is set.
        player.field_7513 = new class_1297(ExampleHost.PLAYER, world);
        assertTrue(matches("{\"activity\": \"sneaking\"}"));
        assertTrue(matches("{\"activity\": \"fishing\"}"));
        assertFalse(matches("{\"activity\": \"riding\"}"));
        assertFalse(matches("{\"vehicle\": \"minecraft:zombie\"}"));
        player.vehicle = new class_1297(ExampleHost.ZOMBIE, world);
        assertTrue(matches("{\"activity\": \"riding\", \"vehicle\": \"minecraft:zombie\"}"));
        // Vehicle ids are compared with their namespace, so the bare zombie fails.
        assertFalse(matches("{\"vehicle\": \"zombie\"}"));
    }

    @Test
    void timeWrapsAndDayRangesFollowLoadedDawnAndDusk() {
        // 47500 is 23500 ticks into its day. A range whose min is above its max wraps past
        // midnight, covering 20000 to 24000 and 0 to 6000, so 23500 matches it but not the plain
        // 6000 to 20000 range.
        world.timeOfDay = 24000L + 23500;
        assertTrue(matches("{\"time_of_day\": {\"min\": 20000, \"max\": 6000}}"));
        assertFalse(matches("{\"time_of_day\": {\"min\": 6000, \"max\": 20000}}"));
        // dawn and dusk take the config's ranges, whatever their JSON says.
        assertTrue(matches("dawn", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        world.timeOfDay = 12000;
        assertTrue(matches("dusk", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        // Without a dusk context, the day runs to the end of dusk; with one, to its start.
        assertTrue(matches("overworld_day", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        loaded.add("dusk");
        assertFalse(matches("overworld_day", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        // Without a dawn context, the day starts where dawn would; with one, where it ends. The
        // night ends where dawn starts either way.
        world.timeOfDay = 23000;
        assertFalse(matches("overworld_night", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        assertTrue(matches("overworld_day", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        loaded.add("dawn");
        assertFalse(matches("overworld_day", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        assertFalse(matches("overworld_night", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        world.timeOfDay = 500;
        assertFalse(matches("overworld_day", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
        world.timeOfDay = 1000;
        assertTrue(matches("overworld_day", "{\"time_of_day\": {\"min\": 0, \"max\": 1}}"));
    }

    @Test
    void detectorConditions() {
        // Fresh combat state matches nothing. The packet gives the type pve, then comma-separated
        // entity ids, and combat.tick runs before the packet is expected to count. combat_entity
        // matches any of the listed ids.
        assertFalse(matches("{\"in_combat\": true}"));
        assertFalse(matches("{\"combat_type\": \"pve\"}"));
        combat.onAggroPacket("pve|minecraft:zombie,minecraft:skeleton");
        combat.tick();
        assertTrue(matches("{\"in_combat\": true, \"combat_type\": \"pve\", \"combat_entity\": \"minecraft:skeleton\"}"));
        assertFalse(matches("{\"combat_entity\": \"minecraft:warden\"}"));
        assertFalse(matches("{\"combat_type\": \"pvp\"}"));

        // The wither is spawned in the client world, 30 blocks along x. A range of 40 includes it
        // and 20 does not, and the plain string form without a range does not match here.
        ExampleHost.spawn(new class_1308(ExampleHost.WITHER, world), 30, 64, 0);
        assertTrue(matches("{\"nearby_entity\": {\"entity\": \"minecraft:wither\", \"range\": 40}}"));
        assertFalse(matches("{\"nearby_entity\": {\"entity\": \"minecraft:wither\", \"range\": 20}}"));
        assertFalse(matches("{\"nearby_entity\": \"minecraft:wither\"}"));
        assertFalse(matches("{\"nearby_entity\": \"minecraft:zombie\"}"));

        Game.CLIENT.field_1705.bossBarHud.bossBars.put(UUID.randomUUID(),
                new class_345(class_2561.method_43470("Raid"), class_1259.class_1260.field_5784, class_1259.class_1261.field_5791));
        // The boss detector is ticked bossScanIntervalTicks times, one full interval, before the
        // bar is checked. This bar is asserted to count as a raid, not as a boss bar.
        for (int i = 0; i < DcmeConfig.get().bossScanIntervalTicks; i++) boss.tick();
        assertTrue(matches("{\"raid_active\": true, \"boss_bar_active\": false}"));
        assertFalse(matches("{\"boss_bar_active\": true}"));

        assertFalse(matches("{\"structures\": [\"#minecraft:village\"]}"));
        // The packet gives the structure id followed by its tags, separated by semicolons. The
        // short name village matches, and #on_land, with no namespace, matches the tag
        // minecraft:on_land.
        structure.onStructurePacket("minecraft:village;minecraft:village;minecraft:on_land");
        assertTrue(matches("{\"structure\": \"village\"}"));
        assertTrue(matches("{\"structures\": [\"minecraft:igloo\", \"#on_land\"]}"));
        assertFalse(matches("{\"structures\": [\"minecraft:igloo\", \"#minecraft:in_water\"]}"));

        // The packet's autumn is expected to match the condition fall. Advancement ids come
        // comma-separated, and spaces are allowed.
        season.onSeasonPacket("autumn");
        assertTrue(matches("{\"season\": \"fall\"}"));
        assertFalse(matches("{\"season\": \"winter\"}"));
        advancements.onAdvancementPacket("minecraft:story/root, minecraft:story/mine_stone");
        assertTrue(matches("{\"has_advancement\": \"minecraft:story/mine_stone\"}"));
        assertFalse(matches("{\"has_advancement\": \"minecraft:end/kill_dragon\"}"));
    }

    @Test
    void screensAndWorldGuards() {
        assertFalse(matches("{\"screen\": \"title\"}"));
        // With class_418 open, the death screen matches and the dimension condition fails. With
        // class_445 open, dimension still counts, and class_434 makes it fail again.
        Game.CLIENT.method_1507(new class_418());
        assertTrue(matches("{\"screen\": \"death\"}"));
        assertFalse(matches("{\"dimension\": \"overworld\"}"));
        Game.CLIENT.method_1507(new class_445());
        assertTrue(matches("{\"screen\": \"credits\"}"));
        assertTrue(matches("{\"screen\": \"credits\", \"dimension\": \"overworld\"}"));
        assertFalse(matches("{\"screen\": \"credits\", \"dimension\": \"the_end\"}"));
        Game.CLIENT.method_1507(new class_434());
        assertFalse(matches("{\"dimension\": \"overworld\"}"));

        Game.CLIENT.method_1507(null);
        // Each guard makes even the empty condition object fail: zero health, the chunk at key 0,
        // 0 unloaded, or the context's toggle switched off. With the toggle back on, null
        // conditions match.
        player.health = 0;
        assertFalse(matches("{}"));
        player.health = 20;
        world.chunks.unloaded.add(class_2802.key(0, 0));
        assertFalse(matches("{}"));
        world.chunks.unloaded.clear();
        DcmeConfig.get().ensureContextToggle("test");
        DcmeConfig.get().contextToggles.put("test", false);
        assertFalse(matches("{}"));
        assertFalse(matches("null"));
        DcmeConfig.get().contextToggles.put("test", true);
        assertTrue(matches("null"));

        // With no world or player, only screen conditions can match. Title matches under the id
        // other, any dimension condition fails, and class_434 blocks title as well.
        Game.CLIENT.field_1687 = null;
        Game.CLIENT.field_1724 = null;
        Game.CLIENT.method_1507(new class_437(class_2561.method_43470("Title")) { });
        assertTrue(matches("other", "{\"screen\": \"title\"}"));
        assertFalse(matches("other", "{\"screen\": \"title\", \"dimension\": \"overworld\"}"));
        Game.CLIENT.method_1507(new class_434());
        assertFalse(matches("other", "{\"screen\": \"title\"}"));
    }
}
