// Stand-in for Minecraft's Frustum (class_4604): everything is in view unless a box is given.
package net.minecraft;

public class class_4604 {
    /**
     * Every box counts as visible here; Minecraft tests it against the view frustum.
     */
    public boolean method_23093(class_238 box) {
        return true;
    }
}
