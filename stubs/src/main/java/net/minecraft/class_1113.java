// Stand-in for the game's class_1113 (sound instance) and its class_1114 (attenuation type).
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    class_3419 method_4774();

    float method_4781();

    enum class_1114 {
        field_5478, field_5476
    }
}
