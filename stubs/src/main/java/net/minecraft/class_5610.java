// Stand-in for Minecraft's ModelPartData (class_5610): a tree of named part definitions.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_5610 {
    private final List<class_5606.Cuboid> cuboids;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(List<class_5606.Cuboid> cuboids, class_5603 transform) {
        this.cuboids = cuboids;
        this.transform = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(new ArrayList<>(builder.cuboids), transform);
        // Reusing a name here drops the old child's own children, whereas Minecraft carries them
        // over to the new child.
        children.put(name, child);
        return child;
    }

    class_630 createPart() {
        List<class_630.class_628> built = new ArrayList<>();
        for (class_5606.Cuboid cuboid : cuboids) built.add(cuboid.build());
        Map<String, class_630> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.createPart()));
        class_630 part = new class_630(built, parts);
        part.method_32085(transform);
        part.setDefaultTransform(transform);
        return part;
    }
}
