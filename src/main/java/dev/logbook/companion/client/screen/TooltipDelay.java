/*
 * Passes the given milliseconds to a widget's method_47402, raising negatives to zero.
 */
package dev.logbook.companion.client.screen;

import net.minecraft.class_339;

final class TooltipDelay {
  static void apply(class_339 widget, int milliseconds) {
    widget.method_47402(Math.max(0, milliseconds));
  }
}
