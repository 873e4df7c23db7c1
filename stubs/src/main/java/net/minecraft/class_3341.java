// Stand-in for the game's class_3341 (block box), inclusive on both ends.
package net.minecraft;

public record class_3341(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public boolean contains(class_2338 p) {
        return p.method_10263() >= minX && p.method_10263() <= maxX && p.method_10264() >= minY
                && p.method_10264() <= maxY && p.method_10260() >= minZ && p.method_10260() <= maxZ;
    }

    public int method_35414() { return maxX - minX + 1; }

    public int method_14660() { return maxY - minY + 1; }

    public int method_14663() { return maxZ - minZ + 1; }
}
