package dev.melvoza.dcme.detection;

import dev.melvoza.dcme.DcmeConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeasonDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

  private String currentSeason = null;
  private boolean serverHasMod = false;

  /**
   * Called when a season sync packet arrives from the server.
   *
   * @param season the season name, or null, empty or "none" for no season
   */
  public void onSeasonPacket(String season) {
    // Any packet, including "none", marks the server as supported.
    serverHasMod = true;
    String prev = currentSeason;

    if ("none".equals(season) || season == null || season.isEmpty()) {
      currentSeason = null;
    } else {
      // Normalize to lowercase, with "autumn" mapped to "fall".
      currentSeason = "autumn".equalsIgnoreCase(season) ? "fall" : season.toLowerCase();
    }

    // Only a change to a non-null season is logged; going back to none is not.
    if (currentSeason != null && !currentSeason.equals(prev)) {
      if (DcmeConfig.get().debugLogging) {
        LOGGER.info("[dcme] Season changed: {} -> {}", prev, currentSeason);
      }
    }
  }

  /**
   * Returns the current season.
   *
   * @return season name or null
   */
  public String getCurrentSeason() {
    return currentSeason;
  }

  /**
   * Checks whether the given season matches the current one.
   *
   * @param season season name
   * @return true if they match
   */
  public boolean isSeason(String season) {
    if (currentSeason == null || season == null) {
      return false;
    }
    // Uses the same normalization as stored values, so isSeason("AUTUMN") matches a stored "fall".
    String normalized = "autumn".equalsIgnoreCase(season) ? "fall" : season.toLowerCase();
    return currentSeason.equals(normalized);
  }

  /**
   * Checks whether the server has reported season information.
   *
   * @return true if a season packet was received
   */
  public boolean isServerSupported() {
    return serverHasMod;
  }

  /** Resets all state. */
  public void reset() {
    currentSeason = null;
    serverHasMod = false;
  }
}
