/*
 * Mixin accessor interface that exposes class_304's static field_1656, a String-to-Integer map,
 * through a static getter.
 */
package dev.logbook.companion.client.mixin;

import java.util.Map;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface KeyBindingAccessor {
    @Accessor("field_1656") static Map<String, Integer> logbook$categories() {
        // Reached only if Mixin did not transform the interface.
        throw new AssertionError("Accessor was not transformed");
    }
}
