// Stand-in for Minecraft's LivingEntity (class_1309): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

public abstract class class_1309 extends class_1297 {
    private final Map<class_6880<class_1320>, class_1324> attributes = new HashMap<>();
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health;
    private float absorption;
    private float movementSpeed;
    @Nullable private class_1309 attacker;
    private int lastAttackedTime;
    @Nullable private class_1309 attacking;
    private int lastAttackTime;
    @Nullable private class_2338 sleepingPosition;
    private class_1268 activeHand = class_1268.field_5808;
    private class_1799 activeItem = class_1799.field_8037;
    private int itemUseTimeLeft;
    public float field_6212;
    public float field_6227;
    public float field_6250;
    public float field_6220;
    public float field_6283;
    public float field_6241;
    public float field_6259;
    public int field_6235;
    public int field_6254;
    public int field_6213;
    public boolean field_6272;
    public boolean field_6252;
    protected boolean field_6282;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        this.health = method_6063();
        this.field_6283 = this.field_6241 = method_36454();
    }

    public static class_5132.class_5133 method_26827() {
        return class_5132.method_26861().method_26867(class_5134.field_23716).method_26867(class_5134.field_23718)
                .method_26867(class_5134.field_23719).method_26867(class_5134.field_23724).method_26867(class_5134.field_23725)
                .method_26867(class_5134.field_47761).method_26867(class_5134.field_49079).method_26867(class_5134.field_23728)
                .method_26867(class_5134.field_49078);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) { }

    // Attributes
    @Nullable
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        // An attribute missing from the entity is created on first use with a default value;
        // Minecraft returns null for one the entity does not have.
        return attributes.computeIfAbsent(attribute, a -> {
            class_5132 defaults = class_5132.forType(method_5864());
            return new class_1324(a, defaults != null && defaults.method_27310(a) ? defaults.method_26864(a) : a.comp_349().method_45329());
        });
    }

    public double method_45325(class_6880<class_1320> attribute) { return method_5996(attribute).method_6194(); }

    public final float method_6063() { return (float) method_45325(class_5134.field_23716); }

    public float method_6032() { return health; }

    public void method_6033(float health) { this.health = class_3532.method_15363(health, 0.0F, method_6063()); }

    public void method_6025(float amount) {
        if (health > 0.0F) method_6033(health + amount);
    }

    public float method_6067() { return absorption; }

    public float method_6029() { return movementSpeed; }

    public void method_6125(float speed) { movementSpeed = speed; }

    /**
     * Scale is fixed at 1 here, while Minecraft reads it from the scale attribute.
     */
    public float method_55693() { return 1.0F; }

    public class_4048 method_55694(class_4050 pose) { return method_5864().method_18386(); }

    @Override
    public class_4048 method_18377(class_4050 pose) { return method_55694(pose).method_18383(method_55693()); }

    @Override
    public boolean method_5805() { return !method_31481() && health > 0.0F; }

    public boolean method_29504() { return health <= 0.0F; }

    public boolean method_6109() { return false; }

    // Ticking
    @Override
    public void method_5670() {
        field_6220 = field_6283;
        field_6259 = field_6241;
        super.method_5670();
        if (field_6235 > 0) field_6235--;
        if (!method_37908().field_9236) {
            for (class_1293 effect : List.copyOf(effects.values())) {
                if (!effect.method_5585(this, () -> { })) method_6016(effect.method_5579());
            }
        }
        if (method_29504()) method_6108();
    }

    protected void method_6108() {
        field_6213++;
        if (field_6213 >= 20 && !method_37908().field_9236 && !method_31481()) method_5650(class_5529.field_26998);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        method_6076();
        method_6007();
        field_6241 = method_6031(field_6283, field_6241);
    }

    public void method_6007() {
        if (method_29504()) {
            field_6282 = false;
            field_6212 = 0.0F;
            field_6250 = 0.0F;
        } else if (!method_37908().field_9236) {
            method_6023();
        }
        if (field_6282 && method_24828()) method_6043();
        class_243 input = new class_243(field_6212, field_6227, field_6250);
        // A passenger does not travel by itself: its vehicle carries it.
        if (method_5642() instanceof class_1657 controllingPlayer && method_5805()) method_49483(controllingPlayer, input);
        // Only the side that controls an entity moves it; a client copy keeps what the server sends.
        else if (!method_5765() && method_5787()) method_6091(input);
    }

    /**
     * A mob steered by its player takes the ridden path through its own hooks: the rider's input, the controlled
     * turn, the ridden speed, then the travel, on the side that moves it; elsewhere it stands still.
     */
    private void method_49483(class_1657 controllingPlayer, class_243 movementInput) {
        class_243 input = method_49482(controllingPlayer, movementInput);
        method_49481(controllingPlayer, input);
        if (method_5787()) {
            method_6125(method_49485(controllingPlayer));
            method_6091(input);
        } else {
            method_18799(class_243.field_1353);
        }
    }

    protected void method_6023() { }

    protected void method_6043() {
        class_243 v = method_18798();
        method_18800(v.field_1352, method_45325(class_5134.field_23728), v.field_1350);
        method_24830(false);
    }

    public void method_6100(boolean jumping) { field_6282 = jumping; }

    public void method_6091(class_243 input) {
        boolean ground = method_24828();
        float speed = ground ? method_6029() : method_5642() instanceof class_1657 ? method_6029() * 0.1F : 0.02F;
        method_5724(speed, input);
        method_5784(class_1313.field_6308, method_18798());
        class_243 v = method_18798();
        double gravity = method_5740() || method_24828() ? 0.0 : method_45325(class_5134.field_49078);
        // Ground friction is fixed at the ordinary-block value here; Minecraft derives it from the
        // slipperiness of the block below, and moves entities through water and lava by other
        // rules.
        double friction = method_24828() ? 0.546 : 0.91;
        method_18800(v.field_1352 * friction, (v.field_1351 - gravity) * 0.98, v.field_1350 * friction);
        method_29242(false);
    }

    public void method_5724(float speed, class_243 input) {
        double length = input.method_1027();
        if (length < 1.0E-7) return;
        class_243 scaled = (length > 1.0 ? input.method_1029() : input).method_1021(speed);
        float sin = class_3532.method_15374(method_36454() * 0.017453292F);
        float cos = class_3532.method_15362(method_36454() * 0.017453292F);
        method_5762(scaled.field_1352 * cos - scaled.field_1350 * sin, scaled.field_1351, scaled.field_1350 * cos + scaled.field_1352 * sin);
    }

    public void method_29242(boolean flutter) { }

    protected float method_6031(float bodyRotation, float headRotation) {
        field_6283 += class_3532.method_15393(bodyRotation - field_6283) * 0.3F;
        return headRotation;
    }

    protected void method_49481(class_1657 controllingPlayer, class_243 movementInput) { }

    protected class_243 method_49482(class_1657 controllingPlayer, class_243 movementInput) { return movementInput; }

    protected float method_49485(class_1657 controllingPlayer) { return method_6029(); }

    @Override
    public float method_5791() { return field_6241; }

    @Override
    public void method_5847(float headYaw) { field_6241 = headYaw; }

    @Override
    public void method_5636(float bodyYaw) { field_6283 = bodyYaw; }

    /**
     * Never climbing here; Minecraft checks for ladders and other climbable blocks where the
     * entity stands.
     */
    public boolean method_6101() { return false; }

    public boolean method_6128() { return false; }

    // Damage and death
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_5655() || method_37908().field_9236 || method_29504()) return false;
        if (amount > 0.0F && method_6061(source)) {
            method_6056(amount);
            amount = 0.0F;
            if (source.method_5526() instanceof class_1309 direct) method_6090(direct);
        }
        if (source.method_5529() instanceof class_1309 living) method_6015(living);
        if (amount <= 0.0F) return false;
        // Armor, protection and resistance never reduce the damage here, and hits are not held off
        // by a cooldown as they are in Minecraft.
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        method_6033(health - (amount - absorbed));
        field_6235 = field_6254 = 10;
        class_3414 hurt = method_6011(source);
        if (hurt != null) method_5783(hurt, 1.0F, method_6017());
        if (method_29504()) {
            class_3414 death = method_6002();
            if (death != null) method_5783(death, 1.0F, method_6017());
            method_6078(source);
        }
        return true;
    }

    public void method_6078(class_1282 source) {
        if (method_31481() || field_6272) return;
        field_6272 = true;
        // Death here drops only experience; Minecraft's death also drops the loot table and
        // equipment.
        if (!method_37908().field_9236) method_23883(source.method_5529());
        method_18380(class_4050.field_18082);
    }

    protected void method_23883(@Nullable class_1297 attacker) {
        if (method_37908() instanceof class_3218 world) {
            int xp = method_6110();
            if (xp > 0) class_1303.method_31493(world, method_19538(), xp);
        }
    }

    protected int method_6110() { return 0; }

    @Nullable
    protected class_3414 method_6011(class_1282 source) { return null; }

    @Nullable
    protected class_3414 method_6002() { return null; }

    /**
     * Pitch is fixed at 1 here; Minecraft varies it at random and raises it for babies.
     */
    public float method_6017() { return 1.0F; }

    public void method_6015(@Nullable class_1309 attacker) {
        this.attacker = attacker;
        this.lastAttackedTime = field_6012;
    }

    @Nullable
    public class_1309 method_6065() { return attacker; }

    public int method_6117() { return lastAttackedTime; }

    @Nullable
    public class_1309 method_6052() { return attacking; }

    public int method_6083() { return lastAttackTime; }

    public void method_6114(class_1297 target) {
        attacking = target instanceof class_1309 living ? living : null;
        lastAttackTime = field_6012;
    }

    public void method_6005(double strength, double x, double z) {
        strength *= 1.0 - method_45325(class_5134.field_23718);
        if (strength <= 0.0) return;
        // A direction near zero gives no horizontal push here; Minecraft picks a small random
        // direction instead.
        class_243 push = new class_243(x, 0.0, z).method_1029().method_1021(strength);
        class_243 v = method_18798();
        method_18800(v.field_1352 / 2.0 - push.field_1352, method_24828() ? Math.min(0.4, v.field_1351 / 2.0 + strength) : v.field_1351,
                v.field_1350 / 2.0 - push.field_1350);
    }

    public boolean method_6121(class_1297 target) {
        method_6114(target);
        return false;
    }

    /**
     * The shield counts as raised from the first tick of use here; Minecraft waits until it has
     * been held for five ticks.
     */
    public boolean method_6039() { return method_6115() && activeItem.method_7976() == class_1839.field_8949; }

    /** A raised shield takes a hit whose direct source stands in front of the holder. */
    public boolean method_6061(class_1282 source) {
        class_1297 direct = source.method_5526();
        if (!method_6039() || direct == null) return false;
        class_243 toSource = direct.method_19538().method_1020(method_19538());
        return toSource.field_1352 * method_5720().field_1352 + toSource.field_1350 * method_5720().field_1350 > 0.0;
    }

    protected void method_6056(float amount) { }

    protected void method_6090(class_1309 attacker) {
        attacker.method_6005(0.5, attacker.method_23317() - method_23317(), attacker.method_23321() - method_23321());
    }

    public boolean method_42149() { return method_6047().method_7909() instanceof class_1743; }

    /**
     * Peaceful difficulty does not stop targeting a player here, as it does in Minecraft.
     */
    public boolean method_18395(class_1309 target) { return target.method_5805() && !target.method_7325(); }

    public boolean method_6057(class_1297 entity) {
        if (entity.method_37908() != method_37908()) return false;
        class_243 from = method_33571();
        class_243 to = entity.method_33571();
        return from.method_1022(to) <= 128.0 && method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }

    // Status effects
    public boolean method_6092(class_1293 effect) { return method_37222(effect, null); }

    public boolean method_37222(class_1293 effect, @Nullable class_1297 source) {
        class_1293 current = effects.get(effect.method_5579());
        if (current != null) return current.method_5590(effect);
        effects.put(effect.method_5579(), effect);
        effect.method_5579().comp_349().method_52520(this, effect.method_5578());
        return true;
    }

    public boolean method_6059(class_6880<class_1291> effect) { return effects.containsKey(effect); }

    public boolean method_6016(class_6880<class_1291> effect) {
        class_1293 removed = effects.remove(effect);
        if (removed == null) return false;
        effect.comp_349().method_5562(this);
        return true;
    }

    // Equipment and hands
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    public static class_1304 method_56079(class_1268 hand) { return hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171; }

    public class_1799 method_5998(class_1268 hand) { return method_6118(method_56079(hand)); }

    public void method_6122(class_1268 hand, class_1799 stack) { method_5673(method_56079(hand), stack); }

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }

    public Iterable<class_1799> method_5661() {
        List<class_1799> armor = new ArrayList<>();
        for (class_1304 slot : class_1304.values()) if (slot.method_46643()) armor.add(method_6118(slot));
        return armor;
    }

    public class_1306 method_6068() { return class_1306.field_6183; }

    public void method_6104(class_1268 hand) { field_6252 = true; }

    public void method_6019(class_1268 hand) {
        activeHand = hand;
        activeItem = method_5998(hand);
        itemUseTimeLeft = activeItem.method_7960() ? 0 : activeItem.method_7909().method_7881(activeItem, this);
    }

    public int method_6014() { return itemUseTimeLeft; }

    /** Each tick of a held use: the count left goes down by one and the item is told, while that stack is still in the hand. */
    public void method_6076() {
        if (!method_6115()) return;
        if (activeItem != method_5998(activeHand)) {
            method_6021();
            return;
        }
        // Reaching zero does not finish the use here; Minecraft then lets the item finish its use
        // and clears the active item.
        if (itemUseTimeLeft > 0) itemUseTimeLeft--;
        activeItem.method_7909().method_7852(method_37908(), this, activeItem, itemUseTimeLeft);
    }

    /** The use is let go: the item is told how many ticks were left. */
    public void method_6075() {
        if (method_6115()) activeItem.method_7909().method_7840(activeItem, method_37908(), this, itemUseTimeLeft);
        method_6021();
    }

    public void method_6021() { activeItem = class_1799.field_8037; }

    public class_1799 method_6030() { return activeItem; }

    public class_1268 method_6058() { return activeHand; }

    public boolean method_6115() { return !activeItem.method_7960(); }

    // Sleeping
    public Optional<class_2338> method_18398() { return Optional.ofNullable(sleepingPosition); }

    public boolean method_6113() { return sleepingPosition != null; }

    public void method_18403(class_2338 pos) {
        // Unlike Minecraft, the bed is not marked occupied and a riding entity is not dismounted
        // first.
        sleepingPosition = pos;
        method_18380(class_4050.field_18078);
        method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
        method_18800(0.0, 0.0, 0.0);
    }

    public void method_18400() {
        // The bed is not freed and the entity is not moved to a wake-up spot, both of which
        // Minecraft does.
        sleepingPosition = null;
        method_18380(class_4050.field_18076);
    }

    @Nullable
    public class_2350 method_18401() {
        class_2338 pos = sleepingPosition;
        if (pos == null) return null;
        class_2680 state = method_37908().method_8320(pos);
        return state.method_28498(class_2244.field_11177) ? state.method_11654(class_2244.field_11177) : null;
    }

    // NBT
    @Override
    public void method_5652(class_2487 nbt) {
        // Only these three values are saved here; Minecraft also saves attributes, active effects
        // and death time, among others.
        nbt.method_10548("Health", health);
        nbt.method_10548("AbsorptionAmount", absorption);
        nbt.method_10569("HurtTime", field_6235);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        if (nbt.method_10545("Health")) health = nbt.method_10583("Health");
        absorption = nbt.method_10583("AbsorptionAmount");
        field_6235 = nbt.method_10550("HurtTime");
    }
}
