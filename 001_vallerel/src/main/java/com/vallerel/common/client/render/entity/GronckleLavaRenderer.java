/*
 * Renders the lava projectile with one fixed texture and constant full block light, leaving all
 * drawing to the base renderer.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.projectile.GronckleLavaProjectile;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

public final class GronckleLavaRenderer extends class_897<GronckleLavaProjectile> {
    private static final class_2960 TEXTURE = class_2960.method_60655(
            "bda", "textures/particle/dragon_fire/flame_atlas.png");

    public GronckleLavaRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0F;
    }

    @Override
    protected int method_24087(GronckleLavaProjectile entity, class_2338 position) {
        // Ignores the position, so every projectile reports 15 whatever the light around it.
        return 15; // full block light
    }

    @Override
    public void method_3936(GronckleLavaProjectile entity, float yaw, float tickDelta,
            class_4587 poses, class_4597 buffers, int light) {
        // Adds nothing to the inherited render call.
        super.method_3936(entity, yaw, tickDelta, poses, buffers, light);
    }

    @Override
    public class_2960 method_3931(GronckleLavaProjectile entity) {
        // One shared texture, from the "bda" namespace, is used for every projectile.
        return TEXTURE;
    }
}
