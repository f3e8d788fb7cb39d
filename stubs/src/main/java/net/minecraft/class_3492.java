// Stand-in for Minecraft's StructurePlacementData (class_3492): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_3492 {
    private class_2415 field_15564 = class_2415.field_11302;
    private class_2470 field_15569 = class_2470.field_11467;
    /**
     * Nothing here can change this pivot, so it stays at the origin, unlike the game's placement
     * data, which has a setter for it.
     */
    private class_2338 field_15566 = class_2338.field_10980;
    @Nullable
    private class_3341 field_15565;
    private boolean field_15571;
    private boolean field_16587;
    private final List<class_3491> field_16446 = new ArrayList<>();
    private class_9822 field_52242 = class_9822.field_52238;

    public class_3492 method_15125(class_2415 mirror) {
        this.field_15564 = mirror;
        return this;
    }

    public class_3492 method_15123(class_2470 rotation) {
        this.field_15569 = rotation;
        return this;
    }

    public class_3492 method_15126(class_3341 boundingBox) {
        this.field_15565 = boundingBox;
        return this;
    }

    /**
     * The flag is stored but nothing in these stubs reads it, while in the game it decides whether
     * the template spawns its entities.
     */
    public class_3492 method_15133(boolean ignoreEntities) {
        this.field_15571 = ignoreEntities;
        return this;
    }

    public class_3492 method_15131(boolean updateNeighbors) {
        this.field_16587 = updateNeighbors;
        return this;
    }

    public class_3492 method_16184(class_3491 processor) {
        field_16446.add(processor);
        return this;
    }

    public class_3492 method_61020(class_9822 liquidSettings) {
        this.field_52242 = liquidSettings;
        return this;
    }

    public class_2415 method_15114() {
        return field_15564;
    }

    public class_2470 method_15113() {
        return field_15569;
    }

    public class_2338 method_15134() {
        return field_15566;
    }

    @Nullable
    public class_3341 method_15124() {
        return field_15565;
    }

    public List<class_3491> method_16182() {
        return field_16446;
    }
}
