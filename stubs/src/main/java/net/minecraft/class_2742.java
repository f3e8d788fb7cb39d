// Stand-in for Minecraft's BedPart (class_2742): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_2742 implements class_3542 {
    field_12557("foot"),
    field_12560("head");

    private final String name;

    class_2742(String name) {
        this.name = name;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
