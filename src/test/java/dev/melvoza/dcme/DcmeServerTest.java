/*
 * Runs the server side of the mod in the example host's world and checks the string payloads it
 * sends each player, captured in ServerPlayNetworking.SENT, along with the client detectors that
 * receive them. Combat goes out as "type|entities", structures as "id;tags" or "none",
 * advancements as a comma-joined id list and the season as a lowercase name. Each test starts in a
 * world with SENT cleared. cleanUp undoes the entities, players, advancements, team, position and
 * time a test changes, then re-registers the client receivers and runs 40 ticks so the next test
 * begins from settled state.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melvoza.dcme.context.ConditionEvaluator;
import dev.melvoza.dcme.context.GameStateSnapshot;
import dev.melvoza.dcme.network.NetworkHandler;
import dev.melvoza.dcme.network.StringPayload;

import example.ExampleHost;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_161;
import net.minecraft.class_185;
import net.minecraft.class_2378;
import net.minecraft.class_268;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8710;
import net.minecraft.class_8779;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DcmeServerTest {
    class_3222 player;

    @BeforeEach
    void inWorld() {
        Game.inWorld();
        player = ExampleHost.serverPlayer;
        // Clearing SENT makes sent() and last() see only this test's payloads.
        ServerPlayNetworking.SENT.clear();
    }

    @AfterEach
    void cleanUp() {
        ExampleHost.serverWorld.entities.removeIf(e -> e != player);
        ExampleHost.server.method_3760().players.removeIf(p -> p != player);
        ExampleHost.server.method_3851().advancements.clear();
        player.team = null;
        player.x = player.z = 0;
        ExampleHost.serverWorld.timeOfDay = 6000;
        // One test unregisters the season receiver; registering again lets later tests receive
        // season values.
        NetworkHandler.registerClient();
        Game.ticks(40);
    }

    /** The values sent to a player on one channel, in order. */
    static List<String> sent(class_3222 player, class_8710.class_9154<StringPayload> id) {
        // Matches the player by identity and the channel by payload id, then reads each
        // StringPayload's value in send order.
        return ServerPlayNetworking.SENT.stream()
                .filter(s -> s.player() == player && s.payload().method_56479().equals(id))
                .map(s -> ((StringPayload) s.payload()).value()).toList();
    }

    static String last(class_3222 player, class_8710.class_9154<StringPayload> id) {
        List<String> values = sent(player, id);
        // Returns null when nothing was sent on that channel.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Test
    void mobTargetingThePlayerNearbyGivesPve() {
        // The zombie at 20 blocks targets the player; the warden at 5 is closer but targets nobody
        // and stays out of the entity list.
        class_1308 zombie = ExampleHost.spawn(new class_1308(ExampleHost.ZOMBIE, ExampleHost.serverWorld), 20, 64, 0);
        ExampleHost.spawn(new class_1308(ExampleHost.WARDEN, ExampleHost.serverWorld), 5, 64, 0);
        zombie.target = player;
        Game.ticks(10);
        assertEquals("pve|minecraft:zombie", last(player, NetworkHandler.COMBAT_PACKET_ID));
        // At 30 blocks the zombie no longer counts, so the cut-off lies between 20 and 30; the
        // none report goes out once over the 10 ticks, not every tick.
        zombie.x = 30;
        Game.ticks(10);
        assertEquals("none|none", last(player, NetworkHandler.COMBAT_PACKET_ID));
        assertEquals(1, sent(player, NetworkHandler.COMBAT_PACKET_ID).stream().filter("none|none"::equals).count());
        // One more tick lets the client apply the none packet.
        Game.ticks(1);
        assertFalse(DcmeClient.getCombatDetector().hasCombatEntity("minecraft:zombie"));
    }

    @Test
    void pvpHitGivesPvpToBothPlayersUntilTheTimeoutAndSparesTeammates() {
        class_3222 other = ExampleHost.spawn(new class_3222(ExampleHost.PLAYER, ExampleHost.serverWorld), 100, 64, 0);
        ExampleHost.server.method_3760().players.add(other);
        // A 3-second timeout is 60 ticks: still pvp 50 ticks after the hit, none by 70, and both
        // the attacker and the target get the report.
        DcmeConfig.get().pvpTimeoutSeconds = 3;
        AttackEntityCallback.EVENT.invoker().interact(other, ExampleHost.serverWorld, class_1268.field_5808, player, null);
        Game.ticks(10);
        assertEquals("pvp|none", last(player, NetworkHandler.COMBAT_PACKET_ID));
        assertEquals("pvp|none", last(other, NetworkHandler.COMBAT_PACKET_ID));
        Game.ticks(40);
        assertEquals("pvp|none", last(player, NetworkHandler.COMBAT_PACKET_ID));
        Game.ticks(20);
        assertEquals("none|none", last(player, NetworkHandler.COMBAT_PACKET_ID));
        assertEquals("none|none", last(other, NetworkHandler.COMBAT_PACKET_ID));

        // With both players on one team the hit is not reported.
        player.team = other.team = new class_268();
        AttackEntityCallback.EVENT.invoker().interact(player, ExampleHost.serverWorld, class_1268.field_5808, other, null);
        Game.ticks(10);
        assertEquals("none|none", last(other, NetworkHandler.COMBAT_PACKET_ID));
        // Protection goes off with no new hit, yet both turn to pvp, so the hit from 10 ticks
        // earlier, inside the 60-tick timeout, was kept and only its report was held back.
        DcmeConfig.get().pvpTeamProtection = false;
        Game.ticks(10);
        assertEquals("pvp|none", last(player, NetworkHandler.COMBAT_PACKET_ID));
        assertEquals("pvp|none", last(other, NetworkHandler.COMBAT_PACKET_ID));
    }

    void moveTo(int x, int z) {
        player.x = x;
        player.z = z;
        // The 40 ticks give the server time to look at the new position and send a structure
        // value.
        Game.ticks(40);
    }

    @Test
    void smallestStructureIsSentWithItsTagsAndSectionsAreCached() {
        // Registers an igloo tagged on_land whose start box spans x and z from 130 to 140 and y
        // from 60 to 70.
        class_2378<class_3195> registry = ExampleHost.serverWorld.method_30349().method_30530(class_7924.field_41246);
        class_3195 igloo = class_2378.method_10230(registry, new class_2960("minecraft", "igloo"), new class_3195());
        registry.tag(new class_2960("minecraft", "igloo"), class_6862.method_40092(class_7924.field_41246, new class_2960("minecraft", "on_land")));
        class_3449 start = new class_3449(igloo, new class_3341(130, 60, 130, 140, 70, 140));
        ExampleHost.serverWorld.structures.starts.add(start);
        // At 135,135 the igloo is reported with its tag; at 150,150, outside its box, the report
        // is a village from the host world.
        moveTo(135, 135);
        assertEquals("minecraft:igloo;minecraft:on_land", last(player, NetworkHandler.STRUCTURE_PACKET_ID));
        moveTo(150, 150);
        assertEquals("minecraft:village;minecraft:village", last(player, NetworkHandler.STRUCTURE_PACKET_ID));

        // With the start removed the igloo is still reported at 135,135, from the cached section;
        // at 0,0 nothing is found.
        ExampleHost.serverWorld.structures.starts.remove(start);
        moveTo(135, 135);
        assertEquals("minecraft:igloo;minecraft:on_land", last(player, NetworkHandler.STRUCTURE_PACKET_ID));
        moveTo(0, 0);
        assertEquals("none", last(player, NetworkHandler.STRUCTURE_PACKET_ID));

        // Stopping writes the cache to the world's data folder; after its igloo entry is edited
        // and the server starts again, the report at 135,135 comes from the reloaded file, and the
        // client detector holds the same value one tick later.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(ExampleHost.server);
        Path cache = Path.of("saves", "example", "data", "dcme_structures_v2.json");
        Game.write(cache, Game.read(cache).replace("minecraft:igloo;minecraft:on_land", "minecraft:fake"));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(ExampleHost.server);
        moveTo(135, 135);
        assertEquals("minecraft:fake", last(player, NetworkHandler.STRUCTURE_PACKET_ID));
        Game.ticks(1);
        assertEquals("minecraft:fake", DcmeClient.getStructureDetector().getCurrentStructure());
    }

    static class_8779 advancement(String path, boolean display) {
        // With display true the advancement gets a display entry, otherwise an empty one.
        return new class_8779(new class_2960("minecraft", path), new class_161(display ? Optional.of(new class_185()) : Optional.empty()));
    }

    @Test
    void onlyCompletedAdvancementsWithADisplayAreSentCutAtACommaPast30000() {
        List<class_8779> all = ExampleHost.server.method_3851().advancements;
        class_8779 done = advancement("story/root", true);
        class_8779 hidden = advancement("recipes/root", false);
        // end/root has a display but is never granted, and recipes/root is granted without one, so
        // only story/root is sent.
        all.addAll(List.of(done, hidden, advancement("end/root", true)));
        player.advancements.grant(done);
        player.advancements.grant(hidden);
        Game.ticks(40);
        assertEquals("minecraft:story/root", last(player, NetworkHandler.ADVANCEMENTS_PACKET_ID));
        Game.ticks(1);
        assertTrue(DcmeClient.getAdvancementDetector().hasAdvancement("minecraft:story/root"));

        Set<String> ids = new HashSet<>(Set.of("minecraft:story/root"));
        // Each id is "minecraft:challenges/a_rather_long_advancement_name_" plus up to three
        // digits, about 55 characters, so 700 of them with commas pass 38000 and must be cut;
        // ending the list at the last comma before 30000 leaves over 29900 characters and no
        // partial id, which the split check confirms.
        for (int i = 0; i < 700; i++) {
            class_8779 entry = advancement("challenges/a_rather_long_advancement_name_" + i, true);
            all.add(entry);
            player.advancements.grant(entry);
            ids.add(entry.comp_1919().toString());
        }
        Game.ticks(40);
        String value = last(player, NetworkHandler.ADVANCEMENTS_PACKET_ID);
        assertTrue(value.length() <= 30000 && value.length() > 29900);
        assertTrue(ids.containsAll(List.of(value.split(","))));
    }

    @Test
    void seasonModsSeasonIsSentAndMatchedWithAutumnAsFall() {
        // Puts the world 56 days of 24000 ticks in, plus 6000; the value sent is fall, and a
        // context written with autumn still matches the client snapshot.
        ExampleHost.serverWorld.timeOfDay = 24000L * 28 * 2 + 6000;
        Game.ticks(41);
        assertEquals("fall", last(player, NetworkHandler.SEASON_PACKET_ID));
        GameStateSnapshot snapshot = new GameStateSnapshot();
        snapshot.update();
        assertTrue(new ConditionEvaluator(null, null, null, null, DcmeClient.getSeasonDetector(), Set.of())
                .evaluate(Game.context("{\"id\": \"t\", \"conditions\": {\"season\": \"autumn\"}}"), snapshot));
    }

    @Test
    void packetsReachTheirClientDetectorsOnceAndOnlyWithAReceiver() {
        // Payloads sent directly are not applied yet; the client tick delivers them, the combat
        // detector needs its own tick to take its value, and WINTER arrives lowercased.
        NetworkHandler.sendStructureToClient(player, "minecraft:igloo;minecraft:on_land");
        NetworkHandler.sendCombatToClient(player, "pve|minecraft:warden");
        NetworkHandler.sendSeasonToClient(player, "WINTER");
        NetworkHandler.sendAdvancementsToClient(player, "minecraft:end/root");
        assertNull(DcmeClient.getStructureDetector().getCurrentStructure());
        Game.CLIENT.tick();
        DcmeClient.getCombatDetector().tick();
        assertEquals(Set.of("minecraft:on_land"), DcmeClient.getStructureDetector().getCurrentStructureTags());
        assertTrue(DcmeClient.getCombatDetector().hasCombatEntity("minecraft:warden"));
        assertEquals("winter", DcmeClient.getSeasonDetector().getCurrentSeason());
        assertTrue(DcmeClient.getAdvancementDetector().hasAdvancement("minecraft:end/root"));

        // With the season receiver unregistered nothing goes out on that channel for 80 ticks,
        // though the day moved to 28 days plus 6000; once registered again exactly one summer
        // value is sent.
        ClientPlayNetworking.unregisterGlobalReceiver(NetworkHandler.SEASON_PACKET_ID);
        ExampleHost.serverWorld.timeOfDay = 24000L * 28 + 6000;
        ServerPlayNetworking.SENT.clear();
        Game.ticks(80);
        assertEquals(List.of(), sent(player, NetworkHandler.SEASON_PACKET_ID));
        NetworkHandler.registerClient();
        Game.ticks(80);
        assertEquals(List.of("summer"), sent(player, NetworkHandler.SEASON_PACKET_ID));
    }
}
