// Stand-in for Minecraft 1.20.1 AbstractBlock (intermediary class_4970) and its AbstractBlockState (class_4971): only what the mod calls.
package net.minecraft;

import java.util.Map;

public abstract class class_4970 {
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

        public class_2248 method_26204() { return field_24739; }
        public boolean method_31709() { return field_24739.blockEntity; }
        public boolean method_26215() { return field_24739.id.equals("minecraft:air"); }
        public class_2464 method_26217() { return field_24739.renderType; }
    }
}
