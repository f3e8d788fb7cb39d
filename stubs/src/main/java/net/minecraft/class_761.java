// Stand-in for Minecraft's WorldRenderer (class_761): box drawing does nothing; every place has full sky light.
package net.minecraft;

public class class_761 {
    public static void method_22982(class_4587 matrices, class_4588 vertices, class_238 box, float red, float green, float blue, float alpha) {
    }

    public static int method_23794(class_1937 world, class_2338 pos) {
        return 15 << 20;
    }
}
