// Stand-in for Minecraft's PlayerEntity (class_1657): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import org.jetbrains.annotations.Nullable;

public abstract class class_1657 extends class_1309 {
    private final GameProfile gameProfile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private final Map<Object, Integer> stats = new HashMap<>();
    private class_2487 shoulderLeft = new class_2487();
    private class_2487 shoulderRight = new class_2487();
    public final class_1723 field_7498;
    public class_1703 field_7512;

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.gameProfile = gameProfile;
        this.field_7498 = new class_1723(inventory, !world.field_9236, this);
        this.field_7512 = field_7498;
        method_5826(gameProfile.getId());
        method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, yaw, 0.0F);
    }

    public static class_5132.class_5133 method_26956() {
        return class_1309.method_26827().method_26868(class_5134.field_23721, 1.0).method_26868(class_5134.field_23719, 0.1)
                .method_26867(class_5134.field_23723).method_26867(class_5134.field_47759);
    }

    public GameProfile method_7334() { return gameProfile; }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(gameProfile.getName()); }

    public class_1661 method_31548() { return inventory; }

    /** The main hand is the inventory's selected slot. */
    @Override
    public class_1799 method_6118(class_1304 slot) { return slot == class_1304.field_6173 ? inventory.method_7391() : super.method_6118(slot); }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.method_5447(inventory.field_7545, stack);
        else super.method_5673(slot, stack);
    }

    public class_1656 method_31549() { return abilities; }

    public boolean method_7337() { return abilities.field_7477; }

    /**
     * Fixed false here, so no player is ever a spectator, while Minecraft decides this from the
     * game mode.
     */
    @Override
    public boolean method_7325() { return false; }

    public boolean method_56092(class_238 box, double additionalRange) {
        double range = method_45325(class_5134.field_47759) + additionalRange;
        return box.method_49271(method_33571()) < range * range;
    }

    public void method_7259(class_3445 stat) { stats.merge(stat, 1, Integer::sum); }

    public void method_7281(class_2960 stat) { stats.merge(stat, 1, Integer::sum); }

    public void method_7353(class_2561 message, boolean overlay) { }

    /** The player uses the hand on the entity: the entity answers first, then the held stack is used on a living entity. */
    public class_1269 method_7287(class_1297 entity, class_1268 hand) {
        class_1269 result = entity.method_5688(this, hand);
        if (result.method_23665()) return result;
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || !(entity instanceof class_1309 living)) return class_1269.field_5811;
        class_1269 used = stack.method_7920(this, living, hand);
        return used.method_23665() ? used : class_1269.field_5811;
    }

    /** Throws the stack from the eyes along the look direction; the thrower is kept when asked, and the server spawns it. */
    @Nullable
    public class_1542 method_7329(class_1799 stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        item.method_6982(40);
        if (retainOwnership) item.method_6981(this);
        // throwRandomly is ignored and the item always flies straight along the look, while
        // Minecraft scatters it in a random direction when that flag is set.
        item.method_18799(method_5720().method_1021(0.3));
        if (!method_37908().field_9236) method_37908().method_8649(item);
        return item;
    }

    public OptionalInt method_17355(class_3908 factory) { return OptionalInt.empty(); }

    public void method_17354(int syncId, class_1916 offers, int levelProgress, int experience, boolean leveled, boolean refreshable) { }

    public class_2487 method_7356() { return shoulderLeft; }

    public class_2487 method_7308() { return shoulderRight; }

    public void method_7273(class_2487 nbt) { shoulderLeft = nbt; }

    public void method_7345(class_2487 nbt) { shoulderRight = nbt; }

    public boolean method_7298(class_2487 entityNbt) {
        if (method_5765() || !method_24828() || method_5799()) return false;
        if (shoulderLeft.method_33133()) {
            method_7273(entityNbt);
            return true;
        }
        if (shoulderRight.method_33133()) {
            method_7345(entityNbt);
            return true;
        }
        return false;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10566("Inventory", inventory.method_7384(new class_2499()));
        nbt.method_10569("SelectedItemSlot", inventory.field_7545);
        if (!shoulderLeft.method_33133()) nbt.method_10566("ShoulderEntityLeft", shoulderLeft);
        if (!shoulderRight.method_33133()) nbt.method_10566("ShoulderEntityRight", shoulderRight);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // Reads back the selected slot and both shoulders but not the "Inventory" list written
        // above, unlike Minecraft, which restores the inventory as well.
        inventory.field_7545 = nbt.method_10550("SelectedItemSlot");
        shoulderLeft = nbt.method_10562("ShoulderEntityLeft");
        shoulderRight = nbt.method_10562("ShoulderEntityRight");
    }
}
