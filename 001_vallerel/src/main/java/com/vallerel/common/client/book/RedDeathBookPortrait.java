/*
 * Draws a Red Death entity inside a square on a book page. One preview entity is created lazily
 * and reused across frames, and it is rebuilt whenever its world differs from the client's current
 * world.
 */
package com.vallerel.common.client.book;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.boss.RedDeathEntity;

import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class RedDeathBookPortrait {
    private RedDeathEntity preview;

    void render(class_332 graphics, int x, int y, int size) {
        class_310 minecraft = class_310.method_1551();
        // With no client world loaded, nothing is drawn and no preview is created.
        if (minecraft.field_1687 == null) return;
        if (preview == null || preview.method_37908() != minecraft.field_1687) {
            preview = (RedDeathEntity) BDAEntities.RED_DEATH.get().method_5883(minecraft.field_1687);
            if (preview == null) return;
            // Reload the preview in its engaged pose.
            class_2487 data = new class_2487();
            // Saves the fresh entity to a tag, sets the engaged flag and last-combatant time to
            // the current game time, then loads it back so the entity's own load code applies the
            // engaged state.
            preview.method_5652(data);
            data.method_10556("RedDeathEngaged", true);
            data.method_10544("RedDeathLastCombatantGameTime", minecraft.field_1687.method_8510());
            preview.method_5749(data);
            preview.method_5977(true);
            preview.method_5875(true);
            preview.method_24830(true);
            preview.method_5814(0.0d, 0.0d, 0.0d);
            preview.setEncounterYaw(180f);
        }
        // Anchor the render slightly above the fire origin and clip it to the portrait box.
        float anchorY = (float) preview.fireOrigin(1f).field_1351 + 8f;
        // The clip set here is removed in the finally block, so it is released even if drawing
        // throws.
        graphics.method_44379(x, y, x + size, y + size);
        try {
            // Centered in the box at scale size / 50 (a 100 pixel box gives 2.0), offset by
            // anchorY and turned half a turn about Z.
            class_490.method_48472(graphics, x + size / 2.0f, y + size / 2.0f,
                    size / 50.0f, new Vector3f(0.0f, anchorY, 0.0f), new Quaternionf().rotateZ((float) Math.PI),
                    new Quaternionf(), preview);
        } finally {
            graphics.method_44380();
        }
    }
}
