// Stand-in for a season mod that the server looks up by reflection: the season follows the world's
// day count, with a fixed length in days.
package io.github.lucaargolo.seasons;

import net.minecraft.class_1937;

public class FabricSeasons {
    public static final int SEASON_LENGTH_DAYS = 28;

    public enum Season { SPRING, SUMMER, FALL, WINTER }

    public static Season getCurrentSeason(class_1937 world) {
        long day = world.method_8532() / 24000L;
        return Season.values()[(int) (day / SEASON_LENGTH_DAYS % 4)];
    }
}
