// Stand-in for the game's class_1144 (sound manager): keeps the instances that play; no audio.
package net.minecraft;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class class_1144 {
    private final class_3300 resources;
    private final List<class_1113> playing = new ArrayList<>();
    public final class_4225 engine = new class_4225();
    /** Runs at the head of method_4873; a cancelled CallbackInfo skips the play. */
    public BiConsumer<class_1113, CallbackInfo> playHead = (sound, ci) -> { };

    public class_1144(class_3300 resources) { this.resources = resources; }

    public void method_4873(class_1113 sound) {
        CallbackInfo ci = new CallbackInfo("method_4873", true);
        playHead.accept(sound, ci);
        if (!ci.isCancelled() && !playing.contains(sound)) playing.add(sound);
    }

    public boolean method_4877(class_1113 sound) { return playing.contains(sound); }

    public void method_4870(class_1113 sound) { playing.remove(sound); }

    /** What plays now, in the order it started. */
    public List<class_1113> playing() { return List.copyOf(playing); }

    public void tick() {
        for (class_1113 sound : List.copyOf(playing)) {
            if (sound instanceof class_1117 tickable) {
                tickable.method_16896();
                if (tickable.method_4793()) playing.remove(sound);
            }
        }
    }

    /** Non-null only when the id's namespace has a sounds.json that declares the id. */
    public class_1146 method_4869(class_2960 id) {
        Optional<class_3298> json = resources.method_14486(new class_2960(id.method_12836(), "sounds.json"));
        if (json.isEmpty()) return null;
        try (Reader in = new InputStreamReader(json.get().method_14482(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().has(id.method_12832()) ? new class_1146(id) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
