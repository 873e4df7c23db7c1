// Stand-in for the game's class_1102 (abstract sound instance).
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    private final class_2960 id;
    private final class_3419 category;
    protected float field_5442 = 1.0f;
    protected boolean field_5446;
    protected int field_5451;
    protected boolean field_18936;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;

    /**
     * Ignores random, which the game's class keeps to pick a sound from its set.
     */
    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.id = sound.method_14833();
        this.category = category;
    }

    @Override
    public class_2960 method_4775() { return id; }

    @Override
    public class_3419 method_4774() { return category; }

    @Override
    public float method_4781() { return field_5442; }
}
