// Stand-in for Minecraft's TameableEntity (class_1321): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public abstract class class_1321 extends class_1429 implements class_6025 {
    /** Tracked, so that a client's copy knows them: bit 4 tamed, bit 1 in the sitting pose; and the owner. */
    protected static final class_2940<Byte> field_6322 = class_2945.method_12791(class_1321.class, class_2943.field_13319);
    protected static final class_2940<Optional<UUID>> field_6320 = class_2945.method_12791(class_1321.class, class_2943.field_13313);
    private boolean sitting;

    protected class_1321(class_1299<? extends class_1321> type, class_1937 world) { super(type, world); }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(field_6322, (byte) 0).method_56912(field_6320, Optional.empty());
    }

    private void setFlag(int bit, boolean value) {
        byte flags = field_6011.method_12789(field_6322);
        field_6011.method_12778(field_6322, (byte) (value ? flags | bit : flags & ~bit));
    }

    @Nullable
    @Override
    public UUID method_6139() { return field_6011.method_12789(field_6320).orElse(null); }

    public void method_6174(@Nullable UUID uuid) { field_6011.method_12778(field_6320, Optional.ofNullable(uuid)); }

    @Override
    public class_1924 method_48926() { return method_37908(); }

    public boolean method_6181() { return (field_6011.method_12789(field_6322) & 4) != 0; }

    public void method_6173(boolean tamed, boolean updateAttributes) {
        setFlag(4, tamed);
        if (updateAttributes) method_6175();
    }

    protected void method_6175() { }

    public void method_6170(class_1657 player) {
        method_6173(true, true);
        // Taming here grants no tame-animal advancement criterion, which Minecraft triggers for a
        // server player.
        method_6174(player.method_5667());
    }

    public boolean method_6171(class_1309 entity) { return entity == method_35057(); }

    public boolean method_24345() { return sitting; }

    public void method_24346(boolean sitting) { this.sitting = sitting; }

    public boolean method_6172() { return (field_6011.method_12789(field_6322) & 1) != 0; }

    public void method_6179(boolean inSittingPose) { setFlag(1, inSittingPose); }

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
        if (method_6139() != null) nbt.method_25927("Owner", method_6139());
        nbt.method_10556("Sitting", sitting);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        method_6174(nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null);
        setFlag(4, method_6139() != null);
        sitting = nbt.method_10577("Sitting");
        setFlag(1, sitting);
    }
}
