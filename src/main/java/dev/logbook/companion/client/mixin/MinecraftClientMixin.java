/*
 * Forwards class_310 lifecycle points to CompanionClient: tick() after each method_1574 finishes,
 * frame() before each method_1523 call, and disconnected() before either of two methods runs.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
abstract class MinecraftClientMixin {
    @Inject(method = "method_1574()V", at = @At("TAIL"))
    private void logbook$tick(CallbackInfo ci) {
        CompanionClient.tick();
    }

    @Inject(method = "method_1523(Z)V", at = @At("HEAD"))
    private void logbook$frame(CallbackInfo ci) {
        CompanionClient.frame();
    }

    /**
     * One handler serves both targets; it takes only CallbackInfo, leaving out the class_437
     * argument of method_18096.
     */
    @Inject(
            method = {
                    "method_18099()V",
                    "method_18096(Lnet/minecraft/class_437;)V"
            },
            at = @At("HEAD")
    )
    private void logbook$disconnect(CallbackInfo ci) {
        CompanionClient.disconnected();
    }
}
