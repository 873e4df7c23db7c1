/*
 * Sound in category class_3419.field_15253 whose target volume is driven from outside.
 * setTargetVolume stores a clamped value, each method_16896 call copies it into field_5442, and
 * markDone makes method_4793 report true from then on.
 */
package dev.melvoza.dcme.player;

import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public class FadingSoundInstance extends class_1102 implements class_1117 {

    private float targetVolume = 0.001f;
    private boolean done = false;

    public FadingSoundInstance(class_3414 sound) {
        super(sound, class_3419.field_15253, class_5819.method_43047());
        this.field_5446 = false;
        this.field_5451 = 0;
        this.field_5442 = 0.001f;
        this.targetVolume = 0.001f;
        this.field_18936 = true;
        this.field_5440 = class_1113.class_1114.field_5478;
    }

    @Override
    public void method_16896() {
        this.field_5442 = targetVolume;
    }

    @Override
    public boolean method_4793() {
        return done;
    }

    public void setTargetVolume(float vol) {
        // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0; the value takes effect on the next
        // method_16896 call.
        this.targetVolume = Math.max(0f, Math.min(1f, vol));
    }

    public void markDone() {
        // Nothing clears this flag again.
        this.done = true;
    }

    public float getTargetVolume() {
        return targetVolume;
    }
}
