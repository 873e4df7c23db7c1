// Stand-in for the game's class_315 (options): the music volume slider.
package net.minecraft;

public class class_315 {
    public float musicVolume = 1.0f;

    public float method_1630(class_3419 category) {
        return category == class_3419.field_15253 ? musicVolume : 1.0f;
    }
}
