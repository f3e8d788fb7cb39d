/*
 * Chicken renderer built on the shared animal base, with model name "chicken", argument 3 and
 * field_4673 set to 0.25F.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.animal.BDAChicken;

import net.minecraft.class_5617;

public final class BDAChickenRenderer extends BDAAnimalRenderer<BDAChicken> {
    public BDAChickenRenderer(class_5617.class_5618 context) {
        super(context, new BDAAnimalModel<>("chicken", 3));
        this.field_4673 = 0.25F;
    }
}
