/*
 * Exposes the bossBars field of class_337, a map keyed by UUID, to callers through the generated
 * dcme$getBossBars accessor.
 */
package dev.melvoza.dcme.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_337.class)
public interface BossBarHudAccessor {
    @Accessor("bossBars")
    Map<UUID, class_345> dcme$getBossBars();
}
