/*
 * Draws the historical overlay into every frame by hooking the end of the world renderer's main
 * draw method. The hook forwards the frame's matrix stack, the camera and the renderer's own
 * frustum field, and nothing else.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.HistoricalOverlay;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
abstract class WorldRendererMixin {
    /**
     * Shadowed so the hook can read the renderer's frustum, which the overlay needs to cull
     * against the same view as the world.
     */
    @Shadow private class_4604 field_4056;

    /**
     * This runs after the world is drawn, with the frame's matrices, camera and frustum.
     */
    @Inject(method = "method_22710(Lnet/minecraft/class_4587;FJZLnet/minecraft/class_4184;Lnet/minecraft/class_757;Lnet/minecraft/class_765;Lorg/joml/Matrix4f;)V", at = @At("TAIL"))
    private void logbook$world(class_4587 matrices, float delta, long limit, boolean outline, class_4184 camera,
            class_757 renderer, class_765 lightmap, Matrix4f projection, CallbackInfo ci) {
        // Delta, limit, outline flag, lightmap and projection are received but not forwarded; the
        // overlay gets only matrices, camera and frustum.
        HistoricalOverlay.render(matrices, camera, field_4056);
    }
}
