/*
 * Defines four server-to-client play payloads in the dcme namespace, each carrying one string, and
 * wires both ends. registerPayloads registers each id with its StringPayload codec. The
 * sendXToClient methods wrap a string under the matching id for one class_3222 player.
 * registerClient installs receivers that read the string and forward it, through the client's
 * executor, to the matching detector obtained from DcmeClient. The registered codecs are what the
 * send methods and receivers use to encode and decode these ids.
 */
package dev.melvoza.dcme.network;

import dev.melvoza.dcme.DcmeClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public class NetworkHandler {

    /**
     * Each id here pairs with exactly one codec in registerPayloads, one receiver in
     * registerClient and one send method.
     */
    public static final class_8710.class_9154<StringPayload> STRUCTURE_PACKET_ID =
            StringPayload.createId("dcme", "structure");

    public static final class_8710.class_9154<StringPayload> COMBAT_PACKET_ID =
            StringPayload.createId("dcme", "combat");

    public static final class_8710.class_9154<StringPayload> SEASON_PACKET_ID =
            StringPayload.createId("dcme", "season");

    public static final class_8710.class_9154<StringPayload> ADVANCEMENTS_PACKET_ID =
            StringPayload.createId("dcme", "advancements");

    /**
     * Only the play server-to-client direction is registered, so nothing here sets these payloads
     * up for client-to-server use; each codec is built from the same id it is registered under.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.playS2C().register(STRUCTURE_PACKET_ID,
                StringPayload.createCodec(STRUCTURE_PACKET_ID));

        PayloadTypeRegistry.playS2C().register(COMBAT_PACKET_ID,
                StringPayload.createCodec(COMBAT_PACKET_ID));

        PayloadTypeRegistry.playS2C().register(SEASON_PACKET_ID,
                StringPayload.createCodec(SEASON_PACKET_ID));

        PayloadTypeRegistry.playS2C().register(ADVANCEMENTS_PACKET_ID,
                StringPayload.createCodec(ADVANCEMENTS_PACKET_ID));
    }

    public static void registerClient() {
        // The string is taken from the payload and captured, then the detector call is queued
        // through context.client().execute. The null check runs when that task runs, and a null
        // detector at that moment makes the packet a silent no-op.
        ClientPlayNetworking.registerGlobalReceiver(STRUCTURE_PACKET_ID, (payload, context) -> {
            String structureId = payload.value();
            context.client().execute(() -> {
                if (DcmeClient.getStructureDetector() != null) {
                    DcmeClient.getStructureDetector().onStructurePacket(structureId);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(COMBAT_PACKET_ID, (payload, context) -> {
            String combatType = payload.value();
            context.client().execute(() -> {
                if (DcmeClient.getCombatDetector() != null) {
                    DcmeClient.getCombatDetector().onAggroPacket(combatType);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(SEASON_PACKET_ID, (payload, context) -> {
            String season = payload.value();
            context.client().execute(() -> {
                if (DcmeClient.getSeasonDetector() != null) {
                    DcmeClient.getSeasonDetector().onSeasonPacket(season);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ADVANCEMENTS_PACKET_ID, (payload, context) -> {
            String advancements = payload.value();
            context.client().execute(() -> {
                if (DcmeClient.getAdvancementDetector() != null) {
                    DcmeClient.getAdvancementDetector().onAdvancementPacket(advancements);
                }
            });
        });
    }

    /**
     * Each helper sends to a single player, and the string is written as given, with no checking
     * of its content.
     */
    public static void sendStructureToClient(class_3222 player, String structureId) {
        ServerPlayNetworking.send(player, new StringPayload(STRUCTURE_PACKET_ID, structureId));
    }

    public static void sendCombatToClient(class_3222 player, String combatType) {
        ServerPlayNetworking.send(player, new StringPayload(COMBAT_PACKET_ID, combatType));
    }

    public static void sendSeasonToClient(class_3222 player, String season) {
        ServerPlayNetworking.send(player, new StringPayload(SEASON_PACKET_ID, season));
    }

    public static void sendAdvancementsToClient(class_3222 player, String advancementIds) {
        ServerPlayNetworking.send(player, new StringPayload(ADVANCEMENTS_PACKET_ID, advancementIds));
    }
}
