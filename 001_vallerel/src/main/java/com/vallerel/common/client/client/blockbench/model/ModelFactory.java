/*
 * Contract ModelRepository uses to select resources by suffix and turn each one into a keyed model
 * part.
 */
package com.vallerel.common.client.client.blockbench.model;

import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_630;

public interface ModelFactory {
    String getSuffix();

    /**
     * Returning null makes ModelRepository skip the resource.
     */
    Map.Entry<class_2960, class_630> create(class_2960 resourceLocation, class_3298 resource);
}
