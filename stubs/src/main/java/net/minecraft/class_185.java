// Stand-in for Minecraft's AdvancementDisplay (class_185): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_185 {
    private final class_2561 title;
    private final class_2561 description;
    private final boolean hidden;

    public class_185(class_2561 title, class_2561 description, boolean hidden) {
        this.title = title;
        this.description = description;
        this.hidden = hidden;
    }

    public boolean method_824() {
        return hidden;
    }
}
