// Stand-in for Minecraft's ServerLinks (class_9782): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;

public record class_9782(List<String> links) {
    public boolean method_60657() {
        return links.isEmpty();
    }
}
