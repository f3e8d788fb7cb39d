// Stand-in for Fabric API's IdentifiableResourceReloadListener: a reload listener with an id.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;
import net.minecraft.class_3302;

public interface IdentifiableResourceReloadListener extends class_3302 {
    /**
     * Unlike Fabric API, there is no getFabricDependencies to order listeners.
     */
    class_2960 getFabricId();
}
