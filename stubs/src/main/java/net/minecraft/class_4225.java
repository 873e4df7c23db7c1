// Stand-in for the game's class_4225 (sound engine): init works out the two source pools.
package net.minecraft;

import java.util.function.IntUnaryOperator;

public class class_4225 {
    /** Applied where init stores its second int local (the streaming pool size). */
    public IntUnaryOperator secondIntStore = size -> size;
    public int staticPoolSize, streamingPoolSize;

    public void init() {
        int total = 255;
        int streaming = secondIntStore.applyAsInt(Math.max(2, Math.min(8, (int) Math.sqrt(total))));
        staticPoolSize = total - streaming;
        streamingPoolSize = streaming;
    }
}
