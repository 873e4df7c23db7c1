// Stand-in for Fabric API's ClientPlayNetworking: keeps the receiver of each payload id.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        // Replaces any earlier receiver for the id; Fabric's registerGlobalReceiver keeps the
        // existing one and returns false.
        RECEIVERS.put(id, handler);
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(class_8710.class_9154<?> id) { return RECEIVERS.remove(id); }

    public static PlayPayloadHandler<?> receiver(class_8710.class_9154<?> id) { return RECEIVERS.get(id); }

    /** Hands a payload that arrived to its receiver, if there is one. */
    @SuppressWarnings("unchecked")
    public static void deliver(class_8710 payload) {
        var handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler != null) handler.receive(payload, class_310::method_1551);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
