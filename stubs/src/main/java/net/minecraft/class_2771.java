// Stand-in for Minecraft's SlabType (class_2771): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_2771 implements class_3542 {
    /**
     * Minecraft also has top and double; only bottom exists here.
     */
    field_12679("bottom");

    private final String name;

    class_2771(String name) {
        this.name = name;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
