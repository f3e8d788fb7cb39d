// Stand-in for Minecraft's SelectMerchantTradeC2SPacket (class_2863): the client selected a trade in its merchant screen.
package net.minecraft;

public class class_2863 implements class_2596<Object> {
    private final int tradeId;

    public class_2863(int tradeId) {
        this.tradeId = tradeId;
    }

    public int getTradeId() { return tradeId; }
}
