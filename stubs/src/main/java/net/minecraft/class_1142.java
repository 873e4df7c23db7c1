// Stand-in for the game's class_1142 (music tracker): the vanilla music instance and its tick.
package net.minecraft;

import java.util.function.Consumer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class class_1142 {
    public class_1113 field_5574;
    /** Runs at the head of tick; a cancelled CallbackInfo skips the rest. */
    public Consumer<CallbackInfo> tickHead = ci -> { };

    public void tick() {
        CallbackInfo ci = new CallbackInfo("tick", true);
        tickHead.accept(ci);
        if (ci.isCancelled()) return;
        if (field_5574 != null && !class_310.method_1551().method_1483().method_4877(field_5574)) field_5574 = null;
    }
}
