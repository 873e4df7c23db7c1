/*
 * Boots the mod once per JVM through ExampleHost after wiping the config and saves folders. It
 * then snapshots what the boot left: whether config/dcme.json exists, and a copy of the context
 * toggles. Every helper that touches config runs start first, so tests in any order share one
 * booted client. The other helpers rewrite dcme.json and reload DcmeConfig, put the client in a
 * world, advance ticks, parse one context, and read or write files, wrapping IOException as
 * UncheckedIOException.
 */
package dev.melvoza.dcme;

import com.google.gson.Gson;

import dev.melvoza.dcme.context.MusicContext;

import example.ExampleHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_1113;
import net.minecraft.class_310;

/** Starts the mod once per test run, the way the example does, in a fresh game folder. */
final class Game {
    static final class_310 CLIENT = class_310.method_1551();
    static final String TRACK = "dcme:music.placeholder";
    static boolean configWrittenAtStart;
    static Map<String, Boolean> togglesAtStart;
    private static boolean started;

    static void start() {
        if (started) return;
        // The flag is set before booting, so if the boot throws, later calls return at once
        // instead of retrying it.
        started = true;
        // Wiping first means configWrittenAtStart can only be true if the boot itself wrote the
        // file.
        delete(Path.of("config"));
        delete(Path.of("saves"));
        try {
            ExampleHost.boot();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        configWrittenAtStart = Files.exists(Path.of("config", "dcme.json"));
        // This is a copy, so later reloads that edit contextToggles leave the snapshot as the boot
        // made it.
        togglesAtStart = Map.copyOf(DcmeConfig.get().contextToggles);
    }

    static void delete(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse order puts each child path ahead of its parent, so files go before the
            // folders that hold them; the result of each delete is ignored.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads config/dcme.json written with the given text; null loads the defaults. */
    static DcmeConfig config(String json) {
        start();
        try {
            Files.createDirectories(Path.of("config"));
            if (json == null) Files.deleteIfExists(Path.of("config", "dcme.json"));
            else Files.writeString(Path.of("config", "dcme.json"), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return DcmeConfig.load();
    }

    /** Default config, the client in a fresh overworld at noon, no screen. */
    static void inWorld() {
        config(null);
        CLIENT.field_1690.musicVolume = 1.0f;
        ExampleHost.serverWorld.timeOfDay = 6000;
        ExampleHost.join();
    }

    static void ticks(int n) { ExampleHost.ticks(n); }

    static List<class_1113> playing() { return CLIENT.method_1483().playing(); }

    static MusicContext context(String json) {
        MusicContext ctx = new Gson().fromJson(json, MusicContext.class);
        if (ctx.conditions != null) ctx.conditions.normalize();
        return ctx;
    }

    static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(Path path, String text) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
