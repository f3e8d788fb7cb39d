// Stand-in for Minecraft's LogoDrawer (class_8020): drawing the title logo does nothing.
package net.minecraft;

public class class_8020 {
    public void method_48209(class_332 context, int screenWidth, float alpha) {
    }
}
