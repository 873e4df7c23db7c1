// Stand-in for the game's class_1937 (world): dimension, time, weather, per-position sky and biome,
// loaded chunks and a list of entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.server.MinecraftServer;

public class class_1937 {
    public final boolean field_9236;
    private final class_5321<class_1937> key;
    private final MinecraftServer server;
    public final class_5455 registries = new class_5455();
    public final class_2802 chunks = new class_2802();
    public final List<class_1297> entities = new ArrayList<>();
    public long timeOfDay;
    public boolean raining, thundering;
    /**
     * Sky, light and biome are fixed defaults here unless a test replaces these functions, unlike
     * the game, which reads them from loaded chunks.
     */
    public Predicate<class_2338> skyVisible = pos -> true;
    public ToIntFunction<class_2338> skyLight = pos -> 15;
    public Function<class_2338, class_6880<class_1959>> biome = pos -> new class_6880<>(
            new class_5321<>(new class_2960("minecraft", "plains")), new class_1959(class_1959.class_1963.field_9382), Set.of());

    public class_1937(boolean client, class_5321<class_1937> key, MinecraftServer server) {
        this.field_9236 = client;
        this.key = key;
        this.server = server;
    }

    public boolean method_8608() { return field_9236; }

    public class_5321<class_1937> method_27983() { return key; }

    public MinecraftServer method_8503() { return server; }

    public class_5455 method_30349() { return registries; }

    public long method_8532() { return timeOfDay; }

    public boolean method_8419() { return raining; }

    public boolean method_8546() { return thundering; }

    public int method_30273() { return (int) (timeOfDay / 24000L % 8L); }

    public class_2802 method_8398() { return chunks; }

    public boolean method_8311(class_2338 pos) { return skyVisible.test(pos); }

    /**
     * Block light is always 0 in this stub, where the game reads it from the block light data.
     */
    public int method_8314(class_1944 type, class_2338 pos) { return type == class_1944.field_9284 ? skyLight.applyAsInt(pos) : 0; }

    public class_6880<class_1959> method_23753(class_2338 pos) { return biome.apply(pos); }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && e.method_5829().method_994(box) && predicate.test(e)) found.add(e);
        }
        return found;
    }
}
