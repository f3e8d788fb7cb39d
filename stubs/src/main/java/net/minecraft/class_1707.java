// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        method_17359(inventory, rows * 9);
        this.inventory = inventory;
        this.rows = rows;
        inventory.method_5435(playerInventory.field_7546);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) method_7621(new class_1735(inventory, column + row * 9, 8 + column * 18, 18 + row * 18));
        }
        addPlayerInventory(playerInventory, 8, 31 + rows * 18);
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return inventory.method_5443(player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        int containerEnd = rows * 9;
        return index < containerEnd ? quickMoveInto(index, containerEnd, field_7761.size(), true) : quickMoveInto(index, 0, containerEnd, false);
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        inventory.method_5432(player);
    }
}
