// Stand-in for Minecraft's TameableEntity (class_1321): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public abstract class class_1321 extends class_1429 implements class_6025 {
    @Nullable private UUID ownerUuid;
    private boolean tamed;
    private boolean sitting;
    private boolean inSittingPose;

    protected class_1321(class_1299<? extends class_1321> type, class_1937 world) { super(type, world); }

    @Nullable
    @Override
    public UUID method_6139() { return ownerUuid; }

    public void method_6174(@Nullable UUID uuid) { ownerUuid = uuid; }

    @Override
    public class_1924 method_48926() { return method_37908(); }

    public boolean method_6181() { return tamed; }

    public void method_6173(boolean tamed, boolean updateAttributes) {
        this.tamed = tamed;
        if (updateAttributes) method_6175();
    }

    protected void method_6175() { }

    public void method_6170(class_1657 player) {
        method_6173(true, true);
        method_6174(player.method_5667());
    }

    public boolean method_6171(class_1309 entity) { return entity == method_35057(); }

    public boolean method_24345() { return sitting; }

    public void method_24346(boolean sitting) { this.sitting = sitting; }

    public boolean method_6172() { return inSittingPose; }

    public void method_6179(boolean inSittingPose) { this.inSittingPose = inSittingPose; }

    public boolean method_60714() { return method_35057() != null && method_5858(method_35057()) >= 144.0; }

    protected boolean method_60716() { return false; }

    @Override
    public boolean method_5722(class_1297 other) {
        if (method_6181()) {
            class_1309 owner = method_35057();
            if (other == owner) return true;
            if (owner != null) return owner.method_5722(other);
        }
        return super.method_5722(other);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid);
        nbt.method_10556("Sitting", sitting);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        tamed = ownerUuid != null;
        sitting = nbt.method_10577("Sitting");
        inSittingPose = sitting;
    }
}
