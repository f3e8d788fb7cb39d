/*
 * Renders Seagull through BDAAnimalRenderer using a BDAAnimalModel named seagull with second
 * argument 2, and sets field_4673 to 0.24.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.animal.Seagull;

import net.minecraft.class_5617;

public final class SeagullRenderer extends BDAAnimalRenderer<Seagull> {
    public SeagullRenderer(class_5617.class_5618 pContext) {
        super(pContext, new BDAAnimalModel<>("seagull", 2));
        this.field_4673 = 0.24F;
    }
}
