// Stand-in for Minecraft's MerchantEntity (class_3988): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_3988 extends class_1296 {
    @Nullable private class_1657 customer;
    @Nullable protected class_1916 field_17721;
    private int headRollingTimeLeft;

    protected class_3988(class_1299<? extends class_3988> type, class_1937 world) { super(type, world); }

    public class_1916 method_8264() {
        // Builds the offers on either side; the game throws when this is called on the client.
        if (field_17721 == null) {
            field_17721 = new class_1916();
            method_7237();
        }
        return field_17721;
    }

    protected abstract void method_7237();

    protected abstract void method_18008(class_1914 offer);

    /** A trade is made: the offer counts a use and the merchant reacts to it. */
    public void method_8262(class_1914 offer) {
        offer.method_8244();
        method_18008(offer);
    }

    public void method_17449(class_1657 player, class_2561 title, int levelProgress) {
        // Sends the offers under sync id 0 with no screen opened and the title unused; the game
        // opens the merchant screen first and sends the offers under that screen's sync id.
        player.method_17354(0, method_8264(), levelProgress, method_19269(), method_19270(), method_20708());
    }

    public int method_19269() { return 0; }

    public boolean method_19270() { return false; }

    public boolean method_20708() { return false; }

    @Nullable
    public class_3414 method_18010() { return null; }

    public void method_8259(@Nullable class_1657 customer) { this.customer = customer; }

    @Nullable
    public class_1657 method_8257() { return customer; }

    public boolean method_18009() { return customer != null; }

    public void method_20507(int ticks) { headRollingTimeLeft = ticks; }

    @Nullable
    protected class_3414 method_18012(boolean sold) { return null; }

    public void method_20010() { }

    @Override
    public void method_5773() {
        super.method_5773();
        if (headRollingTimeLeft > 0) headRollingTimeLeft--;
    }

    /** Saves the offers once they were made and are not empty. */
    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (field_17721 != null && !field_17721.isEmpty()) {
            nbt.method_10566("Offers", class_1916.field_48850.encodeStart(method_56673().method_57093(class_2509.field_11560), field_17721).getOrThrow());
        }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("Offers")) {
            field_17721 = class_1916.field_48850.parse(method_56673().method_57093(class_2509.field_11560), nbt.method_10580("Offers")).getOrThrow();
        }
    }
}
