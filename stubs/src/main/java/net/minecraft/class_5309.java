// Stand-in for Minecraft's GenerationShapeConfig (class_5309): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_5309(int comp_173, int comp_174, int comp_178, int comp_179) {
    public int method_39546() {
        return class_5742.method_33101(comp_178);
    }

    public int method_39545() {
        return class_5742.method_33101(comp_179);
    }

    public class_5309 method_42368(class_5539 world) {
        int bottom = Math.max(comp_173, world.method_31607());
        int top = Math.min(comp_173 + comp_174, world.method_31600());
        return new class_5309(bottom, Math.max(0, top - bottom), comp_178, comp_179);
    }
}
