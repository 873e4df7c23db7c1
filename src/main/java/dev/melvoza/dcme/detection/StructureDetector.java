package dev.melvoza.dcme.detection;

import dev.melvoza.dcme.DcmeConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tracks the structure the server reports the player is in, together with its tags. */
public class StructureDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

  private String currentStructure = null;
  private Set<String> currentStructureTags = Collections.emptySet();
  private boolean serverHasMod = false;

  /**
   * Called when the server's structure sync packet arrives.
   *
   * @param payload "structure_id;tag1;tag2;..." or "none"
   */
  public void onStructurePacket(String payload) {
    // Any packet, including "none", marks the server as supported.
    serverHasMod = true;
    String prev = currentStructure;

    // Only null or exactly "none" clears the structure; any other payload sets one.
    if (payload == null || "none".equals(payload)) {
      currentStructure = null;
      currentStructureTags = Collections.emptySet();
    } else {
      // "minecraft:village;a;b" gives structure "minecraft:village" with tags {a, b}; with no
      // semicolon there are no tags.
      String[] parts = payload.split(";");
      currentStructure = parts[0];
      if (parts.length > 1) {
        Set<String> tags = new HashSet<>();
        for (int i = 1; i < parts.length; i++) {
          tags.add(parts[i]);
        }
        currentStructureTags = tags;
      } else {
        currentStructureTags = Collections.emptySet();
      }
    }

    // Entering or switching structures logs the new id. Leaving to none is logged separately
    // below.
    if (currentStructure != null && !currentStructure.equals(prev)) {
      if (DcmeConfig.get().debugLogging) {
        LOGGER.info("[dcme] Player entered structure: {}", currentStructure);
      }
    } else if (currentStructure == null && prev != null) {
      if (DcmeConfig.get().debugLogging) {
        LOGGER.info("[dcme] Player left structure: {}", prev);
      }
    }
  }

  /**
   * Returns the current structure.
   *
   * @return structure ID or null
   */
  public String getCurrentStructure() {
    return currentStructure;
  }

  /**
   * Returns the current structure's tags.
   *
   * @return tags set or empty
   */
  public Set<String> getCurrentStructureTags() {
    return currentStructureTags;
  }

  /**
   * Reports whether the server has sent at least one structure packet since the last reset.
   *
   * @return true once a packet has arrived
   */
  public boolean isServerSupported() {
    return serverHasMod;
  }

  /** Resets all state. */
  public void reset() {
    currentStructure = null;
    currentStructureTags = Collections.emptySet();
    serverHasMod = false;
  }
}
