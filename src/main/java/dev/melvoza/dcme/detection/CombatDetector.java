package dev.melvoza.dcme.detection;

import dev.melvoza.dcme.DcmeConfig;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CombatDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

  /** How long to stay in combat after the last combat signal (20 ticks = 1 second). */
  private static final int COMBAT_BUFFER_TICKS = 40; // 2 seconds.

  private boolean inCombat = false;
  private int bufferTicksRemaining = 0;
  private String combatType = null; // "pve", "pvp", or null.

  // Server-provided aggro state: the aggro type, and the entity type IDs causing it.
  private String serverAggroType = null;
  private Set<String> serverAggroEntities = Collections.emptySet();

  // Client-side attack flags, set by onPlayerAttackEntity and consumed by tick.
  private volatile boolean playerAttackedMob = false;
  private volatile boolean playerAttackedPlayer = false;

  /**
   * Called when the server aggro packet arrives.
   *
   * @param data "type" or "type|entity1,entity2,..." (e.g. "pve|minecraft:zombie"), or "none"
   */
  public void onAggroPacket(String data) {
    // Any payload starting with "none" clears aggro, including "none|...".
    if (data == null || data.isEmpty() || data.startsWith("none")) {
      serverAggroType = null;
      serverAggroEntities = Collections.emptySet();
      return;
    }

    // Limit 2 splits only at the first bar: "pve|a,b|c" gives type "pve" and entities "a" and
    // "b|c".
    String[] parts = data.split("\\|", 2);
    // Any type string is stored. In tick, everything except "pvp" counts as pve.
    serverAggroType = parts[0];

    if (parts.length > 1 && !"none".equals(parts[1])) {
      Set<String> entities = new LinkedHashSet<>();
      for (String e : parts[1].split(",")) {
        String trimmed = e.trim();
        if (!trimmed.isEmpty()) {
          entities.add(trimmed);
        }
      }
      serverAggroEntities = entities;
    } else {
      serverAggroEntities = Collections.emptySet();
    }
  }

  /**
   * Called when the client attacks an entity.
   *
   * @param target the attacked entity, which may be a player or a mob
   */
  public void onPlayerAttackEntity(class_1297 target) {
    // Entities that are neither players nor class_1308 set no flag.
    if (target instanceof class_1657) {
      playerAttackedPlayer = true;
    } else if (target instanceof class_1308) {
      playerAttackedMob = true;
    }
  }

  /** Called every client tick. Updates combat state and decrements the exit buffer. */
  public void tick() {
    DcmeConfig config = DcmeConfig.get();
    if (!config.combatEnabled) {
      // Disabling drops combat at once, skipping the exit buffer and the "ended" log.
      if (inCombat) {
        inCombat = false;
        combatType = null;
      }
      bufferTicksRemaining = 0;
      // Drain the signal flags so they cannot fire later with a stale type once the
      // detector is re-enabled.
      serverAggroType = null;
      serverAggroEntities = Collections.emptySet();
      playerAttackedMob = false;
      playerAttackedPlayer = false;
      return;
    }

    boolean combatSignal = false;
    boolean pvpSignal = false;
    boolean pveSignal = false;

    // Server aggro counts as a signal for as long as it is present.
    if (serverAggroType != null) {
      combatSignal = true;
      if ("pvp".equals(serverAggroType)) {
        pvpSignal = true;
      } else {
        pveSignal = true;
      }
    }

    // Local attacks are combat signals too.
    if (playerAttackedPlayer) {
      combatSignal = true;
      pvpSignal = true;
      playerAttackedPlayer = false;
    }
    if (playerAttackedMob) {
      combatSignal = true;
      pveSignal = true;
      playerAttackedMob = false;
    }

    if (combatSignal) {
      bufferTicksRemaining = COMBAT_BUFFER_TICKS;
      // pvp wins within a tick. Once the type is pvp, later pve signals do not change it until
      // combat ends.
      if (pvpSignal) {
        combatType = "pvp";
      } else if (pveSignal && !"pvp".equals(combatType)) {
        combatType = "pve";
      }

      if (!inCombat) {
        if (config.debugLogging) LOGGER.info("[dcme] Combat started (type: {})", combatType);
        inCombat = true;
      }
    } else if (bufferTicksRemaining > 0) {
      bufferTicksRemaining--;
      // With a buffer of 40, combat ends on the 40th consecutive tick without a signal. Any signal
      // in between refills it to 40.
      if (bufferTicksRemaining <= 0) {
        if (config.debugLogging) LOGGER.info("[dcme] Combat ended (was: {})", combatType);
        inCombat = false;
        combatType = null;
      }
    }
  }

  /**
   * Whether the player is currently in combat (buffer still active).
   *
   * @return true if in combat
   */
  public boolean isInCombat() {
    return inCombat;
  }

  /**
   * The combat type: "pve", "pvp", or null.
   *
   * @return the combat type string or null
   */
  public String getCombatType() {
    return combatType;
  }

  /**
   * Whether a specific entity type is currently causing combat aggro.
   *
   * @param entityType entity type identifier (e.g. "minecraft:zombie")
   * @return true if the entity type ID is present in the server aggro data
   */
  public boolean hasCombatEntity(String entityType) {
    if (!inCombat || entityType == null) {
      return false;
    }
    // Entities come only from server aggro data, so local attacks alone never match here.
    return serverAggroEntities.contains(entityType);
  }

  /**
   * Returns the set of entity types currently causing combat.
   *
   * @return set of entity type identifiers
   */
  public Set<String> getCombatEntities() {
    // Returns the stored set itself while in combat.
    return inCombat ? serverAggroEntities : Collections.emptySet();
  }

  /** Resets all state. */
  public void reset() {
    inCombat = false;
    bufferTicksRemaining = 0;
    combatType = null;
    serverAggroType = null;
    serverAggroEntities = Collections.emptySet();
    playerAttackedMob = false;
    playerAttackedPlayer = false;
  }
}
