// Stand-in for Minecraft's EntityRendererFactory (class_5617): builds a renderer from the shared render context.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5618 context);

    class class_5618 {
        final class_898 dispatcher;
        private final class_759 heldItemRenderer;

        public class_5618(class_898 dispatcher, class_759 heldItemRenderer) {
            this.dispatcher = dispatcher;
            this.heldItemRenderer = heldItemRenderer;
        }

        public class_759 method_43338() {
            return heldItemRenderer;
        }
    }
}
