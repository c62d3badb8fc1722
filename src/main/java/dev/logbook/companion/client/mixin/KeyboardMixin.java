/*
 * Runs at the start of class_309's method_1466 key handler and, while
 * CompanionClient.isCompanionScreen() is true, turns a press of the workspace or AR key into
 * closing the current screen.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
abstract class KeyboardMixin {
    @Inject(method = "method_1466(JIIII)V", at = @At("HEAD"), cancellable = true)
    private void logbook$closeWorkspace(long window, int key, int scan, int action, int modifiers, CallbackInfo ci) {
        // Only GLFW_PRESS counts, so repeats and releases of those keys still reach the normal
        // handler.
        if (action == GLFW.GLFW_PRESS && CompanionClient.isCompanionScreen()
                && (CompanionClient.WORKSPACE_KEY.method_1417(key, scan)
                || CompanionClient.AR_KEY.method_1417(key, scan))) {
            // Passes null to method_1507 on the method_1551 client, then cancels so the rest of
            // method_1466 does not also handle this press.
            class_310.method_1551().method_1507(null);
            ci.cancel();
        }
    }
}
