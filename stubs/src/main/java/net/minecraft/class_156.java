// Stand-in for Minecraft's Util (class_156): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class class_156 {
    private static final class_158 OS = new class_158();

    private class_156() {
    }

    public static class_158 method_668() { return OS; }

    public static final class class_158 {
        public final List<URI> opened = new ArrayList<>();

        /**
         * Records the URI instead of opening it.
         */
        public void method_673(URI uri) { opened.add(uri); }
    }
}
