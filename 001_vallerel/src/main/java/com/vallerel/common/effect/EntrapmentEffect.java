/*
 * A status effect that adds two attribute modifiers, on field_23719 with id entrapment_movement
 * and on field_23728 with id entrapment_jump, each with amount -1.0 and operation field_6331.
 */
package com.vallerel.common.effect;

import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1291;
import net.minecraft.class_1322;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

public final class EntrapmentEffect extends class_1291 {
    public EntrapmentEffect() {
        super(class_4081.field_18272, 0x6A5238);
        this.method_5566(class_5134.field_23719,
                BDAResource.resource("entrapment_movement"),
                -1.0,
                class_1322.class_1323.field_6331);
        this.method_5566(class_5134.field_23728,
                BDAResource.resource("entrapment_jump"),
                -1.0,
                class_1322.class_1323.field_6331);
    }
}
