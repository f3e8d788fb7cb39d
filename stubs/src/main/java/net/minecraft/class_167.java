// Stand-in for Minecraft's AdvancementProgress (class_167): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_167 {
    private final Set<String> criteria;
    private final Set<String> obtained = new LinkedHashSet<>();

    public class_167(Set<String> criteria) {
        this.criteria = Set.copyOf(criteria);
    }

    public boolean method_743(String criterion) {
        return criteria.contains(criterion) && obtained.add(criterion);
    }

    public boolean method_53663(String criterion) {
        return obtained.contains(criterion);
    }
}
