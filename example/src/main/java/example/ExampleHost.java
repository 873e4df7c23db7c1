// The example: does the host's part (what Fabric Loader, Mixin and the game would do) on the
// stand-ins of stubs/, so that the mod can be started and watched. Not part of the mod's jar.
package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.melvoza.dcme.DcmeClient;
import dev.melvoza.dcme.context.MusicContext;
import dev.melvoza.dcme.mixin.BossBarHudAccessor;
import dev.melvoza.dcme.mixin.MusicTrackerMixin;
import dev.melvoza.dcme.mixin.SoundEngineMixin;
import dev.melvoza.dcme.mixin.SoundManagerMixin;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1259;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3264;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3341;
import net.minecraft.class_337;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3449;
import net.minecraft.class_345;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6862;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Holds one shared game for the whole process. boot fills the constants and static fields below,
 * and main and the tests then read and change them directly, so every caller sees the same client,
 * server, world and player.
 */
public class ExampleHost {
    /**
     * Obtained once when the class initializes. Every method here, and the tests through it, reads
     * and writes fields of this one instance.
     */
    public static final class_310 CLIENT = class_310.method_1551();
    /**
     * The same key names the server world built in startGame and each client world built in join,
     * so both report the dimension minecraft:overworld.
     */
    public static final class_5321<class_1937> OVERWORLD = new class_5321<>(new class_2960("minecraft", "overworld"));
    public static final class_3195 VILLAGE = new class_3195();
    public static final class_2960 VILLAGE_ID = new class_2960("minecraft", "village");
    /**
     * Each constant is registered under minecraft:<name> as the class initializes, before boot
     * runs, so entities spawned with them carry those ids.
     */
    public static final class_1299<class_1297> PLAYER = entityType("player"), ZOMBIE = entityType("zombie"),
            WARDEN = entityType("warden"), WITHER = entityType("wither"), ENDER_DRAGON = entityType("ender_dragon"),
            ELDER_GUARDIAN = entityType("elder_guardian");

    /**
     * Null until startGame runs. serverPlayer is the player whose position the client player
     * copies in join.
     */
    public static MinecraftServer server;
    public static class_3218 serverWorld;
    public static class_3222 serverPlayer;
    /**
     * Kept from the first modmenu entry by startEntrypoints; the config screen is built through
     * its factory.
     */
    public static ModMenuApi modMenu;
    private static boolean booted;

    /**
     * Registers a fresh class_1299 in class_7923.field_41177 and returns the result of the
     * registration call.
     */
    private static class_1299<class_1297> entityType(String path) {
        return class_2378.method_10230(class_7923.field_41177, new class_2960("minecraft", path), new class_1299<>());
    }

    /** Starts the mod as the loader, Mixin and the game do, once per process. */
    public static void boot() throws Exception {
        // The flag is set before any work is done, so a second call returns at once even if the
        // first one threw partway.
        if (booted) return;
        booted = true;
        // Entrypoints run first, so whatever the initializers hook into, such as lifecycle events
        // and the resource reload, is in place before weaveMixins installs the handlers and
        // startGame fires the started events.
        startEntrypoints();
        weaveMixins();
        startGame();
    }

    /** Reads fabric.mod.json and starts main, then client; keeps the modmenu entrypoint. */
    public static void startEntrypoints() throws Exception {
        JsonObject entrypoints;
        try (var in = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Every main initializer runs, in listed order, before any client initializer. A listed
        // class that does not implement the interface fails with ClassCastException.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) ((ModInitializer) create(name)).onInitialize();
        for (JsonElement name : entrypoints.getAsJsonArray("client")) ((ClientModInitializer) create(name)).onInitializeClient();
        // Only the first modmenu entry is used, and an empty array makes get(0) throw.
        modMenu = (ModMenuApi) create(entrypoints.getAsJsonArray("modmenu").get(0));
    }

    /**
     * Loads the class by name and calls its no-argument constructor. Lookup and construction
     * failures propagate to boot as checked exceptions.
     */
    private static Object create(JsonElement className) throws Exception {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    /** The boss-bar HUD as the accessor mixin makes it. */
    static class WovenBossBarHud extends class_337 implements BossBarHudAccessor {
        @Override
        public Map<UUID, class_345> dcme$getBossBars() { return bossBars; }
    }

    /** Weaves what Mixin would: each handler runs where its injection points. */
    public static void weaveMixins() throws Exception {
        // Replaced before startGame, so the HUD is already the woven one when the first started
        // event fires. main and the tests add and clear bars on this same object.
        CLIENT.field_1705.bossBarHud = new WovenBossBarHud();

        SoundManagerMixin soundManager = new SoundManagerMixin();
        Method intercept = handler(SoundManagerMixin.class, "dcme$interceptMusicPlay");
        // One SoundManagerMixin instance serves every call. Each time the sound manager runs its
        // playHead hook, the sound and the callback object are passed to the handler.
        CLIENT.method_1483().playHead = (sound, ci) -> call(intercept, soundManager, sound, ci);

        MusicTrackerMixin tracker = new MusicTrackerMixin();
        Method cancel = handler(MusicTrackerMixin.class, "dcme$cancelVanillaMusic");
        // The handler works on the mixin's own copy of the tracker's current sound. The hook
        // therefore copies the real tracker's field_5574 in before the call and copies the mixin's
        // value back afterwards; without the copy-back, a change made by the handler would never
        // reach CLIENT.musicTracker. For example, main stores vanilla in the tracker, the next
        // tick hands vanilla to the handler, and whatever the handler leaves there is what main
        // prints as the tracker's music.
        Field current = MusicTrackerMixin.class.getDeclaredField("field_5574");
        current.setAccessible(true);
        CLIENT.musicTracker.tickHead = ci -> {
            try {
                current.set(tracker, CLIENT.musicTracker.field_5574);
                call(cancel, tracker, ci);
                CLIENT.musicTracker.field_5574 = (class_1113) current.get(tracker);
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so an access failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        };

        SoundEngineMixin engine = new SoundEngineMixin();
        Method pool = handler(SoundEngineMixin.class, "dcme$increaseStreamingPool");
        // The handler's return value replaces the size the engine would store. The cast unboxes
        // it, so the handler must return a non-null int.
        CLIENT.method_1483().engine.secondIntStore = size -> (int) call(pool, engine, size);
    }

    /**
     * Matches by name only and takes the first declared method found. If several methods share the
     * name, the one returned depends on getDeclaredMethods order. A missing handler fails at weave
     * time with IllegalStateException.
     */
    private static Method handler(Class<?> mixin, String name) {
        for (Method m : mixin.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalStateException("No handler " + name);
    }

    /**
     * Unwraps the reflective call, so a RuntimeException thrown inside a handler reaches the
     * caller as itself. Any other cause, and any access failure, arrives wrapped in
     * IllegalStateException.
     */
    private static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An integrated server with an overworld, a village and one player; loads resources; starts. */
    public static void startGame() {
        server = new MinecraftServer("example");
        serverWorld = new class_3218(OVERWORLD, server);
        // Registers the village in the world's own structure registry and tags it
        // minecraft:village, so lookups by id and by tag both find it.
        class_2378<class_3195> structures = serverWorld.method_30349().method_30530(class_7924.field_41246);
        class_2378.method_10230(structures, VILLAGE_ID, VILLAGE);
        structures.tag(VILLAGE_ID, class_6862.method_40092(class_7924.field_41246, new class_2960("minecraft", "village")));
        // The start covers x and z from 100 to 180 and y from 0 to 120. The player spawned below
        // at (0, 64, 0) is outside it; main later moves the player to x = z = 140, which is inside
        // it.
        serverWorld.structures.starts.add(new class_3449(VILLAGE, new class_3341(100, 0, 100, 180, 120, 180)));
        serverPlayer = spawn(new class_3222(PLAYER, serverWorld), 0, 64, 0);

        // The engine is initialized and the reload listeners for class_3264.field_14188 run
        // against CLIENT.method_1478() before either started event fires. The client's started
        // event fires before the server's.
        CLIENT.method_1483().engine.init();
        ResourceManagerHelper.get(class_3264.field_14188).reload(CLIENT.method_1478());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(CLIENT);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /**
     * Sets the position and adds the entity to the collection of the world it was constructed
     * with, so the constructor's world, server or client, decides where the entity shows up. The
     * same object is returned, so a spawn can be assigned in one expression.
     */
    public static <T extends class_1297> T spawn(T entity, double x, double y, double z) {
        entity.x = x;
        entity.y = y;
        entity.z = z;
        entity.world.entities.add(entity);
        return entity;
    }

    /** The client joins the server's overworld: a client world and player, and the player on the server. */
    public static void join() {
        class_638 world = new class_638(OVERWORLD);
        // Copies the server's time once; tick keeps the two times in step after that.
        world.timeOfDay = serverWorld.timeOfDay;
        CLIENT.field_1687 = world;
        // The client player starts at the server player's position in the new client world.
        CLIENT.field_1724 = spawn(new class_746(PLAYER, world), serverPlayer.x, serverPlayer.y, serverPlayer.z);
        // The containment check keeps repeated joins from listing the server player twice.
        if (!server.method_3760().players.contains(serverPlayer)) server.method_3760().players.add(serverPlayer);
        // Passes null to method_1507, the same call that main and the tests use to open screens.
        CLIENT.method_1507(null);
    }

    /** One game tick: the server and its end-tick event, then the client (with its sound manager) and its end-tick event. */
    public static void tick() {
        // The order matters. The server advances and its time goes up by one before the client
        // world copies it, so both read the same time within a tick; for example, a server time of
        // 6000 becomes 6001 and the client reads 6001 in the same call.
        server.tick();
        serverWorld.timeOfDay++;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        // Before join there is no client world, so only the server's time moves.
        if (CLIENT.field_1687 != null) CLIENT.field_1687.timeOfDay = serverWorld.timeOfDay;
        CLIENT.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
    }

    /**
     * Twenty ticks make one second in run. An n of zero or less runs nothing.
     */
    public static void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Leaves the world and stops the game. */
    public static void stop() {
        // Disconnect events fire with new connection objects, client first and then server, before
        // the stopping events, which follow the same client-then-server order.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), CLIENT);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(serverPlayer), server);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(CLIENT);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    /** The config screen's rows as text. */
    public static List<String> render(class_437 screen) {
        // Draws the screen once into a fresh class_332, with zero for the position and float
        // arguments, and returns the lines the context collected.
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0f);
        return context.lines();
    }

    /** The widgets of a screen, its list rows' first. */
    public static List<class_339> widgets(class_437 screen) {
        // Children are taken in screen order. A class_4265 list is replaced in place by the
        // children of each of its rows, and any other child that is not a class_339 is dropped.
        // main and the tests rely on this order to press buttons by index, such as index 0 and the
        // last index for Done.
        List<class_339> found = new ArrayList<>();
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_4265<?> list) {
                for (class_4265.class_4266<?> row : list.method_25396()) {
                    // The cast assumes every row child is a class_339; any other child throws
                    // ClassCastException.
                    row.method_25396().forEach(w -> found.add((class_339) w));
                }
            } else if (child instanceof class_339 widget) {
                found.add(widget);
            }
        }
        return found;
    }

    public static String state() {
        // Builds one line from the resolver's base and override context ids ("none" when null),
        // the structure detector's current structure, and each playing sound written as "
        // <method_4775>@<method_4781>" with two decimals.
        MusicContext base = DcmeClient.getContextResolver().getBaseContext();
        MusicContext override = DcmeClient.getContextResolver().getOverrideContext();
        StringBuilder playing = new StringBuilder();
        for (class_1113 sound : CLIENT.method_1483().playing()) {
            playing.append(String.format(" %s@%.2f", sound.method_4775(), sound.method_4781()));
        }
        return "base=" + (base != null ? base.id : "none") + " override=" + (override != null ? override.id : "none")
                + " structure=" + DcmeClient.getStructureDetector().getCurrentStructure() + " playing:" + playing;
    }

    /**
     * Counts seconds across all run calls, so the timestamps keep rising from one step to the
     * next.
     */
    private static int second;

    /**
     * Each second is 20 ticks followed by one state line, so run("night", 8) runs 160 ticks and
     * prints 8 lines.
     */
    private static void run(String step, int seconds) {
        System.out.println("== " + step);
        for (int s = 0; s < seconds; s++) {
            ticks(20);
            System.out.println("  [" + (++second) + "s] " + state());
        }
    }

    public static void main(String[] args) throws Exception {
        // Every run starts as a first run of the game folder.
        Path config = Path.of("config");
        // Paths are deleted deepest first, because the reverse order of the walk puts files before
        // their folders. A failed delete is ignored, since File.delete only returns false.
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        boot();
        // A plain anonymous class_437 titled Title is open before join.
        CLIENT.method_1507(new class_437(class_2561.method_43470("Title")) { });
        run("title screen", 3);

        // Set before join so that the new client world copies it. The later change to 18000
        // reaches the client on the next tick.
        serverWorld.timeOfDay = 6000;
        join();
        run("joined the world by day", 6);

        serverWorld.timeOfDay = 18000;
        run("night", 8);

        // The zombie is spawned in the server world, 4 blocks from the player along x, with its
        // target set to the server player.
        class_1308 zombie = spawn(new class_1308(ZOMBIE, serverWorld), 4, 64, 0);
        zombie.target = serverPlayer;
        run("a zombie targets the player", 4);
        serverWorld.entities.remove(zombie);
        run("the zombie is gone", 5);

        // Unlike the zombie, the wither goes into the client world, and its bar is put straight
        // into the woven HUD's map. Both are removed together after 5 seconds.
        class_1308 wither = spawn(new class_1308(WITHER, CLIENT.field_1687), 20, 70, 0);
        class_345 bar = new class_345(class_2561.method_43470("Wither"),
                class_1259.class_1260.field_5783, class_1259.class_1261.field_5795);
        CLIENT.field_1705.bossBarHud.bossBars.put(UUID.randomUUID(), bar);
        run("a wither with its boss bar", 5);
        CLIENT.field_1687.entities.remove(wither);
        CLIENT.field_1705.bossBarHud.bossBars.clear();
        run("the wither is gone", 5);

        // One chained assignment moves both players to x = z = 140, inside the village start's 100
        // to 180 box. y stays at 64, within 0 to 120.
        serverPlayer.x = serverPlayer.z = CLIENT.field_1724.x = CLIENT.field_1724.z = 140;
        run("the player walks into the village", 3);

        // Two anonymous class_1102 sounds in category class_3419.field_15253 are handed to
        // method_4873, one in the minecraft namespace and one in othermod. After one second,
        // method_4877 is checked for each, and the tracker's field shows what the tick hook left
        // there.
        class_1102 vanilla = new class_1102(class_3414.method_47908(new class_2960("minecraft", "music.game")),
                class_3419.field_15253, class_5819.method_43047()) { };
        CLIENT.musicTracker.field_5574 = vanilla;
        CLIENT.method_1483().method_4873(vanilla);
        class_1102 other = new class_1102(class_3414.method_47908(new class_2960("othermod", "music.boss")),
                class_3419.field_15253, class_5819.method_43047()) { };
        CLIENT.method_1483().method_4873(other);
        run("vanilla music and another mod's music start", 1);
        System.out.println("  vanilla music playing: " + CLIENT.method_1483().method_4877(vanilla)
                + ", tracker's music: " + CLIENT.musicTracker.field_5574
                + "; other mod's music playing: " + CLIENT.method_1483().method_4877(other));

        // The tests set the same height before they build this screen.
        CLIENT.height = 640;
        // The parent is whatever screen is current at this point. The closing print reports a null
        // current screen as back in the game.
        class_437 screen = modMenu.getModConfigScreenFactory().create(CLIENT.field_1755);
        CLIENT.method_1507(screen);
        System.out.println("== config screen");
        render(screen).forEach(line -> System.out.println("  " + line));
        List<class_339> widgets = widgets(screen);
        ((class_4185) widgets.get(0)).method_25306();
        ((class_4185) widgets.get(widgets.size() - 1)).method_25306();
        System.out.println("== pressed " + widgets.get(0).method_25369() + ", then Done; screen now: "
                + (CLIENT.field_1755 == null ? "none, back in the game" : CLIENT.field_1755.getClass().getSimpleName()));
        System.out.println("== saved config/dcme.json");
        // The config folder was emptied at start, so whatever this file holds was written during
        // this run; readString throws if the file does not exist.
        System.out.println(Files.readString(config.resolve("dcme.json")));

        stop();
        System.out.println("== stopped");
    }
}
