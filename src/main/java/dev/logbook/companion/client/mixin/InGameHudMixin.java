package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.HistoricalOverlay;

import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
abstract class InGameHudMixin {
    /**
     * This runs after the vanilla HUD; hud draws at most once per frame, so a loader layer does not draw twice.
     */
    @Inject(method = "method_1753(Lnet/minecraft/class_332;F)V", at = @At("TAIL"))
    private void logbook$hud(class_332 context, float delta, CallbackInfo ci) {
        HistoricalOverlay.hud(context);
    }
}
