/*
 * Pins a spine sprite to a model bone so that it follows the bone's animation. bind stores the
 * sprite matrix and contact point premultiplied by the inverse of the bind-time bone-to-entity
 * matrix, i.e. in bone-local space. spriteAt and contactAt multiply by the current bone-to-entity
 * matrix, so an unchanged bone gives back the bind-time sprite and contact. closest and
 * barycentric are the triangle helpers used to find a contact on a model quad.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.projectile.NadderSpineAttachment;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Spine binding stored in bone-local coordinates. */
record DragonSpineBinding(String bone, Matrix4f localSprite, Vector3f localContact) {
    static DragonSpineBinding bind(String bone, Matrix4f boneToEntity, class_243 contactEntity, class_243 entityDirection) {
        class_243 direction = entityDirection.method_1029();
        class_243 centre = NadderSpineAttachment.centerAt(contactEntity, direction);
        Matrix4f entityToBone = new Matrix4f(boneToEntity).invert();
        // The sprite sits at the centre NadderSpineAttachment.centerAt derives from the contact,
        // rotated so its fixed (-1, -1, 0) axis lines up with the spine direction.
        Matrix4f sprite = new Matrix4f()
                .translation(centre.method_46409())
                .rotate(new Quaternionf().rotationTo(new Vector3f(-1.0F, -1.0F, 0.0F).normalize(), direction.method_46409()));
        return new DragonSpineBinding(bone, new Matrix4f(entityToBone).mul(sprite), entityToBone.transformPosition(contactEntity.method_46409()));
    }

    Matrix4f spriteAt(Matrix4f boneToEntity) {
        return new Matrix4f(boneToEntity).mul(localSprite);
    }

    class_243 contactAt(Matrix4f boneToEntity) {
        return new class_243(boneToEntity.transformPosition(new Vector3f(localContact)));
    }

    /**
     * Returns weights for a, b and c that always sum to 1; the denominator is not guarded, and
     * callers only pass triangles that closest has already accepted.
     */
    static double[] barycentric(class_243 point, class_243 a, class_243 b, class_243 c) {
        class_243 ab = b.method_1020(a);
        class_243 ac = c.method_1020(a);
        class_243 pa = point.method_1020(a);
        double dab = ab.method_1026(ab);
        double dac = ab.method_1026(ac);
        double dbc = ac.method_1026(ac);
        double pab = pa.method_1026(ab);
        double pac = pa.method_1026(ac);
        double denominator = dab * dbc - dac * dac;
        double v = (dbc * pab - dac * pac) / denominator;
        double w = (dab * pac - dac * pab) / denominator;
        return new double[] {1.0 - v - w, v, w};
    }

    /**
     * Finds the point of triangle abc nearest to point by testing regions in order: vertex a,
     * vertex b, edge ab, vertex c, edge ac, edge bc, then the interior; a point equal to a gives
     * d1 = d2 = 0 and returns a.
     */
    static class_243 closest(class_243 point, class_243 a, class_243 b, class_243 c) {
        class_243 ab = b.method_1020(a);
        class_243 ac = c.method_1020(a);
        // Triangles that fail this test return null, which callers treat as no contact.
        if (ab.method_1036(ac).method_1027() < 1.0e-14) {
            return null;
        }
        class_243 ap = point.method_1020(a);
        double d1 = ab.method_1026(ap);
        double d2 = ac.method_1026(ap);
        if (d1 <= 0.0 && d2 <= 0.0) {
            return a;
        }
        class_243 bp = point.method_1020(b);
        double d3 = ab.method_1026(bp);
        double d4 = ac.method_1026(bp);
        if (d3 >= 0.0 && d4 <= d3) {
            return b;
        }
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) {
            return a.method_1019(ab.method_1021(d1 / (d1 - d3)));
        }
        class_243 cp = point.method_1020(c);
        double d5 = ab.method_1026(cp);
        double d6 = ac.method_1026(cp);
        if (d6 >= 0.0 && d5 <= d6) {
            return c;
        }
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) {
            return a.method_1019(ac.method_1021(d2 / (d2 - d6)));
        }
        double va = d3 * d6 - d5 * d4;
        if (va <= 0.0 && d4 - d3 >= 0.0 && d5 - d6 >= 0.0) {
            return b.method_1019(c.method_1020(b).method_1021((d4 - d3) / (d4 - d3 + (d5 - d6))));
        }
        double denominator = 1.0 / (va + vb + vc);
        return a.method_1019(ab.method_1021(vb * denominator)).method_1019(ac.method_1021(vc * denominator));
    }
}
