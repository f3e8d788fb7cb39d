// Stand-in for Fabric API's EnchantmentEvents: the first listener that answers other than DEFAULT decides.
package net.fabricmc.fabric.api.item.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_6880;

public final class EnchantmentEvents {
    public static final Event<AllowEnchanting> ALLOW_ENCHANTING = Event.create(ls -> (enchantment, target, context) -> {
        for (AllowEnchanting l : ls) {
            TriState result = l.allowEnchanting(enchantment, target, context);
            if (result != TriState.DEFAULT) {
                return result;
            }
        }
        return TriState.DEFAULT;
    });

    private EnchantmentEvents() {
    }

    @FunctionalInterface
    public interface AllowEnchanting {
        TriState allowEnchanting(class_6880<class_1887> enchantment, class_1799 target, EnchantingContext context);
    }

    /** PRIMARY: an enchanting table; ACCEPTABLE: any other way (anvil, command). */
    public enum EnchantingContext {
        PRIMARY,
        ACCEPTABLE
    }
}
