// Stand-in for Minecraft's SelectiveNbtCollector (class_6841): keeps only the queried parts of a scanned compound.
package net.minecraft;

import java.util.List;

public class class_6841 implements class_6836 {
    private final List<class_6843> queries;
    private class_2520 root;

    public class_6841(class_6843... queries) {
        this.queries = List.of(queries);
    }

    /**
     * Copies matches out of an already parsed compound, whereas Minecraft's collector gathers them
     * while a scanner streams the tag.
     */
    public void collect(class_2487 scanned) {
        class_2487 out = new class_2487();
        for (class_6843 q : queries) {
            class_2487 from = scanned, to = out;
            boolean found = true;
            for (String part : q.path()) {
                if (!from.method_10573(part, 10)) {
                    found = false;
                    break;
                }
                from = from.method_10562(part);
                if (!to.method_10573(part, 10)) to.method_10566(part, new class_2487());
                to = to.method_10562(part);
            }
            if (found && from.method_10573(q.key(), q.type().id())) to.method_10566(q.key(), from.method_10580(q.key()).method_10707());
        }
        root = out;
    }

    public class_2520 method_39887() { return root; }
}
