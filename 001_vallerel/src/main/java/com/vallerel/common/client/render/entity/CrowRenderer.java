/*
 * Crow renderer on the shared animal base, with model name "crow", argument 3 and field_4673 set
 * to 0.21F.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.animal.Crow;

import net.minecraft.class_5617;

public final class CrowRenderer extends BDAAnimalRenderer<Crow> {
    public CrowRenderer(class_5617.class_5618 context) {
        super(context, new BDAAnimalModel<>("crow", 3));
        this.field_4673 = 0.21F;
    }
}
