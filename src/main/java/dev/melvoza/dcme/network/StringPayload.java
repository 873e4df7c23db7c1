/*
 * Record carrying one string under a payload id, with factories for ids and for codecs that move
 * only the string.
 */
package dev.melvoza.dcme.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record StringPayload(class_8710.class_9154<StringPayload> id, String value) implements class_8710 {
    @Override
    public class_8710.class_9154<StringPayload> method_56479() {
        return this.id;
    }

    public static class_8710.class_9154<StringPayload> createId(String namespace, String path) {
        return new class_8710.class_9154<>(new class_2960(namespace, path));
    }

    /**
     * Only the string goes on the wire, and decoding attaches this id, so each codec must be
     * registered under the id it was built with.
     */
    public static class_9139<class_2540, StringPayload> createCodec(class_8710.class_9154<StringPayload> id) {
        return class_8710.method_56484(
                (StringPayload payload, class_2540 buf) -> buf.method_10814(payload.value()),
                (class_2540 buf) -> new StringPayload(id, buf.method_19772())
        );
    }
}
