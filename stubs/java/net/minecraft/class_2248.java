// Stand-in for Minecraft 1.20.1 Block (intermediary class_2248): id, render type, block-entity flag, model boxes and states.
package net.minecraft;

import java.util.function.Function;

public class class_2248 extends class_4970 {
    final String id;
    final class_2464 renderType;
    final boolean blockEntity;
    /** The model's boxes (x1,y1,z1,x2,y2,z2 within the cell) for a state; null when the block has no model here. */
    final Function<class_2680, double[][]> shape;
    private final class_2689<class_2248, class_2680> stateManager;

    class_2248(String id, class_2464 renderType, boolean blockEntity, Function<class_2680, double[][]> shape, class_2769<?>... properties) {
        this.id = id; this.renderType = renderType; this.blockEntity = blockEntity; this.shape = shape;
        stateManager = new class_2689<>(this, class_2680::new, properties);
    }

    public final class_2680 method_9564() { return stateManager.defaultState; }
    public class_2689<class_2248, class_2680> method_9595() { return stateManager; }
    public String toString() { return id; }
}
