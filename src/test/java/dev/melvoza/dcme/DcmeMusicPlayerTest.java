/*
 * Drives DcmeMusicPlayer through a MusicContextResolver whose loader returns the test's own
 * context list and whose evaluator matches just the ids in the active set, then reads the fading
 * sounds and their volumes off the game's sound manager. Each test adds contexts with add(), picks
 * the matching ones with only(), and advances time with tick(), which runs resolve, the player and
 * the sound manager in that order once per client tick. setUp fixes 1000 ms fades and a 2-second
 * gap, which at 20 ticks a second are 20 and 40 ticks, so the tick counts in the assertions follow
 * from them. The last two tests use the mod's global player through full game ticks instead.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melvoza.dcme.context.ConditionEvaluator;
import dev.melvoza.dcme.context.GameStateSnapshot;
import dev.melvoza.dcme.context.MusicContext;
import dev.melvoza.dcme.context.MusicContextLoader;
import dev.melvoza.dcme.context.MusicContextResolver;
import dev.melvoza.dcme.player.DcmeMusicPlayer;
import dev.melvoza.dcme.player.FadingSoundInstance;
import dev.melvoza.dcme.player.OggDurationReader;

import example.ExampleHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_418;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The player driven by a resolver whose matching contexts the test names. */
class DcmeMusicPlayerTest {
    final List<MusicContext> contexts = new ArrayList<>();
    final Set<String> active = new HashSet<>();
    DcmeConfig config;
    DcmeMusicPlayer player;
    MusicContextResolver resolver;
    /**
     * The sound manager's play hook is saved here so a test that replaces it can have it put back
     * in stop().
     */
    BiConsumer<class_1113, CallbackInfo> playHead;

    @BeforeEach
    void setUp() throws InterruptedException {
        // Contexts without a volume of their own settle at 0.5 in the tests below, and one with
        // volume 0.6 settles at 0.6.
        config = Game.config(null);
        config.fadeInMs = 1000;
        config.fadeOutMs = 1000;
        config.gapBetweenTracksSecondsMin = 2;
        config.gapBetweenTracksSecondsMax = 2;
        config.fadeCurve = "linear";
        config.masterVolume = 0.5f;
        Game.CLIENT.field_1690.musicVolume = 1.0f;
        playHead = Game.CLIENT.method_1483().playHead;
        // Stops the mod's global player and ticks the sound manager so no sound left from an
        // earlier test shows up in sounds().
        DcmeClient.getMusicPlayer().stopAll();
        Game.CLIENT.method_1483().tick();
        // The loader hands out the live contexts list, so contexts added after the resolver is
        // built are still seen.
        MusicContextLoader loader = new MusicContextLoader() {
            @Override
            public List<MusicContext> getContexts() { return contexts; }
        };
        // Matching depends only on the active set and ignores the snapshot, which is why tick()
        // can pass a fresh one each time.
        ConditionEvaluator evaluator = new ConditionEvaluator(null, null, null, null, null, Set.of()) {
            @Override
            public boolean evaluate(MusicContext context, GameStateSnapshot snapshot) { return active.contains(context.id); }
        };
        // Both durations load off the calling thread; the busy wait makes the track lengths known
        // before the first tick, so the fade-out, gap and restart timings below are reached.
        OggDurationReader durations = new OggDurationReader();
        durations.loadDurationAsync(Game.TRACK);
        durations.loadDurationAsync("dcme:test.long");
        while (!durations.isLoadingComplete()) Thread.sleep(5);
        resolver = new MusicContextResolver(loader, evaluator);
        player = new DcmeMusicPlayer(resolver, durations);
    }

    @AfterEach
    void stop() {
        // Restores the hook before stopping, so the stop goes through the normal play path again.
        Game.CLIENT.method_1483().playHead = playHead;
        player.stopAll();
        Game.CLIENT.method_1483().tick();
    }

    /**
     * The extra JSON is spliced in before the closing brace, so it must begin with a comma; each
     * context gets the single track Game.TRACK, and sort(null) uses MusicContext's own ordering.
     */
    void add(String id, int priority, String more) {
        contexts.add(Game.context("{\"id\": \"" + id + "\", \"priority\": " + priority + ", \"tracks\": [{\"sound\": \""
                + Game.TRACK + "\"}]" + more + "}"));
        contexts.sort(null);
    }

    /**
     * Replaces the set rather than adding to it, so only the given ids match on the next resolve.
     */
    void only(String... ids) {
        active.clear();
        active.addAll(List.of(ids));
    }

    /** n client ticks as the game runs them: resolve, player, sound manager. */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            resolver.resolve(new GameStateSnapshot());
            player.tick();
            Game.CLIENT.method_1483().tick();
        }
    }

    /**
     * Other sounds the manager is playing are dropped, leaving only the player's instances.
     */
    List<FadingSoundInstance> sounds() {
        return Game.playing().stream().filter(s -> s instanceof FadingSoundInstance)
                .map(s -> (FadingSoundInstance) s).collect(Collectors.toList());
    }

    List<Float> volumes() { return sounds().stream().map(FadingSoundInstance::method_4781).collect(Collectors.toList()); }

    /**
     * The 1000 ms fade-in is 20 ticks: after one tick the volume starts at 0.001, 11 ticks in it
     * is about half of 0.6, and from tick 21 it holds 0.6. The track then fades out, is gone by
     * tick 201, and the 40-tick gap keeps silence for 39 more ticks before the next track starts
     * on the 40th.
     */
    @Test
    void trackFadesInToItsVolumeAndWaitsAGapAfterItsDuration() {
        add("a", 10, ", \"volume\": 0.6");
        only("a");
        tick(1);
        assertEquals(List.of(0.001f), volumes());
        tick(10);
        assertEquals(0.3f, volumes().get(0), 0.02f);
        tick(10);
        assertEquals(List.of(0.6f), volumes());
        tick(170);
        assertEquals(0.27f, volumes().get(0), 0.02f);
        tick(10);
        assertTrue(sounds().isEmpty());
        tick(39);
        assertTrue(sounds().isEmpty());
        tick(1);
        assertEquals(1, sounds().size());
    }

    /**
     * A switch to b that lasts 59 ticks and then returns to a leaves the sound alone; b held for
     * 61 ticks starts a crossfade, old at 0.5 and new at 0.001, the two meet near 0.25 ten ticks
     * later, and after twenty only the new instance plays at 0.5.
     */
    @Test
    void debounceHoldsAFlickerThenACrossfadeChangesContext() {
        add("a", 10, "");
        add("b", 5, "");
        only("a");
        tick(30);
        FadingSoundInstance first = sounds().get(0);
        only("b");
        tick(59);
        only("a");
        tick(20);
        assertEquals(List.of(first), sounds());
        only("b");
        tick(60);
        assertEquals(List.of(first), sounds());
        tick(1);
        assertEquals(2, sounds().size());
        assertEquals(List.of(0.5f, 0.001f), volumes());
        tick(10);
        assertEquals(0.25f, volumes().get(0), 0.02f);
        assertEquals(0.25f, volumes().get(1), 0.02f);
        tick(10);
        assertEquals(List.of(0.5f), volumes());
        assertNotSame(first, sounds().get(0));
    }

    @Test
    void gapTransitionFadesOutWaitsThenStarts() {
        // In gap mode the 61-tick hold is followed by a plain fade-out, about 0.25 ten ticks in
        // and silent after twenty, then 39 silent ticks before b's track starts within the next
        // two.
        config.contextTransitionMode = "gap";
        add("a", 10, "");
        add("b", 5, "");
        only("a");
        tick(30);
        only("b");
        tick(61 + 10);
        assertEquals(0.25f, volumes().get(0), 0.02f);
        tick(10);
        assertTrue(sounds().isEmpty());
        tick(39);
        assertTrue(sounds().isEmpty());
        tick(2);
        assertEquals(1, sounds().size());
    }

    @Test
    void hybridCrossfadesWithinAGroupAndGapsBetweenGroups() {
        // a and b share group g, so that change crossfades and two sounds play; c has no group, so
        // after the same hold only the old sound fades and 20 ticks later nothing plays.
        config.contextTransitionMode = "hybrid";
        add("a", 10, ", \"group\": \"g\"");
        add("b", 5, ", \"group\": \"g\"");
        add("c", 1, "");
        only("a");
        tick(30);
        only("b");
        tick(61);
        assertEquals(2, sounds().size());
        tick(30);
        only("c");
        tick(61);
        assertEquals(1, sounds().size());
        tick(20);
        assertTrue(sounds().isEmpty());
    }

    @Test
    void overrideSuppressesTheBaseThenResumesIt() {
        add("a", 10, "");
        add("o", 50, ", \"interrupt\": true, \"volume\": 0.9");
        only("a");
        tick(30);
        FadingSoundInstance base = sounds().get(0);
        only("a", "o");
        tick(25);
        assertTrue(player.isOverrideActive());
        assertEquals(List.of(0.001f, 0.9f), volumes());
        only("a");
        tick(21);
        assertFalse(player.isOverrideActive());
        tick(10);
        assertEquals(List.of(base), sounds());
        assertEquals(List.of(0.5f), volumes());

        // An override with no playable track leaves the base at its volume.
        contexts.add(Game.context("{\"id\": \"x\", \"priority\": 60, \"interrupt\": true, \"tracks\": [{\"sound\": \"mypack:missing\"}]}"));
        contexts.sort(null);
        only("a", "x");
        tick(30);
        assertEquals(List.of(base), sounds());
        assertEquals(List.of(0.5f), volumes());
    }

    @Test
    void playOnceHoldsOffALowerContextOfItsGroup() {
        // a is play_once; b, lower in group g, is held off for 100 ticks while a's track keeps
        // playing, but c, higher in the same group, crossfades in after the usual 61-tick hold.
        add("a", 10, ", \"play_once\": true, \"group\": \"g\"");
        add("b", 5, ", \"group\": \"g\"");
        add("c", 20, ", \"group\": \"g\"");
        only("a");
        tick(30);
        FadingSoundInstance first = sounds().get(0);
        only("b");
        tick(100);
        assertEquals(List.of(first), sounds());
        only("c");
        tick(61);
        assertEquals(2, sounds().size());
    }

    @Test
    void deadSoundIsRestartedAfterTheGracePeriod() {
        contexts.add(Game.context("{\"id\": \"d\", \"tracks\": [{\"sound\": \"dcme:test.long\"}]}"));
        only("d");
        tick(210);
        FadingSoundInstance first = sounds().get(0);
        // Stopping the instance from the sound manager leaves the player with a dead sound;
        // nothing plays for 39 ticks and a new instance starts on the 40th.
        Game.CLIENT.method_1483().method_4870(first);
        tick(39);
        assertTrue(sounds().isEmpty());
        tick(1);
        assertEquals(1, sounds().size());
        assertNotSame(first, sounds().get(0));

        // A replay that fails as the fade-in ends leaves the layer to wait for the next track.
        contexts.add(Game.context("{\"id\": \"p\", \"interrupt\": true, \"fade_in_ms\": 2000, \"tracks\": [{\"sound\": \"dcme:test.long\"}]}"));
        // d takes the config fade-in and p its own fade_in_ms, both 2000 ms or 40 ticks, so both
        // fade-ins end at the same tick.
        config.fadeInMs = 2000;
        for (String id : List.of("d", "p")) {
            player.stopAll();
            // A hook that cancels each play leaves a sound that never starts; after 39 ticks the
            // hook throws instead, so a replay attempted within the next 3 ticks, around the
            // 40-tick mark, fails and the layer must report WAITING for that id.
            Game.CLIENT.method_1483().playHead = (sound, ci) -> ci.cancel();
            only(id);
            tick(39);
            Game.CLIENT.method_1483().playHead = (sound, ci) -> { throw new IllegalStateException("no channel"); };
            tick(3);
            assertTrue(player.getDebugState().contains("WAITING [" + id + "]"), player.getDebugState());
        }
    }

    @Test
    void clientStopsMusicOnWorldChangeDeathScreenZeroVolumeAndDisable() {
        // Game.ticks runs whole client ticks with the mod's global player, not the one built in
        // setUp.
        Game.inWorld();
        Game.ticks(40);
        FadingSoundInstance day = sounds().get(0);
        // Replacing the client's field_1687 with one keyed to minecraft:the_nether counts as a
        // world change, and 2 ticks later the earlier sound is gone.
        Game.CLIENT.field_1687 = new class_638(new class_5321<>(new class_2960("minecraft", "the_nether")));
        Game.ticks(2);
        assertFalse(sounds().contains(day));

        ExampleHost.join();
        Game.ticks(40);
        assertEquals(1, sounds().size());
        // The screen set here is given 22 ticks before the music must be gone, while the zero
        // volume and disable cases are checked after 2.
        Game.CLIENT.method_1507(new class_418());
        Game.ticks(22);
        assertTrue(sounds().isEmpty());

        Game.CLIENT.method_1507(null);
        Game.ticks(40);
        assertEquals(1, sounds().size());
        Game.CLIENT.field_1690.musicVolume = 0;
        Game.ticks(2);
        assertTrue(sounds().isEmpty());

        Game.CLIENT.field_1690.musicVolume = 1;
        Game.ticks(40);
        assertEquals(1, sounds().size());
        DcmeConfig.get().enabled = false;
        Game.ticks(2);
        assertTrue(sounds().isEmpty());
    }

    @Test
    void disconnectFadesTheMusicOut() {
        Game.inWorld();
        Game.ticks(85);
        assertEquals(List.of(0.8f), volumes());
        // After 85 ticks the base holds 0.8; 50 ticks after the disconnect event it is still in
        // FADE_OUT at about half of that, so the music fades rather than being cut.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), Game.CLIENT);
        Game.ticks(50);
        assertTrue(DcmeClient.getMusicPlayer().getDebugState().startsWith("Base: FADE_OUT"));
        assertEquals(0.4f, volumes().get(0), 0.03f);
    }
}
