// Stand-in for Minecraft's SimpleOption (class_7172): one option value, held.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }

    /**
     * No validation or change callback here, unlike Minecraft.
     */
    public void method_41748(T value) {
        this.value = value;
    }
}
