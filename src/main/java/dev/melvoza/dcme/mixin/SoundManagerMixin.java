/*
 * Filters calls to class_1144's play at their head while the dcme config is enabled. Sounds in
 * category class_3419.field_15253 whose id lies outside the dcme namespace are cancelled when
 * DcmeConfig.shouldBlockMusic accepts the id's string form, with an optional debug log line.
 */
package dev.melvoza.dcme.mixin;

import dev.melvoza.dcme.DcmeConfig;

import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1144.class)
public class SoundManagerMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("dcme");

    @Inject(method = "play(Lnet/minecraft/client/sound/SoundInstance;)V", at = @At("HEAD"), cancellable = true)
    private void dcme$interceptMusicPlay(class_1113 soundInstance, CallbackInfo ci) {
        if (!DcmeConfig.get().enabled) return;

        // Sounds in any other category always pass; FadingSoundInstance uses this same category.
        if (soundInstance.method_4774() != class_3419.field_15253) return;

        class_2960 soundId = soundInstance.method_4775();
        String fullId = soundId.toString();

        // Ids in the dcme namespace are exempt, so this filter never blocks them.
        if ("dcme".equals(soundId.method_12836())) return;

        if (DcmeConfig.get().shouldBlockMusic(fullId)) {
            if (DcmeConfig.get().debugLogging) {
                LOGGER.info("[dcme] Blocked third-party music: {}", fullId);
            }
            ci.cancel();
        }
    }
}
