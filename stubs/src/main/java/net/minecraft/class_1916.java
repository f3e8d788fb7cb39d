// Stand-in for Minecraft's TradeOfferList (class_1916): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collection;

public class class_1916 extends ArrayList<class_1914> {
    public static final Codec<class_1916> field_48850 = class_1914.field_48849.listOf().xmap(class_1916::new, ArrayList::new);

    public class_1916() {
    }

    private class_1916(Collection<class_1914> offers) {
        super(offers);
    }
}
