/*
 * Grows class_315's field_1839 array by three entries holding CompanionClient's WORKSPACE_KEY,
 * INSPECT_KEY and AR_KEY at the start of method_1636. @Mutable lets the mixin assign a new, longer
 * array to the otherwise final field.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import java.util.Arrays;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_315.class)
abstract class GameOptionsMixin {
    @Shadow @Final @Mutable public class_304[] field_1839;

    // Appends the companion key bindings once, before the saved options are read.
    @Inject(method = "method_1636()V", at = @At("HEAD"))
    private void logbook$registerBeforeOptionsLoad(CallbackInfo ci) {
        // The three keys are always appended together, so finding WORKSPACE_KEY means a repeat
        // call returns without adding duplicates.
        for (class_304 key : field_1839) if (key == CompanionClient.WORKSPACE_KEY) return;
        // For a 40-entry array the copy has 43 slots, with indices 40 to 42 null until filled
        // below.
        field_1839 = Arrays.copyOf(field_1839, field_1839.length + 3);
        field_1839[field_1839.length - 3] = CompanionClient.WORKSPACE_KEY;
        field_1839[field_1839.length - 2] = CompanionClient.INSPECT_KEY;
        field_1839[field_1839.length - 1] = CompanionClient.AR_KEY;
    }
}
