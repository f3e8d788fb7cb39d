// Stand-in for Minecraft's PotionContentsComponent (class_1844): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public record class_1844(Optional<? extends class_6880<?>> potion, List<class_1293> comp_2380) {
    public boolean method_57401(class_6880<?> entry) {
        return potion.isPresent() && (potion.get() == entry || potion.get().comp_349() == entry.comp_349());
    }
}
