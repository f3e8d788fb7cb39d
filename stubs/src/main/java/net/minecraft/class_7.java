// Stand-in for Minecraft's PathNodeType (class_7): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_7 {
    field_22(0.0F), field_7(0.0F), field_12(0.0F), field_10(-1.0F), field_23(-1.0F), field_14(8.0F), field_18(8.0F),
    field_15(-1.0F), field_3(-1.0F), field_4(0.0F), field_6(-1.0F), field_9(8.0F);

    private final float defaultPenalty;

    class_7(float defaultPenalty) { this.defaultPenalty = defaultPenalty; }

    public float method_11() { return defaultPenalty; }
}
