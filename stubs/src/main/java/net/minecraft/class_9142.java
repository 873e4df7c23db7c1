// Stand-in for the game's class_9142 (value-first packet encoder).
package net.minecraft;

public interface class_9142<B, T> {
    void encode(T value, B buf);
}
