// Stand-in for Minecraft's TradeOfferList (class_1916): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collection;
import org.jetbrains.annotations.Nullable;

public class class_1916 extends ArrayList<class_1914> {
    public static final Codec<class_1916> field_48850 = class_1914.field_48849.listOf().xmap(class_1916::new, ArrayList::new);

    public class_1916() {
    }

    private class_1916(Collection<class_1914> offers) {
        super(offers);
    }

    /** The offer that the payment pays: only the selected one when an offer is selected, else the first that matches; null if none. */
    @Nullable
    public class_1914 method_8267(class_1799 first, class_1799 second, int index) {
        // Index 0 counts as a selection here, while the game scans all offers when index 0 is
        // given.
        if (index >= 0 && index < size()) return get(index).method_16952(first, second) ? get(index) : null;
        return stream().filter(offer -> offer.method_16952(first, second)).findFirst().orElse(null);
    }
}
