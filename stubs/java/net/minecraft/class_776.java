// Stand-in for Minecraft 1.20.1 BlockRenderManager (intermediary class_776): block models built from the stand-in blocks' boxes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_776 {
    /** The corners of each face (bit 2: max x, bit 1: max y, bit 0: max z), counter-clockwise seen from outside, by Direction order. */
    private static final int[][] FACES = {{1, 0, 4, 5}, {2, 3, 7, 6}, {6, 4, 0, 2}, {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}};
    private static final int[] AXIS = {1, 1, 2, 2, 0, 0};

    public class_1087 method_3349(class_2680 state) {
        class_2248 block = state.method_26204();
        return block.shape == null ? class_1092.MISSING : model("minecraft:block/" + block.id.substring(block.id.indexOf(':') + 1), block.shape.apply(state));
    }

    /** A face on the cell border goes to its side's list, any other face to the unculled list. */
    static class_1087 model(String sprite, double[][] boxes) {
        List<List<class_777>> sides = new ArrayList<>();
        for (int i = 0; i < 7; i++) sides.add(new ArrayList<>());
        for (double[] box : boxes) for (int side = 0; side < 6; side++) {
            int[] data = new int[32];
            for (int v = 0; v < 4; v++) {
                int corner = FACES[side][v];
                data[v * 8] = Float.floatToRawIntBits((float) box[(corner >> 2 & 1) * 3]);
                data[v * 8 + 1] = Float.floatToRawIntBits((float) box[(corner >> 1 & 1) * 3 + 1]);
                data[v * 8 + 2] = Float.floatToRawIntBits((float) box[(corner & 1) * 3 + 2]);
                data[v * 8 + 3] = -1;
                data[v * 8 + 4] = Float.floatToRawIntBits(class_1059.u(sprite, v < 2 ? 0 : 1));
                data[v * 8 + 5] = Float.floatToRawIntBits(v == 1 || v == 2 ? 1 : 0);
            }
            boolean max = side % 2 == 1;
            sides.get(box[AXIS[side] + (max ? 3 : 0)] == (max ? 1 : 0) ? side : 6).add(new class_777(data));
        }
        return (state, face, random) -> sides.get(face == null ? 6 : face.ordinal());
    }
}
