// Stand-in for Minecraft's PlayerScreenHandler (class_1723): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1723 extends class_1703 {
    private final class_1657 owner;

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(null, 0);
        this.owner = owner;
    }

    @Override
    public boolean method_7597(class_1657 player) { return player == owner; }

    /**
     * Shift-click never moves anything here.
     */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
}
