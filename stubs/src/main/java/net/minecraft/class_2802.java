// Stand-in for the game's class_2802 (chunk manager): which chunks are loaded.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_2802 {
    /** Chunks listed here are not loaded; every other chunk is. */
    public final Set<Long> unloaded = new HashSet<>();

    public static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public boolean method_12123(int x, int z) { return !unloaded.contains(key(x, z)); }
}
