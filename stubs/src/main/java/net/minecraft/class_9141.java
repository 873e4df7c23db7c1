// Stand-in for the game's class_9141 (packet decoder).
package net.minecraft;

public interface class_9141<B, T> {
    T decode(B buf);
}
