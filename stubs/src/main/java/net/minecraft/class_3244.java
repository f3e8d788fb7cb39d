// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): the members this mod calls, with plain behaviour.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public final class_2535 field_45013;
    public class_3222 field_14140;
    private double field_14143;
    private double field_14124;
    private double field_14142;
    private double field_14122;
    private double field_14141;
    private double field_14120;
    private boolean field_14129;
    private int field_14137;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player, class_8792 clientData) {
        this.field_45013 = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public class_3222 method_32311() {
        return field_14140;
    }

    /**
     * Drops the packet; Minecraft sends it over the connection.
     */
    public void method_14364(class_2596<?> packet) {
    }

    /** The client selected a trade: the open merchant menu selects that offer and fills its payment from the inventory. */
    public void onSelectMerchantTrade(class_2863 packet) {
        if (field_14140.field_7512 instanceof class_1728 menu && menu.method_7597(field_14140)) {
            menu.method_7650(packet.getTradeId());
            menu.method_20215(packet.getTradeId());
        }
    }

    void tick() {
        class_1297 vehicle = field_14140.method_5668();
        if (vehicle != field_14140) {
            field_14143 = field_14122 = vehicle.method_23317();
            field_14124 = field_14141 = vehicle.method_23318();
            field_14142 = field_14120 = vehicle.method_23321();
        }
    }
}
