// Stand-in for Fabric API's ServerPlayNetworking: a send is written with its registered codec, read
// back, and handed to the client receiver in the same process.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ServerPlayNetworking {
    /** Every payload sent, with the player it was sent to, in order. */
    public static final List<Sent> SENT = new ArrayList<>();

    public record Sent(class_3222 player, class_8710 payload) {
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return ClientPlayNetworking.receiver(id) != null;
    }

    @SuppressWarnings("unchecked")
    public static void send(class_3222 player, class_8710 payload) {
        var codec = (class_9139<class_2540, class_8710>) PayloadTypeRegistry.playS2C().codec(payload.method_56479());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type " + payload.method_56479());
        SENT.add(new Sent(player, payload));
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        ClientPlayNetworking.deliver(codec.decode(buf));
    }
}
