/*
 * Cancels every tick of class_1142 from its head while the dcme config is enabled. On the first
 * enabled tick that finds field_5574 set, that sound is passed to method_4870 and the field is
 * cleared. A disabled tick resets the flag, so re-enabling repeats that one-time hand-off.
 */
package dev.melvoza.dcme.mixin;

import dev.melvoza.dcme.DcmeConfig;

import net.minecraft.class_1113;
import net.minecraft.class_1142;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1142.class)
public class MusicTrackerMixin {

    @Shadow
    private class_1113 field_5574;

    @Unique
    private boolean vanillaStoppedOnce = false;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void dcme$cancelVanillaMusic(CallbackInfo ci) {
        if (DcmeConfig.get().enabled) {
            // The flag limits the hand-off to a single tick; later enabled ticks only cancel.
            if (!vanillaStoppedOnce && field_5574 != null) {
                class_310.method_1551().method_1483().method_4870(field_5574);
                field_5574 = null;
                vanillaStoppedOnce = true;
            }
            ci.cancel();
        } else {
            vanillaStoppedOnce = false;
        }
    }
}
