// Stand-in for Minecraft's MatrixStack (class_4587): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.add(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        stack.addLast(new class_4665(new Matrix4f(peek().position), new Matrix3f(peek().normal)));
    }

    public void method_22909() {
        if (stack.size() <= 1) throw new IllegalStateException("pop on an empty matrix stack");
        stack.removeLast();
    }

    public class_4665 method_23760() {
        return peek();
    }

    private class_4665 peek() {
        return stack.getLast();
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        peek().position.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        class_4665 entry = peek();
        entry.position.scale(x, y, z);
        // Minecraft leaves the normal matrix alone for a uniform positive scale, but this stub
        // scales it by reciprocals whenever no factor is zero.
        if (x != 0 && y != 0 && z != 0) entry.normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void method_22907(Quaternionf rotation) {
        class_4665 entry = peek();
        entry.position.rotate(rotation);
        entry.normal.rotate(rotation);
    }

    public void method_34425(Matrix4f matrix) {
        class_4665 entry = peek();
        entry.position.mul(matrix);
        entry.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        public Matrix4f method_23761() {
            return position;
        }

        public Matrix3f method_23762() {
            return normal;
        }
    }
}
