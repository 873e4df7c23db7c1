package dev.melvoza.dcme.detection;

import dev.melvoza.dcme.DcmeConfig;
import dev.melvoza.dcme.mixin.BossBarHudAccessor;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_337;
import net.minecraft.class_345;
import net.minecraft.class_746;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BossDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

  private boolean bossBarActive = false;
  private boolean raidActive = false;

  // Boss bar scanning happens on a slow cadence to avoid per-tick iteration.
  private int scanTimer = 0;

  /** Called every client tick. Scans boss bars on the configured cycle. */
  public void tick() {
    DcmeConfig config = DcmeConfig.get();
    // Disabling clears both flags at once but leaves scanTimer as it is.
    if (!config.bossEnabled) {
      bossBarActive = false;
      raidActive = false;
      return;
    }

    scanTimer++;
    // The timer counts ticks since the last scan. With an interval of 20, every 20th tick scans.
    // With 1 or less, every tick scans.
    if (scanTimer < config.bossScanIntervalTicks) {
      return;
    }
    scanTimer = 0;

    class_310 client = class_310.method_1551();
    class_746 player = client.field_1724;
    // Without a player or world, both flags are cleared, not kept from the last scan.
    if (player == null || client.field_1687 == null) {
      bossBarActive = false;
      raidActive = false;
      return;
    }

    // A raid's boss bar must not also be treated as a boss bar.
    boolean newBossBar = false;
    boolean newRaid = false;

    // With bar scanning off, every scan leaves both flags false.
    if (config.bossBarsEnabled) {
      Map<UUID, class_345> bars = getActiveBossBars(client);
      if (bars != null && !bars.isEmpty()) {
        // Bars are classified one by one, so a raid bar and a boss bar present together set both
        // flags.
        for (class_345 bar : bars.values()) {
          // A bar with the raid's color and style whose name looks like a raid counts as a
          // raid; every other bar counts as a boss.
          if (bar.method_5420() == class_1259.class_1260.field_5784
              && bar.method_5415() == class_1259.class_1261.field_5791
              && isLikelyRaidBar(bar)) {
            newRaid = true;
          } else {
            newBossBar = true;
          }
        }
      }
    }

    // Only transitions are logged, not every scan.
    if (newRaid != raidActive) {
      if (config.debugLogging) {
        LOGGER.info("[dcme] Raid {}", newRaid ? "detected" : "ended");
      }
      raidActive = newRaid;
    }

    if (newBossBar != bossBarActive) {
      if (config.debugLogging) {
        LOGGER.info("[dcme] Boss bar {}", newBossBar ? "detected" : "gone");
      }
      bossBarActive = newBossBar;
    }
  }

  /** Reads the active boss bars through the boss bar accessor mixin. */
  private Map<UUID, class_345> getActiveBossBars(class_310 client) {
    try {
      if (client.field_1705 == null) {
        return null;
      }
      class_337 bossBarHud = client.field_1705.method_1740();
      // A null result is treated like no bars, so both flags end up false.
      if (!(bossBarHud instanceof BossBarHudAccessor accessor)) {
        // The mixin is not active; boss bars cannot be read.
        return null;
      }
      return accessor.dcme$getBossBars();
    } catch (Exception e) {
      LOGGER.debug("[dcme] Could not read boss bars: {}", e.getMessage());
      return null;
    }
  }

  public boolean isBossBarActive() {
    return bossBarActive;
  }

  public boolean isRaidActive() {
    return raidActive;
  }

  /**
   * Defaults to true. A bar is rejected only when its name is translatable and the key lacks
   * "raid". A missing name, a literal name without "raid", or an exception all count as a raid.
   */
  private boolean isLikelyRaidBar(class_345 bar) {
    try {
      class_2561 name = bar.method_5414();
      if (name == null) {
        return true; // Cannot inspect the name; assume raid.
      }
      String nameStr = name.getString().toLowerCase(Locale.ROOT);
      if (nameStr.contains("raid")) {
        return true;
      }
      // Translatable names are checked by their translation key.
      if (name.method_10851() instanceof class_2588 translatable) {
        return translatable.method_11022().contains("raid");
      }
    } catch (Exception e) {
      // Fall through and assume raid.
    }
    return true;
  }

  /** Resets all state. */
  public void reset() {
    bossBarActive = false;
    raidActive = false;
    // Resetting the timer makes the next scan wait a full interval.
    scanTimer = 0;
  }
}
