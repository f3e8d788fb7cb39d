/*
 * Holds one lazily created PlatformRegistry entry, ENTRAPMENT, built from EntrapmentEffect's
 * constructor, with the superclass given static fields from class_7923 and class_7924.
 */
package com.vallerel.common;

import com.vallerel.common.effect.EntrapmentEffect;
import com.vallerel.common.platform.PlatformRegistry;

import net.minecraft.class_1291;
import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class BDAEffects extends PlatformRegistry<class_2378<class_1291>, class_5321<class_2378<class_1291>>, class_1291> {

    /**
     * Declared above ENTRAPMENT because that initializer calls INSTANCE.createLazy during class
     * initialization and would otherwise find INSTANCE null.
     */
    public static final BDAEffects INSTANCE = new BDAEffects();

    private BDAEffects() {
        super(class_7923.field_41174, class_7924.field_41208);
    }

    public static final Entry<EntrapmentEffect> ENTRAPMENT = INSTANCE.createLazy("entrapment", EntrapmentEffect::new);
}
