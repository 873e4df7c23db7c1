// Stand-in for the game's class_1959 (biome) and its class_1963 (precipitation).
package net.minecraft;

public class class_1959 {
    public final class_1963 precipitation;

    public class_1959(class_1963 precipitation) { this.precipitation = precipitation; }

    public class_1963 method_48162(class_2338 pos) { return precipitation; }

    public enum class_1963 {
        field_9384, field_9382, field_9383
    }
}
