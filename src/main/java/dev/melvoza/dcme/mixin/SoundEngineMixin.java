/*
 * Enlarges a size computed in class_4225's init by a fixed five. The second int local stored there
 * (ordinal 1) is rewritten as it is assigned, and the change is logged at info level.
 */
package dev.melvoza.dcme.mixin;

import net.minecraft.class_4225;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_4225.class)
public class SoundEngineMixin {

    @Unique
    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

    @Unique
    private static final int DCME_EXTRA_STREAMING_SOURCES = 5;

    @ModifyVariable(method = "init", at = @At("STORE"), ordinal = 1)
    private int dcme$increaseStreamingPool(int originalSize) {
        // A stored value of 8 becomes 13; the log shows both numbers and the added amount.
        int newSize = originalSize + DCME_EXTRA_STREAMING_SOURCES;
        LOGGER.info("[dcme] Streaming sound pool: {} -> {} (+{} for crossfade/combat)",
                originalSize, newSize, DCME_EXTRA_STREAMING_SOURCES);
        return newSize;
    }
}
