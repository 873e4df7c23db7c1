package dev.melvoza.dcme.context;

import dev.melvoza.dcme.DcmeConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves which Base and Override context tracks should be active for the given game state.
 *
 * <p>Contexts are already sorted, so the first match wins. Base context (normal playlists) and
 * Override context (interrupt tracks) are resolved in a single pass. Only logs on an actual
 * change.
 */
public class MusicContextResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

  private final MusicContextLoader loader;
  private final ConditionEvaluator evaluator;

  private MusicContext baseContext = null;
  private MusicContext overrideContext = null;

  // Previous results, for change detection (only log on change).
  private MusicContext prevBase = null;
  private MusicContext prevOverride = null;

  public MusicContextResolver(MusicContextLoader loader, ConditionEvaluator evaluator) {
    this.loader = loader;
    this.evaluator = evaluator;
  }

  /**
   * Evaluates all contexts against {@code snapshot} and updates baseContext/overrideContext.
   *
   * @param snapshot the current game state
   */
  public void resolve(GameStateSnapshot snapshot) {
    // Captured before the reset so change logging compares against the previous resolve call.
    prevBase = baseContext;
    prevOverride = overrideContext;

    // Both slots start empty each call, so a context that no longer matches is never carried over.
    baseContext = null;
    overrideContext = null;

    List<MusicContext> contexts = loader.getContexts();
    // Base and interrupt contexts each take their first match, so one base and one override can be
    // active at once.
    for (MusicContext ctx : contexts) {
      if (evaluator.evaluate(ctx, snapshot)) {
        if (ctx.interrupt) {
          if (overrideContext == null) {
            overrideContext = ctx;
          }
        } else {
          if (baseContext == null) {
            baseContext = ctx;
          }
        }

        // Once both slots are filled, the remaining contexts are not evaluated.
        if (baseContext != null && overrideContext != null) {
          break;
        }
      }
    }

    if (changed(baseContext, prevBase) && DcmeConfig.get().debugLogging) {
      LOGGER.info(
          "[dcme] Base context: {} -> {}",
          idOf(prevBase),
          idOf(baseContext));
    }

    if (changed(overrideContext, prevOverride) && DcmeConfig.get().debugLogging) {
      LOGGER.info(
          "[dcme] Override context: {} -> {}",
          idOf(prevOverride),
          idOf(overrideContext));
    }
  }

  /** True when an active context differs from the previously active one. */
  private boolean changed(MusicContext a, MusicContext b) {
    if (a == b) {
      return false;
    }
    if (a == null || b == null) {
      return true; // One matched, the other didn't.
    }
    // Compared by id, so a reload that replaces the object under the same id is not reported as a
    // change.
    return !a.id.equals(b.id);
  }

  private String idOf(MusicContext ctx) {
    return ctx != null ? ctx.id + " (p" + ctx.priority + ")" : "none";
  }

  /** Clears all resolved state. */
  public void clear() {
    // Previous results are cleared too, so the next resolve logs a change from none.
    baseContext = null;
    overrideContext = null;
    prevBase = null;
    prevOverride = null;
  }

  /** Active base context, or null. */
  public MusicContext getBaseContext() {
    return baseContext;
  }

  /** Active override context, or null. */
  public MusicContext getOverrideContext() {
    return overrideContext;
  }
}
