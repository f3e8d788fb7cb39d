/*
 * Renders Songbird entities through BDAAnimalRenderer with a BDAAnimalModel named "songbird" and
 * the argument 1, and sets field_4673 to 0.16.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.animal.Songbird;

import net.minecraft.class_5617;

public final class SongbirdRenderer
    extends BDAAnimalRenderer<Songbird> {

    public SongbirdRenderer(
        class_5617.class_5618 pContext
    ) {
        super(
            pContext,
            new BDAAnimalModel<>(
                "songbird", 1
            )
        );
        this.field_4673 = 0.16F;
    }

}
