/*
 * Decides whether an advancement is a displayed, non-hidden root whose id is one of the five
 * listed minecraft tab roots.
 */
package com.vallerel.common.server.advancement;

import java.util.Set;

import net.minecraft.class_2960;

public final class VanillaAdvancementTabs {
   /**
    * Paths are checked only under the minecraft namespace.
    */
   private static final Set<String> ROOTS = Set.of("story/root", "adventure/root", "husbandry/root", "nether/root", "end/root");

   private VanillaAdvancementTabs() {
   }

   public static boolean visibleRoot(class_2960 pId, boolean pRoot, boolean pHasDisplay, boolean pHidden) {
      return pRoot && pHasDisplay && !pHidden && pId.method_12836().equals("minecraft") && ROOTS.contains(pId.method_12832());
   }
}
