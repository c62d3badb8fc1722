package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
abstract class ClientPlayNetworkHandlerMixin {
    /**
     * Server replies arrive as system messages; a protocol line is consumed and never shown in chat. The packet first
     * reaches this method on the network thread, which hands it to the client thread: only that second call is read.
     */
    @Inject(method = "method_43596(Lnet/minecraft/class_7439;)V", at = @At("HEAD"), cancellable = true)
    private void logbook$systemMessage(class_7439 packet, CallbackInfo ci) {
        if (class_310.method_1551().method_18854() && CompanionClient.receive((class_634) (Object) this, packet.comp_763().getString())) ci.cancel();
    }
}
