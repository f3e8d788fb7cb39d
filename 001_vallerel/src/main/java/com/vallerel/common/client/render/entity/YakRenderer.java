/*
 * Renders Yak entities through BDAAnimalRenderer with a BDAAnimalModel named "yak" and the
 * argument 4, and sets field_4673 to 0.75.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.animal.Yak;

import net.minecraft.class_5617;

public final class YakRenderer
    extends BDAAnimalRenderer<Yak> {

    public YakRenderer(
        class_5617.class_5618 pContext
    ) {
        super(
            pContext,
            new BDAAnimalModel<>(
                "yak", 4
            )
        );
        this.field_4673 = 0.75F;
    }

}
