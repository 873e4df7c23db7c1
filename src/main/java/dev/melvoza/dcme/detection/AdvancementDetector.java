package dev.melvoza.dcme.detection;

import dev.melvoza.dcme.DcmeConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side mirror of the completed advancements reported by the server. Only the IDs the
 * server sends are known here, not the player's complete advancement table.
 *
 * <p>The received set is cleared by {@link #reset()}.
 */
public class AdvancementDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

  private Set<String> completedAdvancements = Collections.emptySet();
  private boolean serverHasMod = false;

  /**
   * Called when the server's advancement packet arrives.
   *
   * @param advancementIds comma-separated list of advancement IDs the player has completed, or
   *     "none" if there are none
   */
  public void onAdvancementPacket(String advancementIds) {
    // Set before parsing, so even a "none" packet marks the server as supported.
    serverHasMod = true;

    if (advancementIds == null || advancementIds.isEmpty() || "none".equals(advancementIds)) {
      completedAdvancements = Collections.emptySet();
      return;
    }

    Set<String> newSet = new HashSet<>();
    // Each entry is trimmed and empty entries are dropped, e.g. "a:x, b:y,,c" gives {a:x, b:y, c}.
    for (String id : advancementIds.split(",")) {
      String trimmed = id.trim();
      if (!trimmed.isEmpty()) {
        newSet.add(trimmed);
      }
    }
    // Each packet replaces the whole set. It is never merged into the previous one.
    completedAdvancements = newSet;
    if (DcmeConfig.get().debugLogging) {
      LOGGER.info("[dcme] Received {} completed advancements", newSet.size());
    }
  }

  /**
   * Checks whether an advancement is in the client mirror. IDs the server did not send are
   * always false.
   *
   * @param advancementId the advancement ID (e.g. "minecraft:story/root")
   * @return true if the player has completed the advancement
   */
  public boolean hasAdvancement(String advancementId) {
    return completedAdvancements.contains(advancementId);
  }

  /** Returns whether the server has sent at least one advancement packet since the last reset. */
  public boolean isServerSupported() {
    return serverHasMod;
  }

  /** Resets all state. */
  public void reset() {
    completedAdvancements = Collections.emptySet();
    serverHasMod = false;
  }
}
