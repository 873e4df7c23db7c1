/*
 * Plays music in two layers, a base layer and an override layer that takes priority over it, each
 * run as a state machine that advances once per tick. Each tick rereads the config and the client
 * music volume, asks the resolver for the current base and override contexts, debounces only the
 * base context, and then advances the override layer before the base layer. The layers share
 * state. An override activating calls suppressBase, and an override ending calls resumeBase. The
 * base layer's suppress fade in turn holds back the override's dead-sound checks. Tracks are
 * chosen by weighted random with per-context anti-repeat and played through FadingSoundInstance
 * slots whose target volume is set every tick. A sound that stops early is restarted a limited
 * number of times before the layer moves to another track or to a gap.
 */
package dev.melvoza.dcme.player;

import dev.melvoza.dcme.DcmeConfig;
import dev.melvoza.dcme.context.MusicContext;
import dev.melvoza.dcme.context.MusicContextResolver;
import dev.melvoza.dcme.registry.DcmeSoundEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timing is counted in ticks: milliseconds become ticks by dividing by 50, and seconds become
 * ticks by multiplying by 20. For example, a 3000 ms fade lasts 60 ticks.
 */
public class DcmeMusicPlayer {

    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

    private MusicContextResolver resolver;
    private OggDurationReader durationReader;

    /**
     * SUPPRESSED means an override owns the music. The base slot may keep running underneath at
     * near-zero volume until it is released or resumed. WAITING is the gap between two tracks.
     */
    private enum BaseState {
        SILENT, FADE_IN, PLAYING, WAITING, FADE_OUT, SUPPRESSED
    }

    private BaseState baseState = BaseState.SILENT;
    private MusicContext baseContext = null;
    /**
     * Current base sound. It is null when nothing plays, after a failed play or restart, or after
     * a suppressed slot has been released.
     */
    private FadingSoundInstance baseSlot = null;
    private int baseFadeElapsed = 0;
    private int baseFadeTotal = 0;
    private int basePlayingTicks = 0;
    private int baseWaitTicks = 0;
    /**
     * Volume captured when a fade-out begins, so the fade scales down from wherever the volume was
     * rather than from the context's full target.
     */
    private float baseFadeOutStartVol = 0.0f;
    private String baseCurrentTrackId = null;

    /**
     * Outgoing sound during a crossfade, faded by tickBasePrevSlot while baseSlot fades in the new
     * track. While it is non-null, base dead-sound checks are paused.
     */
    private FadingSoundInstance basePrevSlot = null;
    private int basePrevFadeElapsed = 0;
    private int basePrevFadeTotal = 0;
    private float basePrevStartVol = 0.0f;

    /**
     * Fade from baseSuppressStartVol towards zero over baseSuppressFadeTotal ticks. A total of 0
     * means there was nothing to fade, so SUPPRESSED goes straight to holding.
     */
    private int baseSuppressFadeElapsed = 0;
    private int baseSuppressFadeTotal = 0;
    private float baseSuppressStartVol = 0.0f;

    private int baseSuppressHoldTicks = 0;
    /**
     * 1200 ticks is 60 seconds of holding at near-zero volume, after which the suppressed base
     * slot is released even if the override never allows it.
     */
    private static final int SUPPRESS_HOLD_TIMEOUT = 1200;

    /**
     * End-of-track fade. Once the track duration is known, the volume ramps from
     * baseEndFadeStartVol to zero over the context's fade-out time, ending exactly at the track's
     * last tick.
     */
    private boolean baseEndFading = false;
    private int baseEndFadeElapsed = 0;
    private int baseEndFadeTotal = 0;
    private float baseEndFadeStartVol = 0.0f;

    /**
     * Target of a gap transition. It is set when the base fades out towards a new context and
     * consumed when the following WAITING gap ends or a new track starts.
     */
    private MusicContext pendingTransitionContext = null;

    private enum OvrState {
        INACTIVE, FADE_IN, PLAYING, WAITING, FADE_OUT
    }

    /**
     * Override counterpart of the base fields above. There is no suppressed state or previous
     * slot, because nothing sits above the override.
     */
    private OvrState ovrState = OvrState.INACTIVE;
    private MusicContext ovrContext = null;
    private FadingSoundInstance ovrSlot = null;
    private int ovrFadeElapsed = 0;
    private int ovrFadeTotal = 0;
    private int ovrPlayingTicks = 0;
    private int ovrWaitTicks = 0;
    private float ovrFadeOutStartVol = 0.0f;
    private String ovrCurrentTrackId = null;

    private boolean ovrEndFading = false;
    private int ovrEndFadeElapsed = 0;
    private int ovrEndFadeTotal = 0;
    private float ovrEndFadeStartVol = 0.0f;

    /**
     * Keyed by context id. Holds up to config.antiRepeatCount most recent picks, oldest first,
     * which pickTrack avoids until every track has been used.
     */
    private final Map<String, LinkedList<String>> recentTracks = new HashMap<>();
    /**
     * Single last pick per context, which pickTrack excludes even after the recent list is reset.
     * This avoids repeating a track back-to-back whenever the context has more than one track.
     */
    private final Map<String, String> lastPlayedTrack = new HashMap<>();
    private final Random random = new Random();
    /**
     * Written by pickTrack and read by the start methods right after they call it, to record which
     * track id the returned sound belongs to.
     */
    private String lastPickedTrackId = null;

    /**
     * 60 ticks, which is 3 seconds, that a different base context must persist before the base
     * layer switches to it.
     */
    private static final int BASE_DEBOUNCE_TICKS = 60;
    /**
     * Candidate base context and how many consecutive ticks it has been resolved; both are reset
     * whenever the candidate changes or is accepted.
     */
    private MusicContext pendingBaseContext = null;
    private int pendingBaseTicks = 0;

    /**
     * Returns the 200-tick (10 s) default for every track; the id is not consulted. Within this
     * window after a track starts, a sound reporting not playing is not treated as dead unless it
     * never started.
     */
    private int getGracePeriod(String trackId) {
        return DEFAULT_GRACE_PERIOD_TICKS;
    }

    private static final int DEFAULT_GRACE_PERIOD_TICKS = 200;
    private static final int RESTART_COOLDOWN_TICKS = 40;  // 2 seconds at 20 TPS
    /**
     * Restarts of the same track allowed per layer before it is replaced by a freshly picked
     * track.
     */
    private static final int MAX_RESTARTS = 3;

    // Base layer restart state
    private boolean baseWasPlaying = false;
    /**
     * Consecutive ticks the current sound has reported not playing while the layer expected it to
     * play. A restart is tried once this reaches RESTART_COOLDOWN_TICKS.
     */
    private int baseDeadTicks = 0;
    private int baseRestartCount = 0;
    /**
     * Set when the sound was not playing right after safePlay. It makes dead-sound checks run at
     * once instead of waiting out the grace period.
     */
    private boolean baseNeverStarted = false;
    /**
     * Counts track replacements made after the restart limit was reached. It is reset once a sound
     * is seen playing in PLAYING. Past 2 replacements, the base goes to a gap instead.
     */
    private int baseTrackSwitchCount = 0;

    // Override layer restart state
    private boolean ovrWasPlaying = false;
    private int ovrDeadTicks = 0;
    private int ovrRestartCount = 0;
    private boolean ovrNeverStarted = false;
    private int ovrTrackSwitchCount = 0;

    /**
     * Volume the suppressed base slot is held at after its fade. The fades themselves also floor
     * at 0.001 rather than 0.
     */
    private static final float SUPPRESS_EPSILON = 0.001f;

    /**
     * durationReader may be null. Every use checks for it, and track durations then count as
     * unknown (-1), so track ends fall back to the isPlaying checks.
     */
    public DcmeMusicPlayer(MusicContextResolver resolver, OggDurationReader durationReader) {
        this.resolver = resolver;
        this.durationReader = durationReader;
    }

    /**
     * The new resolver is consulted from the next tick on. Current slots keep playing until the
     * contexts it returns differ from the ones in use.
     */
    public void updateResolver(MusicContextResolver newResolver) {
        this.resolver = newResolver;
    }

    public void setDurationReader(OggDurationReader reader) {
        this.durationReader = reader;
    }

    // ========== TICK ==========

    public void tick() {
        // Config is reread on every tick, so changes apply without rebuilding the player.
        DcmeConfig config = DcmeConfig.get();
        // stopAll runs only when something is active, so a disabled player does no work each tick.
        if (!config.enabled) {
            if (baseState != BaseState.SILENT || ovrState != OvrState.INACTIVE) {
                stopAll();
            }
            return;
        }
        float vanillaVol = getVanillaMusicVolume();
        // A muted or zero music volume stops everything at once, without fades. Both layers are
        // then idle, so playback starts fresh when the volume returns.
        if (vanillaVol <= 0.0f) {
            stopAll();
            return;
        }

        MusicContext resolvedBase = resolver.getBaseContext();
        MusicContext resolvedOverride = resolver.getOverrideContext();

        // Only the base context is debounced; an override change acts on the same tick it is
        // resolved.
        MusicContext debouncedBase = debounceBase(resolvedBase);

        // The override runs first so that suppressBase or resumeBase has already changed baseState
        // when the base layer ticks. For example, an override that activates this tick makes the
        // base begin its 20-tick suppress fade in this same tick.
        tickOverrideLayer(resolvedOverride, config);
        tickBaseLayer(debouncedBase, config);
    }

    // ========== OVERRIDE LAYER ==========

    private void tickOverrideLayer(MusicContext newOvr, DcmeConfig config) {
        // Advances the override layer by one tick. Transitions into INACTIVE hand control back to
        // the base through resumeBase, except when the override context simply stops resolving
        // while INACTIVE.
        switch (ovrState) {
            case INACTIVE -> {
                // Suppression comes before the start. If the start fails, startOverrideTrack calls
                // resumeBase, which undoes it. A context left here with no track is not tried again
                // until it stops resolving.
                if (newOvr == null) {
                    // Forgetting the context lets the same override activate again the next time
                    // it resolves.
                    ovrContext = null;
                } else if (!sameCtx(newOvr, ovrContext)) {
                    logDebug("[dcme] Override activating: {}", newOvr.id);
                    suppressBase(config);
                    startOverrideTrack(newOvr, config);
                }
            }
            case FADE_IN -> {
                // Playing ticks also count during the fade-in, so end-of-track timing and the
                // duration check measure from the moment the sound started.
                ovrFadeElapsed++;
                ovrPlayingTicks++;
                // A play-once override that is still within its track keeps fading in even though
                // its context is gone. Otherwise it fades out from its current volume.
                if (newOvr == null) {
                    if (!shouldPlayOnceBlock(ovrContext, null, ovrSlot, false)) {
                        startOverrideFadeOut(config);
                        return;
                    }
                } else if (!sameCtx(newOvr, ovrContext)) {
                    // A different override context replaces the track at once. cleanupOvrSlot
                    // stops the old sound, with no fade-out.
                    if (!shouldPlayOnceBlock(ovrContext, newOvr, ovrSlot, false)) {
                        logDebug("[dcme] Override change: {} -> {}", ctxId(ovrContext), newOvr.id);
                        cleanupOvrSlot();
                        startOverrideTrack(newOvr, config);
                        return;
                    }
                }
                if (ovrSlot != null) {
                    float target = getTargetVolume(ovrContext, config);
                    // The fade runs over ovrFadeTotal ticks. For example, with 20 ticks at elapsed
                    // 5, progress is 0.25, the default curve gives 0.25²·(3−0.5) = 0.156, and the
                    // slot plays at 0.156 times the target, never below 0.001.
                    float progress = Math.min(1.0f, (float) ovrFadeElapsed / ovrFadeTotal);
                    ovrSlot.setTargetVolume(Math.max(0.001f, target * curve(progress, config)));

                    // Override dead-sound detection during FADE_IN,
                    // skipped while the base suppression fade is still in progress
                    boolean baseSuppressDone = baseSlot == null
                        || baseSuppressFadeElapsed >= baseSuppressFadeTotal;

                    // Restarts apply only to a sound that has not played since it was started.
                    // Each try stops the old instance and plays a new instance of the same track
                    // id.
                    if (ovrNeverStarted && !safeIsPlaying(ovrSlot) && baseSuppressDone) {
                        ovrDeadTicks++;
                        if (ovrDeadTicks >= RESTART_COOLDOWN_TICKS && ovrRestartCount < MAX_RESTARTS) {
                            ovrRestartCount++;
                            ovrDeadTicks = 0;
                            logDebug("[dcme] Override restart in FADE_IN (attempt {}/{}): {}",
                                ovrRestartCount, MAX_RESTARTS, ovrCurrentTrackId);
                            class_3414 sound = DcmeSoundEvents.getByIdentifier(ovrCurrentTrackId);
                            if (sound != null) {
                                ovrSlot.markDone();
                                ovrSlot = new FadingSoundInstance(sound);
                                if (safePlay(ovrSlot)) {
                                    ovrSlot.setTargetVolume(Math.max(0.001f, target * curve(progress, config)));
                                    ovrWasPlaying = true;
                                    ovrNeverStarted = false;
                                } else {
                                    ovrSlot = null;
                                }
                            }
                        } else if (ovrRestartCount >= MAX_RESTARTS) {
                            // The restart limit is reached during the fade-in. A new track is
                            // picked for the same context, and anti-repeat steers the pick away
                            // from the failing track when other tracks exist.
                            cleanupOvrSlot();
                            startOverrideTrack(ovrContext, config);
                            return;
                        }
                    }

                    // Progress is clamped to 1, so the fade-in ends on exactly the target volume.
                    // A failed restart leaves the slot null; PLAYING then waits for the next track.
                    if (progress >= 1.0f) {
                        ovrState = OvrState.PLAYING;
                        if (ovrSlot != null) ovrSlot.setTargetVolume(target);
                    }
                }
            }
            case PLAYING -> {
                // Track age keeps counting in PLAYING, so the end-of-track fade and duration
                // checks keep using ticks since the track started.
                ovrPlayingTicks++;

                if (newOvr == null) {
                    if (!shouldPlayOnceBlock(ovrContext, null, ovrSlot, false)) {
                        startOverrideFadeOut(config);
                    }
                    // The state has changed only if startOverrideFadeOut ran. A play-once block
                    // leaves it in PLAYING, and the track carries on below.
                    if (ovrState != OvrState.PLAYING) {
                        return;
                    }
                }

                if (newOvr != null && !sameCtx(newOvr, ovrContext)) {
                    if (!shouldPlayOnceBlock(ovrContext, newOvr, ovrSlot, false)) {
                        logDebug("[dcme] Override change: {} -> {}", ctxId(ovrContext), newOvr.id);
                        cleanupOvrSlot();
                        startOverrideTrack(newOvr, config);
                        return;
                    }
                }

                // A failed restart left no slot, so the layer waits a gap and then picks again.
                if (ovrSlot == null) {
                    startOverrideWaiting(config);
                    return;
                }

                float desiredVol = getTargetVolume(ovrContext, config);

                if (!ovrEndFading) {
                    // Duration is loaded asynchronously, so it may read as unknown for the first
                    // ticks. This check repeats every tick until a duration is available.
                    int durationTicks = getDurTicks(ovrCurrentTrackId);
                    if (durationTicks > 0) {
                        // For example, a 3600-tick track with a 3000 ms fade-out gives 60 fade
                        // ticks. The fade starts at tick 3540 and reaches zero at tick 3600, when
                        // the duration check ends the track. A track shorter than its fade gives
                        // fadeStartTick ≤ 0 and gets no end fade.
                        int fadeOutTicks = Math.max(1, ovrContext.getEffectiveFadeOutMs(config.fadeOutMs) / 50);
                        int fadeStartTick = durationTicks - fadeOutTicks;
                        if (fadeStartTick > 0 && ovrPlayingTicks >= fadeStartTick) {
                            ovrEndFading = true;
                            ovrEndFadeElapsed = 0;
                            ovrEndFadeTotal = fadeOutTicks;
                            ovrEndFadeStartVol = desiredVol;
                        }
                    }
                }

                if (ovrEndFading) {
                    ovrEndFadeElapsed++;
                    float progress = Math.min(1.0f, (float) ovrEndFadeElapsed / ovrEndFadeTotal);
                    desiredVol = ovrEndFadeStartVol * (1.0f - curve(progress, config));
                }

                ovrSlot.setTargetVolume(desiredVol);

                // Override dead-sound detection
                int ovrDurationTicks = getDurTicks(ovrCurrentTrackId);
                // When the duration is known, the track ends by tick count, and a silent sound
                // before then counts as dead. When the duration is unknown, a silent sound past
                // the grace period counts as finished.
                boolean ovrIsPlaying = safeIsPlaying(ovrSlot);

                if (ovrWasPlaying && !ovrIsPlaying && ovrPlayingTicks > 20) {
                    // Only logs; the restart decision is made below.
                    logDebug("[dcme] OVR SOUND DIED: track={}, ticks={}s", ovrCurrentTrackId, ovrPlayingTicks / 20);
                }
                ovrWasPlaying = ovrIsPlaying;

                // A sound that never started is judged at once. Otherwise, silence is ignored for
                // the first getGracePeriod ticks.
                boolean ovrPastGrace = ovrNeverStarted || ovrPlayingTicks > getGracePeriod(ovrCurrentTrackId);
                boolean ovrTrackDone = false;
                // Don't treat base suppress-fade as sound death for override layer
                boolean ovrBaseSuppressDone = baseSlot == null || baseSuppressFadeElapsed >= baseSuppressFadeTotal;

                // Worked case: a sound silent from tick 300 counts dead ticks 1 to 40, then
                // restarts at tick 340. After three such restarts the track is replaced, at most
                // twice, and after that it is treated as finished.
                if (ovrDurationTicks > 0) {
                    if (ovrPlayingTicks >= ovrDurationTicks) {
                        ovrTrackDone = true;
                    } else if (!ovrIsPlaying && ovrPastGrace && ovrBaseSuppressDone) {
                        // Sound died before its duration: retry
                        ovrDeadTicks++;
                        // The dead-tick counter resets after each restart attempt, so each retry
                        // waits another 40 silent ticks.
                        if (ovrDeadTicks >= RESTART_COOLDOWN_TICKS && ovrRestartCount < MAX_RESTARTS) {
                            ovrRestartCount++;
                            ovrDeadTicks = 0;
                            class_3414 sound = DcmeSoundEvents.getByIdentifier(ovrCurrentTrackId);
                            if (sound != null) {
                                if (ovrSlot != null) ovrSlot.markDone();
                                ovrSlot = new FadingSoundInstance(sound);
                                if (safePlay(ovrSlot)) {
                                    ovrSlot.setTargetVolume(desiredVol);
                                    ovrWasPlaying = true;
                                    ovrNeverStarted = false;
                                } else {
                                    ovrSlot = null;
                                }
                            }
                        } else if (ovrRestartCount >= MAX_RESTARTS) {
                            // After the restart limit, the override gets up to 2 fresh tracks. A
                            // third exhaustion ends the track normally.
                            ovrTrackSwitchCount++;
                            if (ovrTrackSwitchCount <= 2) {
                                cleanupOvrSlot();
                                startOverrideTrack(ovrContext, config);
                                return; // exit tick, new track will be processed next tick
                            } else {
                                ovrTrackDone = true;
                            }
                        }
                    } else if (ovrIsPlaying) {
                        // A sound heard playing clears all failure counters, so later silences
                        // start counting from zero.
                        ovrDeadTicks = 0;
                        ovrNeverStarted = false;
                        ovrTrackSwitchCount = 0;
                    }
                } else {
                    ovrTrackDone = ovrPastGrace && !ovrIsPlaying;
                }

                // The finished track is released. If the override still resolves, it waits a gap
                // and picks again. Otherwise the override hands back to the base.
                if (ovrTrackDone) {
                    ovrRestartCount = 0;
                    ovrDeadTicks = 0;
                    if (ovrSlot != null) ovrSlot.markDone();
                    ovrSlot = null;
                    ovrCurrentTrackId = null;
                    ovrEndFading = false;

                    // newOvr may name a different context here. WAITING adopts it on the next
                    // tick.
                    if (newOvr != null) {
                        startOverrideWaiting(config);
                    } else {
                        ovrState = OvrState.INACTIVE;
                        ovrContext = null;
                        resumeBase(config);
                    }
                }
            }
            case WAITING -> {
                // The countdown runs before the checks below, so a 20-tick wait starts the next
                // track on the 20th WAITING tick.
                ovrWaitTicks--;
                // Nothing is playing during the gap, so an override that disappears gives way to
                // the base at once, without a fade.
                if (newOvr == null) {
                    ovrState = OvrState.INACTIVE;
                    ovrContext = null;
                    resumeBase(config);
                    return;
                }
                // A context change during the gap only retargets; the wait is not restarted.
                if (!sameCtx(newOvr, ovrContext)) {
                    ovrContext = newOvr;
                }
                if (ovrWaitTicks <= 0) {
                    startOverrideTrack(ovrContext, config);
                }
            }
            case FADE_OUT -> {
                // An override that resolves again mid-fade snaps back to full volume if it is the
                // same context and its sound is still alive. Otherwise it starts a fresh track for
                // the new context.
                if (newOvr != null) {
                    if (sameCtx(newOvr, ovrContext) && ovrSlot != null && safeIsPlaying(ovrSlot)) {
                        ovrSlot.setTargetVolume(getTargetVolume(ovrContext, config));
                        ovrState = OvrState.PLAYING;
                    } else {
                        cleanupOvrSlot();
                        startOverrideTrack(newOvr, config);
                    }
                    return;
                }
                ovrFadeElapsed++;
                // A missing slot or a zero total ends the fade-out immediately.
                if (ovrSlot != null && ovrFadeTotal > 0) {
                    float progress = Math.min(1.0f, (float) ovrFadeElapsed / ovrFadeTotal);
                    ovrSlot.setTargetVolume(ovrFadeOutStartVol * (1.0f - curve(progress, config)));
                    if (progress >= 1.0f) {
                        cleanupOvrSlot();
                        ovrState = OvrState.INACTIVE;
                        ovrContext = null;
                        resumeBase(config);
                    }
                } else {
                    cleanupOvrSlot();
                    ovrState = OvrState.INACTIVE;
                    ovrContext = null;
                    resumeBase(config);
                }
            }
            default -> {}
        }
    }

    /**
     * Starts a new override track with a fade-in. On failure the override becomes INACTIVE and the
     * base is resumed.
     */
    private void startOverrideTrack(MusicContext ctx, DcmeConfig config) {
        class_3414 sound = pickTrack(ctx);
        // The context is kept even though no track plays, so the INACTIVE branch does not retry it
        // every tick. Instead it waits until a different context resolves.
        if (sound == null) {
            LOGGER.warn("[dcme] No track for override '{}'", ctx.id);
            ovrState = OvrState.INACTIVE;
            ovrContext = ctx;
            resumeBase(config);
            return;
        }

        cleanupOvrSlot();
        ovrContext = ctx;
        ovrCurrentTrackId = lastPickedTrackId;
        ovrEndFading = false;
        ovrSlot = new FadingSoundInstance(sound);
        if (!safePlay(ovrSlot)) {
            LOGGER.warn("[dcme] Override play failed");
            ovrSlot = null;
            ovrState = OvrState.INACTIVE;
            // A failed play clears the context, so INACTIVE will try this same context again on
            // the next tick.
            ovrContext = null;
            ovrCurrentTrackId = null;
            resumeBase(config);
            return;
        }

        if (durationReader != null && ovrCurrentTrackId != null) {
            durationReader.loadDurationAsync(ovrCurrentTrackId);
        }

        // The override fade-in default is capped at 1500 ms before the context's
        // getEffectiveFadeInMs applies its own value. For example, a 4000 ms config gives a 1500
        // ms default, which is 30 ticks.
        int fadeMs = ctx.getEffectiveFadeInMs(Math.min(config.fadeInMs, 1500));
        ovrFadeTotal = Math.max(1, fadeMs / 50);
        ovrFadeElapsed = 0;
        ovrPlayingTicks = 0;
        ovrRestartCount = 0;
        ovrDeadTicks = 0;
        ovrWasPlaying = false;
        ovrState = OvrState.FADE_IN;
        // Checked right after play. When it is true, dead-sound restarts in FADE_IN begin counting
        // at once.
        ovrNeverStarted = !safeIsPlaying(ovrSlot);
        logDebug("[dcme] Override track: '{}' for '{}', fade {}ms",
            sound.method_14833(), ctx.id, fadeMs);
    }

    /**
     * Starts from the slot's current target volume, so a fade-out that begins mid fade-in or mid
     * end-fade does not jump up first.
     */
    private void startOverrideFadeOut(DcmeConfig config) {
        ovrFadeOutStartVol = ovrSlot != null ? ovrSlot.getTargetVolume() : 0.0f;
        // The context's own fade-out time is used when there is one; the config value is the
        // default.
        int fadeMs = ovrContext != null ? ovrContext.getEffectiveFadeOutMs(config.fadeOutMs) : config.fadeOutMs;
        ovrFadeTotal = Math.max(1, fadeMs / 50);
        ovrFadeElapsed = 0;
        ovrState = OvrState.FADE_OUT;
    }

    /**
     * Chooses an override gap of gap plus a random jitter from 0 to gap/2 seconds, where the gap
     * defaults to 1 second. For example, a 10 s gap gives nextInt(6), so 10 to 15 s, which is 200
     * to 300 ticks. A 1 s gap gives nextInt(1) = 0, so exactly 20 ticks.
     */
    private void startOverrideWaiting(DcmeConfig config) {
        int gap = (ovrContext != null && ovrContext.gapBetweenTracksSeconds != null)
            ? ovrContext.gapBetweenTracksSeconds
            : 1;
        int jitter = random.nextInt(Math.max(1, gap / 2 + 1));
        ovrWaitTicks = (gap + jitter) * 20;
        ovrState = OvrState.WAITING;
    }

    // ========== BASE LAYER ==========

    private void tickBaseLayer(MusicContext newBase, DcmeConfig config) {
        // The crossfade's outgoing slot fades on every tick, whatever state the base is in.
        tickBasePrevSlot(config);

        switch (baseState) {
            case SILENT -> {
                // While an override is active, a new base context is only recorded. The base goes
                // to SUPPRESSED with no fade, so resumeBase can start it later.
                if (newBase != null && ovrState == OvrState.INACTIVE) {
                    startBaseTrack(newBase, config);
                } else if (newBase != null) {
                    baseContext = newBase;
                    baseState = BaseState.SUPPRESSED;
                    baseSuppressFadeTotal = 0;
                    baseSuppressHoldTicks = 0;
                }
            }
            case FADE_IN -> {
                baseFadeElapsed++;
                basePlayingTicks++;
                if (baseSlot != null && baseContext != null) {
                    if (newBase == null) {
                        // A play-once track still within its duration keeps fading in after its
                        // context disappears.
                        if (shouldPlayOnceBlock(baseContext, null, baseSlot, true)) {
                            // continue fading in
                        } else if (isScreenContext(baseContext)) {
                            // Screen contexts stop at once, without a fade-out, and the crossfade
                            // remainder is stopped too.
                            cleanupBaseSlot();
                            cleanupBasePrevSlot();
                            baseState = BaseState.SILENT;
                            baseContext = null;
                            return;
                        } else {
                            startBaseFadeOut(config, null);
                            return;
                        }
                    } else if (!sameCtx(newBase, baseContext)) {
                        // A context change is not blocked by play-once, so it transitions, by
                        // crossfade or by gap depending on config.contextTransitionMode.
                        if (!shouldPlayOnceBlock(baseContext, newBase, baseSlot, true)) {
                            startBaseContextTransition(newBase, config);
                            return;
                        }
                    }
                    // Same fade-in calculation as the override layer, but using the full
                    // configured fade-in, which has no 1500 ms cap.
                    float target = getTargetVolume(baseContext, config);
                    float progress = Math.min(1.0f, (float) baseFadeElapsed / baseFadeTotal);
                    float vol = Math.max(0.001f, target * curve(progress, config));
                    baseSlot.setTargetVolume(vol);

                    // Dead-sound detection during FADE_IN
                    if (baseNeverStarted && baseSlot != null && !safeIsPlaying(baseSlot) && basePrevSlot == null) {
                        // Dead-sound counting runs only when no crossfade-out slot exists. After 3
                        // restarts the base picks up to 2 new tracks and then waits a gap.
                        baseDeadTicks++;
                        if (baseDeadTicks >= RESTART_COOLDOWN_TICKS && baseRestartCount < MAX_RESTARTS) {
                            baseRestartCount++;
                            baseDeadTicks = 0;
                            class_3414 sound = DcmeSoundEvents.getByIdentifier(baseCurrentTrackId);
                            if (sound != null) {
                                baseSlot.markDone();
                                baseSlot = new FadingSoundInstance(sound);
                                if (safePlay(baseSlot)) {
                                    baseSlot.setTargetVolume(vol);
                                    baseWasPlaying = true;
                                    baseNeverStarted = false;
                                } else {
                                    baseSlot = null;
                                }
                            }
                        } else if (baseRestartCount >= MAX_RESTARTS) {
                            baseTrackSwitchCount++;
                            if (baseTrackSwitchCount <= 2) {
                                // Try a different track
                                cleanupBaseSlot();
                                startBaseTrack(baseContext, config);
                                return; // exit tick
                            } else {
                                // Give up on this track and wait before the next one
                                cleanupBaseSlot();
                                startBaseWaiting(config);
                                return;
                            }
                        }
                    }

                    // A failed restart leaves the slot null; PLAYING then waits for the next track.
                    if (progress >= 1.0f) {
                        baseState = BaseState.PLAYING;
                        if (baseSlot != null) baseSlot.setTargetVolume(target);
                    }
                } else {
                    // Without a slot or a context there is nothing to fade in, so the base returns
                    // to SILENT and resolves again on the next tick.
                    baseState = BaseState.SILENT;
                    baseContext = null;
                }
            }
            case PLAYING -> {
                basePlayingTicks++;
                // A failed restart left no slot. The base waits a gap and then picks a new track.
                if (baseSlot == null) {
                    startBaseWaiting(config);
                    return;
                }

                // A base context that stops resolving ends immediately for screen contexts and
                // otherwise fades out.
                if (newBase == null && !shouldPlayOnceBlock(baseContext, null, baseSlot, true)) {
                    if (isScreenContext(baseContext)) {
                        logDebug("[dcme] Screen context '{}' ended, stopping", ctxId(baseContext));
                        cleanupBaseSlot();
                        cleanupBasePrevSlot();
                        baseState = BaseState.SILENT;
                        baseContext = null;
                        return;
                    }
                    startBaseFadeOut(config, null);
                    return;
                }

                // Play-once blocks only same-group changes of equal or lower priority. Anything
                // else transitions away.
                if (newBase != null && !sameCtx(newBase, baseContext)) {
                    if (shouldPlayOnceBlock(baseContext, newBase, baseSlot, true)) {
                        // blocked
                    } else {
                        startBaseContextTransition(newBase, config);
                        return;
                    }
                }

                float desiredVol = getTargetVolume(baseContext, config);

                // Same end-of-track fade rule as the override layer. It waits for the asynchronous
                // duration and skips tracks shorter than the fade.
                if (!baseEndFading) {
                    int durationTicks = getDurTicks(baseCurrentTrackId);
                    if (durationTicks > 0) {
                        int fadeOutTicks = Math.max(1, baseContext.getEffectiveFadeOutMs(config.fadeOutMs) / 50);
                        int fadeStartTick = durationTicks - fadeOutTicks;
                        if (fadeStartTick > 0 && basePlayingTicks >= fadeStartTick) {
                            baseEndFading = true;
                            baseEndFadeElapsed = 0;
                            baseEndFadeTotal = fadeOutTicks;
                            baseEndFadeStartVol = desiredVol;
                            logDebug("[dcme] End-of-track fade: '{}'", baseCurrentTrackId);
                        }
                    }
                }

                if (baseEndFading) {
                    baseEndFadeElapsed++;
                    float progress = Math.min(1.0f, (float) baseEndFadeElapsed / baseEndFadeTotal);
                    desiredVol = baseEndFadeStartVol * (1.0f - curve(progress, config));
                }

                baseSlot.setTargetVolume(desiredVol);

                // Dead-sound detection
                int durationTicks = getDurTicks(baseCurrentTrackId);
                // Same detection scheme as the override layer. The differences are that checks
                // pause during a crossfade and that the third exhausted replacement leads to a gap
                // instead of a normal finish.
                boolean isPlaying = safeIsPlaying(baseSlot);

                // Debug: detect when sound actually stops
                if (baseWasPlaying && !isPlaying && basePlayingTicks > 20) {
                    logDebug("[dcme] BASE SOUND DIED: track={}, ticks={}s", baseCurrentTrackId, basePlayingTicks/20);
                }
                baseWasPlaying = isPlaying;

                boolean pastGrace = baseNeverStarted || basePlayingTicks > getGracePeriod(baseCurrentTrackId);
                boolean trackDone = false;

                if (durationTicks > 0) {
                    // Primary: trust duration
                    if (basePlayingTicks >= durationTicks) {
                        trackDone = true;
                    }
                    // Secondary: if sound died and past grace, retry within duration
                    else if (!isPlaying && pastGrace && basePrevSlot == null) {
                        // Skipped while basePrevSlot exists, so a crossfade in progress does not
                        // count towards restarts.
                        baseDeadTicks++;
                        if (baseDeadTicks >= RESTART_COOLDOWN_TICKS && baseRestartCount < MAX_RESTARTS) {
                            baseRestartCount++;
                            baseDeadTicks = 0;
                            class_3414 sound = DcmeSoundEvents.getByIdentifier(baseCurrentTrackId);
                            if (sound != null) {
                                if (baseSlot != null) baseSlot.markDone();
                                baseSlot = new FadingSoundInstance(sound);
                                if (safePlay(baseSlot)) {
                                    baseSlot.setTargetVolume(desiredVol);
                                    baseWasPlaying = true;
                                    baseNeverStarted = false;
                                } else {
                                    baseSlot = null;
                                }
                            }
                        } else if (baseRestartCount >= MAX_RESTARTS) {
                            // After the restart limit, the base picks a fresh track up to 2 times,
                            // then falls back to a gap.
                            baseTrackSwitchCount++;
                            if (baseTrackSwitchCount <= 2) {
                                cleanupBaseSlot();
                                startBaseTrack(baseContext, config);
                                return; // exit tick, new track will be processed next tick
                            } else {
                                cleanupBaseSlot();
                                startBaseWaiting(config);
                                return;
                            }
                        }
                    } else if (isPlaying) {
                        baseDeadTicks = 0;
                        baseNeverStarted = false;
                        baseTrackSwitchCount = 0;
                    }
                } else {
                    // No duration: use isPlaying
                    trackDone = pastGrace && !isPlaying;
                }

                // The finished track gives way to a gap. WAITING then decides whether to replay
                // the same context or switch to another.
                if (trackDone) {
                    baseRestartCount = 0;
                    baseDeadTicks = 0;
                    cleanupBaseSlot();
                    startBaseWaiting(config);
                }
            }
            case WAITING -> {
                // The countdown runs first, so the gap lasts exactly baseWaitTicks ticks unless it
                // is cut short.
                baseWaitTicks--;

                if (newBase != null && !sameCtx(newBase, baseContext)) {
                    // An ordinary gap is cut short when the context changes. During a gap
                    // transition, only the target changes, so the full gap still elapses.
                    if (pendingTransitionContext == null) {
                        startBaseTrack(newBase, config);
                        return;
                    } else {
                        pendingTransitionContext = newBase;
                        baseContext = newBase;
                    }
                }
                // The base context is gone, so the base goes silent and any planned transition is
                // dropped.
                if (newBase == null) {
                    baseState = BaseState.SILENT;
                    baseContext = null;
                    pendingTransitionContext = null;
                    return;
                }
                if (baseWaitTicks <= 0) {
                    // A pending gap-transition target takes precedence over the remembered
                    // context.
                    MusicContext target = pendingTransitionContext != null ? pendingTransitionContext : baseContext;
                    pendingTransitionContext = null;
                    startBaseTrack(target, config);
                }
            }
            case FADE_OUT -> {
                // Fades from baseFadeOutStartVol to zero. At the end, completeFadeOut decides
                // between a gap, a new track and silence.
                baseFadeElapsed++;
                if (baseSlot != null && baseFadeTotal > 0) {
                    float progress = Math.min(1.0f, (float) baseFadeElapsed / baseFadeTotal);
                    baseSlot.setTargetVolume(baseFadeOutStartVol * (1.0f - curve(progress, config)));
                    if (progress >= 1.0f) {
                        cleanupBaseSlot();
                        completeFadeOut(newBase, config);
                    }
                } else {
                    cleanupBaseSlot();
                    completeFadeOut(newBase, config);
                }
            }
            case SUPPRESSED -> {
                // Three phases: a fade towards zero over baseSuppressFadeTotal ticks, then a hold
                // at SUPPRESS_EPSILON, then release once the override sets releaseBase or the hold
                // passes 1200 ticks. Track age keeps counting, so the sound's end is still
                // detected underneath.
                if (baseSlot != null) {
                    basePlayingTicks++;
                    // A total of 0 means suppression started with nothing playing, so the fade
                    // phase is skipped.
                    if (baseSuppressFadeTotal > 0 && baseSuppressFadeElapsed < baseSuppressFadeTotal) {
                        baseSuppressFadeElapsed++;
                        float progress = Math.min(1.0f, (float) baseSuppressFadeElapsed / baseSuppressFadeTotal);
                        float vol = baseSuppressStartVol * (1.0f - curve(progress, config));
                        baseSlot.setTargetVolume(Math.max(0.001f, vol));
                    } else {
                        boolean shouldRelease = false;
                        if (ovrContext != null && ovrContext.releaseBase) {
                            shouldRelease = true;
                        }
                        baseSuppressHoldTicks++;
                        if (baseSuppressHoldTicks >= SUPPRESS_HOLD_TIMEOUT) {
                            logDebug("[dcme] Base suppress timeout, releasing");
                            shouldRelease = true;
                        }
                        if (shouldRelease) {
                            cleanupBaseSlot();
                        } else {
                            baseSlot.setTargetVolume(SUPPRESS_EPSILON);
                        }
                    }

                    // Check if suppressed base sound has naturally finished
                    if (baseSlot != null) {
                        // The suppressed sound reached its own end. Clearing the track id makes
                        // resumeBase start a new track instead of fading this one back in.
                        int suppDur = getDurTicks(baseCurrentTrackId);
                        boolean suppressedDone = false;
                        if (suppDur > 0) {
                            suppressedDone = basePlayingTicks >= suppDur;
                        } else {
                            suppressedDone = basePlayingTicks > getGracePeriod(baseCurrentTrackId) && !safeIsPlaying(baseSlot);
                        }
                        if (suppressedDone) {
                            cleanupBaseSlot();
                            baseCurrentTrackId = null;
                        }
                    }
                }

                // If the override is already INACTIVE when the base ticks, the base resumes here.
                if (ovrState == OvrState.INACTIVE) {
                    resumeBase(config);
                }
            }
        }
    }

    /**
     * Runs once a base fade-out finishes. A gap-transition target comes first and waits a gap
     * before starting; otherwise a current context starts a new track at once; with neither, the
     * base goes silent.
     */
    private void completeFadeOut(MusicContext newBase, DcmeConfig config) {
        if (pendingTransitionContext != null) {
            baseContext = pendingTransitionContext;
            startBaseWaiting(config);
        } else if (newBase != null) {
            startBaseTrack(newBase, config);
        } else {
            baseState = BaseState.SILENT;
            baseContext = null;
        }
    }

    /**
     * Chooses crossfade or gap for a base context change. A null or unknown mode means crossfade.
     * "hybrid" crossfades only when both contexts share a non-null group. For example, cave to
     * cave crossfades, while cave to an ungrouped context uses a gap.
     */
    private void startBaseContextTransition(MusicContext newCtx, DcmeConfig config) {
        String mode = config.contextTransitionMode;
        if (mode == null) mode = "crossfade";
        boolean useCrossfade = switch (mode) {
            case "crossfade" -> true;
            case "gap" -> false;
            case "hybrid" -> {
                String oldGroup = baseContext != null ? baseContext.group : null;
                String newGroup = newCtx.group;
                yield oldGroup != null && oldGroup.equals(newGroup);
            }
            default -> true;
        };

        if (useCrossfade) {
            startBaseCrossfade(newCtx, config);
        } else {
            logDebug("[dcme] Gap transition: '{}' -> '{}'", ctxId(baseContext), newCtx.id);
            // The target is kept here, and also passed to startBaseFadeOut, so that
            // completeFadeOut goes on to WAITING for it.
            pendingTransitionContext = newCtx;
            startBaseFadeOut(config, newCtx);
        }
    }

    /**
     * Picks and plays a new base track with a fade-in. On failure the base is left SILENT, and the
     * SILENT branch retries on the next tick while the context still resolves and no override is
     * active.
     */
    private void startBaseTrack(MusicContext ctx, DcmeConfig config) {
        class_3414 sound = pickTrack(ctx);
        if (sound == null) {
            LOGGER.warn("[dcme] No track for base '{}'", ctx.id);
            baseState = BaseState.SILENT;
            return;
        }

        cleanupBaseSlot();
        baseContext = ctx;
        baseEndFading = false;
        baseCurrentTrackId = lastPickedTrackId;
        // Starting a track means any planned gap transition has been satisfied.
        pendingTransitionContext = null;
        baseSlot = new FadingSoundInstance(sound);
        if (!safePlay(baseSlot)) {
            LOGGER.warn("[dcme] Base play failed");
            baseSlot = null;
            baseState = BaseState.SILENT;
            return;
        }

        if (durationReader != null && baseCurrentTrackId != null) {
            durationReader.loadDurationAsync(baseCurrentTrackId);
        }

        int fadeMs = ctx.getEffectiveFadeInMs(config.fadeInMs);
        baseFadeTotal = Math.max(1, fadeMs / 50);
        baseFadeElapsed = 0;
        basePlayingTicks = 0;
        baseRestartCount = 0;
        baseDeadTicks = 0;
        baseWasPlaying = false;
        baseState = BaseState.FADE_IN;
        // Checked right after play, so restarts in FADE_IN can begin counting at once.
        baseNeverStarted = !safeIsPlaying(baseSlot);

        logDebug("[dcme] Base track: '{}' for '{}', fade {}ms",
            sound.method_14833(), ctx.id, fadeMs);
    }

    /**
     * The old slot fades out using the old context's fade-out time while startBaseTrack fades in
     * the new one. Any earlier outgoing slot is stopped first, so at most two base sounds overlap.
     */
    private void startBaseCrossfade(MusicContext newCtx, DcmeConfig config) {
        cleanupBasePrevSlot();
        if (baseSlot != null) {
            basePrevSlot = baseSlot;
            basePrevStartVol = baseSlot.getTargetVolume();
            int fadeMs = baseContext != null ? baseContext.getEffectiveFadeOutMs(config.fadeOutMs) : config.fadeOutMs;
            basePrevFadeTotal = Math.max(1, fadeMs / 50);
            basePrevFadeElapsed = 0;
            logDebug("[dcme] Crossfade: '{}' out ({}ms), '{}' in", ctxId(baseContext), fadeMs, newCtx.id);
        }
        baseSlot = null;
        startBaseTrack(newCtx, config);
    }

    /**
     * Fades the outgoing crossfade slot. The slot is dropped once progress reaches 1, or earlier
     * if it has stopped playing after more than 10 fade ticks. For example, a 2000 ms fade lasts
     * 40 ticks.
     */
    private void tickBasePrevSlot(DcmeConfig config) {
        if (basePrevSlot == null) return;
        if (!safeIsPlaying(basePrevSlot) && basePrevFadeElapsed > 10) {
            cleanupBasePrevSlot();
            return;
        }
        basePrevFadeElapsed++;
        float progress = Math.min(1.0f, (float) basePrevFadeElapsed / basePrevFadeTotal);
        basePrevSlot.setTargetVolume(basePrevStartVol * (1.0f - curve(progress, config)));
        if (progress >= 1.0f) {
            cleanupBasePrevSlot();
        }
    }

    /**
     * transitionTarget is null for a plain fade-out and the new context for a gap transition;
     * completeFadeOut reads it when the fade ends.
     */
    private void startBaseFadeOut(DcmeConfig config, MusicContext transitionTarget) {
        baseFadeOutStartVol = baseSlot != null ? baseSlot.getTargetVolume() : 0.0f;
        int fadeMs = config.fadeOutMs;
        if (baseContext != null) {
            fadeMs = baseContext.getEffectiveFadeOutMs(config.fadeOutMs);
        }
        baseFadeTotal = Math.max(1, fadeMs / 50);
        baseFadeElapsed = 0;
        pendingTransitionContext = transitionTarget;
        baseState = BaseState.FADE_OUT;
    }

    /**
     * Chooses the base gap. By default it is drawn from the config's min to max seconds. A
     * context's own gap is used as the minimum with a quarter extra (at least 1 s) as the maximum.
     */
    private void startBaseWaiting(DcmeConfig config) {
        int minGap = config.gapBetweenTracksSecondsMin;
        int maxGap = config.gapBetweenTracksSecondsMax;
        if (baseContext != null && baseContext.gapBetweenTracksSeconds != null) {
            minGap = baseContext.gapBetweenTracksSeconds;
            maxGap = minGap + Math.max(1, minGap / 4);
        }
        // For example, a context gap of 20 gives a range of 20 to 25, drawn with nextInt(6), so
        // 400 to 500 ticks. A gap of 2 gives 2 or 3 s. Equal or inverted config bounds give just
        // the minimum.
        int gap = maxGap <= minGap ? minGap : minGap + random.nextInt(maxGap - minGap + 1);
        baseWaitTicks = gap * 20;
        baseEndFading = false;
        // The track id is cleared, so duration and end-fade lookups report unknown until the next
        // track starts.
        baseCurrentTrackId = null;
        baseState = BaseState.WAITING;
        logDebug("[dcme] Base waiting {}s (range {}-{}s)", gap, minGap, maxGap);
    }

    /**
     * A live base with a slot fades towards zero over 20 ticks and drops any crossfade remainder.
     * Otherwise the base enters SUPPRESSED with no fade to run.
     */
    private void suppressBase(DcmeConfig config) {
        if (baseSlot != null && baseState != BaseState.SILENT) {
            baseSuppressStartVol = baseSlot.getTargetVolume();
            baseSuppressFadeTotal = 20;
            baseSuppressFadeElapsed = 0;
            baseSuppressHoldTicks = 0;
            baseState = BaseState.SUPPRESSED;
            cleanupBasePrevSlot();
        } else {
            baseState = BaseState.SUPPRESSED;
            baseSuppressFadeTotal = 0;
            baseSuppressHoldTicks = 0;
        }
    }

    /**
     * Hands control back from the override. The base context is reread from the resolver directly,
     * so the debounce is bypassed, and any pending debounce or gap transition is cleared.
     */
    private void resumeBase(DcmeConfig config) {
        MusicContext currentResolved = resolver.getBaseContext();
        boolean slotAlive = baseSlot != null && safeIsPlaying(baseSlot);

        pendingBaseContext = null;
        pendingBaseTicks = 0;
        pendingTransitionContext = null;

        // A base sound that survived suppression is reused when its context still resolves. The
        // base fades it back in over at most 500 ms (10 ticks) without restarting the track.
        if (slotAlive) {
            if (currentResolved != null && sameCtx(currentResolved, baseContext)) {
                logDebug("[dcme] Resuming base: {} (same track continues)", baseContext.id);
                // Short fade-in (at most 500ms) when unsuppressing
                int unsuppressMs = Math.min(500, baseContext.getEffectiveFadeInMs(config.fadeInMs));
                // basePlayingTicks is not reset here, so the track's end is still timed from when
                // it first started.
                baseFadeTotal = Math.max(1, unsuppressMs / 50);
                baseFadeElapsed = 0;
                baseEndFading = false;
                baseRestartCount = 0;
                baseDeadTicks = 0;
                baseTrackSwitchCount = 0;
                baseState = BaseState.FADE_IN;
            } else {
                logDebug("[dcme] Base context changed during combat: {} -> {}", ctxId(baseContext),
                    ctxId(currentResolved));
                // The context changed while suppressed. The still-playing sound crossfades into
                // the new context, or fades out if none resolves.
                if (currentResolved != null) {
                    startBaseCrossfade(currentResolved, config);
                } else {
                    startBaseFadeOut(config, null);
                }
            }
        } else {
            // No live sound is left to reuse, so any dead slot is released and a fresh track
            // starts for the current context.
            cleanupBaseSlot();
            if (currentResolved != null) {
                logDebug("[dcme] Resuming base with new track: {}", currentResolved.id);
                startBaseTrack(currentResolved, config);
            } else {
                baseState = BaseState.SILENT;
                baseContext = null;
            }
        }
    }

    /**
     * Returns true only when the current context is play-once, belongs to a non-empty group, has a
     * slot and its track is logically active. It then blocks removal of the context, or a
     * same-group replacement of equal or lower priority. For example, current priority 5 in group
     * "boss" blocks a new priority 5 context in "boss" but allows priority 6 or another group.
     */
    private boolean shouldPlayOnceBlock(MusicContext currentCtx, MusicContext newCtx,
                                         FadingSoundInstance slot, boolean isBase) {
        if (currentCtx == null || !currentCtx.playOnce) return false;
        if (slot == null) return false;
        if (currentCtx.group == null || currentCtx.group.isEmpty()) return false;
        String trackId = isBase ? baseCurrentTrackId : ovrCurrentTrackId;
        int ticks = isBase ? basePlayingTicks : ovrPlayingTicks;
        if (!isTrackLogicallyActive(trackId, ticks, slot)) return false;
        if (newCtx == null) return true;
        if (newCtx.group != null && currentCtx.group.equals(newCtx.group)) {
            return newCtx.priority <= currentCtx.priority;
        }
        return false;
    }

    /**
     * Prefers the known duration; for example, a 3600-tick track counts as active through tick
     * 3599. When the duration is unknown, it falls back to whether the sound is playing.
     */
    private boolean isTrackLogicallyActive(String trackId, int playingTicks, FadingSoundInstance slot) {
        if (durationReader != null && trackId != null) {
            int durationTicks = durationReader.getDurationTicks(trackId);
            if (durationTicks > 0) {
                return playingTicks < durationTicks;
            }
        }
        return slot != null && safeIsPlaying(slot);
    }

    /**
     * Holds back a base context change until the new context has been resolved for 61 consecutive
     * ticks. The first tick records it, and 60 more ticks of counting accept it. Returning to the
     * current context, or seeing a third one, resets the count. Null resolves pass through at
     * once.
     */
    private MusicContext debounceBase(MusicContext resolved) {
        if (resolved == null) {
            pendingBaseContext = null;
            pendingBaseTicks = 0;
            return null;
        }
        // If base is not actively playing or transitioning, apply immediately
        if (baseContext == null || baseState == BaseState.SILENT
                || baseState == BaseState.WAITING || baseState == BaseState.SUPPRESSED
                || baseState == BaseState.FADE_OUT) {
            // When the base is idle, fading out or suppressed, nothing audible would be
            // interrupted, so the change applies immediately.
            pendingBaseContext = null;
            pendingBaseTicks = 0;
            return resolved;
        }
        if (sameCtx(resolved, baseContext)) {
            pendingBaseContext = null;
            pendingBaseTicks = 0;
            return resolved;
        }
        // Screen contexts bypass debounce
        if (isScreenContext(baseContext) || isScreenContext(resolved)) {
            pendingBaseContext = null;
            pendingBaseTicks = 0;
            return resolved;
        }
        // Debounce: new context must persist for BASE_DEBOUNCE_TICKS before switching
        if (!sameCtx(resolved, pendingBaseContext)) {
            // The first tick with a new candidate records it and keeps returning the current
            // context.
            pendingBaseContext = resolved;
            pendingBaseTicks = 0;
            return baseContext; // keep current while pending
        }
        pendingBaseTicks++;
        if (pendingBaseTicks >= BASE_DEBOUNCE_TICKS) {
            pendingBaseContext = null;
            pendingBaseTicks = 0;
            return resolved; // debounce passed
        }
        return baseContext; // still waiting for debounce
    }

    /**
     * Excludes recent picks and the last pick. If nothing remains, it clears the recent list and
     * excludes only the last pick. A single-track context then falls back to all tracks. Weighted
     * roll: weights [3,1] give a total of 4, rolls 0 to 2 pick the first and roll 3 picks the
     * second.
     */
    private class_3414 pickTrack(MusicContext context) {
        if (context.tracks == null || context.tracks.isEmpty()) return null;
        DcmeConfig config = DcmeConfig.get();
        LinkedList<String> recent = recentTracks.computeIfAbsent(context.id, k -> new LinkedList<>());
        String lastPlayed = lastPlayedTrack.get(context.id);
        List<MusicContext.TrackEntry> available = new ArrayList<>();
        for (MusicContext.TrackEntry entry : context.tracks) {
            if (!recent.contains(entry.sound) && !entry.sound.equals(lastPlayed)) {
                available.add(entry);
            }
        }
        if (available.isEmpty()) {
            recent.clear();
            for (MusicContext.TrackEntry entry : context.tracks) {
                if (!entry.sound.equals(lastPlayed)) {
                    available.add(entry);
                }
            }
        }
        if (available.isEmpty()) available = new ArrayList<>(context.tracks);
        int totalWeight = 0;
        for (MusicContext.TrackEntry e : available) totalWeight += e.weight;
        // A context whose weights sum to zero or less yields no track, and its caller treats that
        // as "no track".
        if (totalWeight <= 0) return null;
        int roll = random.nextInt(totalWeight);
        int cum = 0;
        MusicContext.TrackEntry selected = available.get(0);
        for (MusicContext.TrackEntry e : available) {
            cum += e.weight;
            if (roll < cum) { selected = e; break; }
        }
        // The pick is recorded before the registry lookup, so a track missing from the registry
        // still counts for anti-repeat while null is returned.
        lastPickedTrackId = selected.sound;
        lastPlayedTrack.put(context.id, selected.sound);
        recent.add(selected.sound);
        while (recent.size() > config.antiRepeatCount) recent.removeFirst();
        // Only the oldest entries beyond antiRepeatCount are dropped from the recent list.
        class_3414 soundEvent = DcmeSoundEvents.getByIdentifier(selected.sound);
        if (soundEvent == null) {
            LOGGER.warn("[dcme] Track not found in registry: '{}' for context '{}'",
                selected.sound, context.id);
        }
        return soundEvent;
    }

    /**
     * Contexts are compared by id, so a reloaded context object with the same id counts as
     * unchanged.
     */
    private boolean sameCtx(MusicContext a, MusicContext b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.id.equals(b.id);
    }

    private String ctxId(MusicContext ctx) {
        return ctx != null ? ctx.id : "none";
    }

    /**
     * A context counts as a screen context when its conditions name a screen. Such contexts stop
     * without fades and skip the base debounce.
     */
    private boolean isScreenContext(MusicContext ctx) {
        return ctx != null && ctx.conditions != null && ctx.conditions.screen != null;
    }

    /**
     * Maps fade progress in [0,1] to a gain that is 0 at 0 and 1 at 1: linear t, exponential t²,
     * and otherwise smoothstep 3t²−2t³. At t = 0.5 these give 0.5, 0.25 and 0.5.
     */
    private float curve(float t, DcmeConfig config) {
        if ("linear".equals(config.fadeCurve)) return t;
        if ("exponential".equals(config.fadeCurve)) return t * t;
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * The context computes its effective volume from the config's master volume.
     */
    private float getTargetVolume(MusicContext ctx, DcmeConfig config) {
        return ctx.getEffectiveVolume(config.masterVolume);
    }

    /**
     * Returns -1 when there is no reader or no track id. Callers treat any value of 0 or less as
     * an unknown duration, which also covers a read still in progress.
     */
    private int getDurTicks(String trackId) {
        return (durationReader != null && trackId != null)
            ? durationReader.getDurationTicks(trackId)
            : -1;
    }

    /**
     * Debug messages are logged at info level, and only when config.debugLogging is on; the config
     * is reread on each call.
     */
    private void logDebug(String msg, Object... args) {
        if (DcmeConfig.get().debugLogging) {
            LOGGER.info(msg, args);
        }
    }

    /**
     * When field_1690 is null, the music volume is treated as full, so tick does not stop
     * playback.
     */
    private float getVanillaMusicVolume() {
        class_310 client = class_310.method_1551();
        if (client.field_1690 == null) return 1.0f;
        return client.field_1690.method_1630(class_3419.field_15253);
    }

    /**
     * Marks the sound done and forgets it. Unlike cleanupOvrSlot, baseCurrentTrackId is kept,
     * which SUPPRESSED and resumeBase rely on.
     */
    private void cleanupBaseSlot() {
        if (baseSlot != null) { baseSlot.markDone(); baseSlot = null; }
        baseEndFading = false;
    }

    private void cleanupBasePrevSlot() {
        if (basePrevSlot != null) { basePrevSlot.markDone(); basePrevSlot = null; }
    }

    /**
     * Also clears the track id, so the override's duration lookups report unknown until the next
     * track.
     */
    private void cleanupOvrSlot() {
        if (ovrSlot != null) { ovrSlot.markDone(); ovrSlot = null; }
        ovrEndFading = false;
        ovrCurrentTrackId = null;
    }

    /**
     * Returns false, with nothing played, when the client or its method_1483 result is null or the
     * call throws. Every caller then drops the slot.
     */
    private boolean safePlay(FadingSoundInstance instance) {
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1483() == null) return false;
            client.method_1483().method_4873(instance);
            return true;
        } catch (Exception e) {
            LOGGER.error("[dcme] Failed to play sound: {}", e.getMessage());
            return false;
        }
    }

    /**
     * A null instance or a thrown exception reads as not playing, which counts towards dead-sound
     * restarts.
     */
    private boolean safeIsPlaying(FadingSoundInstance instance) {
        if (instance == null) return false;
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1483() == null) return false;
            return client.method_1483().method_4877(instance);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hard stop: every slot is released and every counter and state reset, with no fades.
     * recentTracks and lastPlayedTrack are kept, so anti-repeat carries over.
     */
    public void stopAll() {
        cleanupBaseSlot();
        cleanupBasePrevSlot();
        cleanupOvrSlot();
        baseState = BaseState.SILENT;
        ovrState = OvrState.INACTIVE;
        baseContext = null;
        ovrContext = null;
        baseFadeElapsed = 0; baseFadeTotal = 0; basePlayingTicks = 0;
        baseWaitTicks = 0; baseFadeOutStartVol = 0.0f; baseCurrentTrackId = null;
        baseEndFading = false; baseEndFadeElapsed = 0; baseEndFadeTotal = 0; baseEndFadeStartVol = 0.0f;
        ovrFadeElapsed = 0; ovrFadeTotal = 0; ovrPlayingTicks = 0;
        ovrWaitTicks = 0; ovrFadeOutStartVol = 0.0f; ovrCurrentTrackId = null;
        ovrEndFading = false; ovrEndFadeElapsed = 0; ovrEndFadeTotal = 0; ovrEndFadeStartVol = 0.0f;
        pendingBaseContext = null; pendingBaseTicks = 0;
        pendingTransitionContext = null;
        baseSuppressFadeElapsed = 0; baseSuppressFadeTotal = 0; baseSuppressStartVol = 0.0f;
        baseSuppressHoldTicks = 0;
        basePrevFadeElapsed = 0; basePrevFadeTotal = 0; basePrevStartVol = 0.0f;
        baseRestartCount = 0; baseDeadTicks = 0; baseWasPlaying = false;
        baseNeverStarted = false; baseTrackSwitchCount = 0;
        ovrRestartCount = 0; ovrDeadTicks = 0; ovrWasPlaying = false;
        ovrNeverStarted = false; ovrTrackSwitchCount = 0;
    }

    /**
     * Starts fade-outs on layers that still have a slot and drops the crossfade remainder at once.
     * The fades advance only while tick keeps being called.
     */
    public void fadeOutAll(DcmeConfig config) {
        if (baseSlot != null && baseState != BaseState.FADE_OUT) {
            startBaseFadeOut(config, null);
        }
        cleanupBasePrevSlot();
        if (ovrSlot != null && ovrState != OvrState.FADE_OUT) {
            startOverrideFadeOut(config);
        }
    }

    /**
     * Returns the current screen's class simple name, or "none"; used only in the debug string.
     */
    private String getScreenName() {
        class_310 client = class_310.method_1551();
        if (client.field_1755 == null) return "none";
        return client.field_1755.getClass().getSimpleName();
    }

    /**
     * Builds a single-line snapshot of both layers. Tick counts are shown as whole seconds (ticks
     * / 20), and an unknown duration is shown as -1.
     */
    public String getDebugState() {
        boolean baseAlive = safeIsPlaying(baseSlot);
        boolean ovrAlive = safeIsPlaying(ovrSlot);
        String baseVol = baseSlot != null ? String.format("%.3f", baseSlot.getTargetVolume()) : "-";
        String ovrVol = ovrSlot != null ? String.format("%.3f", ovrSlot.getTargetVolume()) : "-";
        int baseDur = getDurTicks(baseCurrentTrackId);
        return String.format(
            "Base: %s [%s] alive=%s vol=%s | Ovr: %s [%s] alive=%s vol=%s | Ticks: %ds/%ds | Gap: %ds | EndFade: B=%s O=%s | Restarts: B=%d O=%d | Screen=%s | Transition=%s",
            baseState, ctxId(baseContext), baseAlive, baseVol,
            ovrState, ctxId(ovrContext), ovrAlive, ovrVol,
            basePlayingTicks / 20, baseDur > 0 ? baseDur / 20 : -1,
            baseWaitTicks / 20, baseEndFading, ovrEndFading,
            baseRestartCount, ovrRestartCount,
            getScreenName(), pendingTransitionContext != null ? ctxId(pendingTransitionContext) : "none"
        );
    }

    /**
     * Also true while the override fades out or waits between tracks, not just while it is
     * audible.
     */
    public boolean isOverrideActive() {
        return ovrState != OvrState.INACTIVE;
    }
}
