// Stand-in for Minecraft's Advancement (class_161): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Map;
import java.util.Optional;

public record class_161(Optional<class_2960> parent, Optional<class_185> comp_1913, Map<String, ?> comp_1915) {
}
