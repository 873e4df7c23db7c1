/*
 * Checks that the one-time boot ran the mod's entrypoints. It verifies that dcme.json was written
 * and that the season payload's codec and client receiver are registered. It also checks that the
 * placeholder sound event is registered, that lookups by path and by full id agree, and that the
 * toggles at boot cover exactly the 16 bundled context ids.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melvoza.dcme.network.NetworkHandler;
import dev.melvoza.dcme.registry.DcmeSoundEvents;

import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void entrypointsFromFabricModJsonStartTheMod() {
        Game.start();
        assertTrue(Game.configWrittenAtStart);
        assertNotNull(PayloadTypeRegistry.playS2C().codec(NetworkHandler.SEASON_PACKET_ID));
        assertNotNull(ClientPlayNetworking.receiver(NetworkHandler.SEASON_PACKET_ID));
        assertNotNull(class_7923.field_41172.method_10223(new class_2960("dcme", "music.placeholder")));
        assertEquals(DcmeSoundEvents.getByPath("music.placeholder"), DcmeSoundEvents.getByIdentifier(Game.TRACK));
        // The boot-time snapshot is used because reloads in other tests can change the live
        // toggles.
        assertEquals(Set.of("menu", "credits", "boss_ender_dragon", "boss_wither", "boss_elder_guardian",
                "combat_warden", "combat_generic", "deep_dark", "overworld_underground", "rain", "nether",
                "the_end", "dawn", "dusk", "overworld_day", "overworld_night"), Game.togglesAtStart.keySet());
    }
}
