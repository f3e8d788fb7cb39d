// Stand-in for Minecraft's MobEntity (class_1308): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public abstract class class_1308 extends class_1309 {
    private final Map<class_7, Float> pathfindingPenalties = new EnumMap<>(class_7.class);
    private final Map<class_1304, Float> dropChances = new EnumMap<>(class_1304.class);
    private final class_1413 visibilityCache;
    private final class_1330 bodyControl;
    protected class_1333 field_6206;
    protected class_1335 field_6207;
    protected class_1408 field_6189;
    public final class_1355 field_6201;
    public final class_1355 field_6185;
    protected int field_6194;
    @Nullable private class_1309 target;
    private boolean aiDisabled;
    private boolean attacking;
    private boolean persistent;
    private class_2338 positionTarget = class_2338.field_10980;
    private float positionTargetRange = -1.0F;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.field_6201 = new class_1355();
        this.field_6185 = new class_1355();
        this.field_6206 = new class_1333(this);
        this.field_6207 = new class_1335(this);
        this.bodyControl = method_5963();
        this.field_6189 = method_5965(world);
        this.visibilityCache = new class_1413(this);
        if (world != null && !world.field_9236) method_5959();
    }

    public static class_5132.class_5133 method_26828() {
        return class_1309.method_26827().method_26868(class_5134.field_23717, 16.0).method_26867(class_5134.field_23722);
    }

    protected void method_5959() { }

    protected class_1408 method_5965(class_1937 world) { return new class_1409(this, world); }

    protected class_1330 method_5963() { return new class_1330(this); }

    @Override
    protected final void method_6023() {
        if (aiDisabled) return;
        method_6100(false);
        visibilityCache.method_6370();
        boolean full = (field_6012 + method_5628()) % 2 == 0 || field_6012 <= 1;
        if (full) {
            field_6185.method_6275();
            field_6201.method_6275();
        } else {
            field_6185.method_38849(false);
            field_6201.method_38849(false);
        }
        field_6189.method_6360();
        method_5958();
        field_6207.method_6240();
        // No jump control is ticked after the look control here, unlike Minecraft's mob tick,
        // which runs one.
        field_6206.method_6231();
    }

    protected void method_5958() { }

    @Override
    protected float method_6031(float bodyRotation, float headRotation) {
        bodyControl.method_6224();
        return headRotation;
    }

    public class_1408 method_5942() { return field_6189; }

    public class_1335 method_5962() { return field_6207; }

    public class_1333 method_5988() { return field_6206; }

    public class_1413 method_5985() { return visibilityCache; }

    public int method_5978() { return 40; }

    public int method_5986() { return 75; }

    public int method_20240() { return 10; }

    @Override
    public void method_6125(float speed) {
        super.method_6125(speed);
        method_5930(speed);
    }

    public void method_5930(float speed) { field_6250 = speed; }

    public void method_5938(float speed) { field_6212 = speed; }

    public void method_5976(float speed) { field_6227 = speed; }

    public float method_5947(class_7 type) { return pathfindingPenalties.getOrDefault(type, type.method_11()); }

    public void method_5941(class_7 type, float penalty) { pathfindingPenalties.put(type, penalty); }

    public void method_5946(class_1304 slot, float chance) { dropChances.put(slot, chance); }

    @Nullable
    public class_1309 method_5968() { return target; }

    public void method_5980(@Nullable class_1309 target) { this.target = target; }

    public boolean method_6510() { return attacking; }

    public void method_19540(boolean attacking) { this.attacking = attacking; }

    public boolean method_5987() { return aiDisabled; }

    public void method_5977(boolean aiDisabled) { this.aiDisabled = aiDisabled; }

    public void method_5971() { persistent = true; }

    public boolean method_5974(double distanceSquared) { return true; }

    protected boolean method_23734() { return false; }

    public boolean method_60953() { return false; }

    public void method_7217(boolean baby) { }

    public boolean method_18407(class_2338 pos) {
        return positionTargetRange == -1.0F || positionTarget.method_10262(pos) < positionTargetRange * positionTargetRange;
    }

    public void method_18408(class_2338 target, int range) {
        positionTarget = target;
        positionTargetRange = range;
    }

    public class_2338 method_18412() { return positionTarget; }

    public boolean method_18410() { return positionTargetRange != -1.0F; }

    public void method_35055() { positionTargetRange = -1.0F; }

    public class_238 method_53511() { return method_5829().method_1009(0.8, 0.0, 0.8); }

    public boolean method_42150(class_1309 target) { return method_53511().method_994(target.method_5829()); }

    @Override
    public boolean method_6121(class_1297 target) {
        float damage = (float) method_45325(class_5134.field_23721);
        boolean damaged = target.method_5643(method_48923().method_48812(this), damage);
        if (damaged) {
            double knockback = method_45325(class_5134.field_23722);
            if (knockback > 0.0 && target instanceof class_1309 living) {
                float yaw = method_36454() * 0.017453292F;
                living.method_6005(knockback * 0.5, class_3532.method_15374(yaw), -class_3532.method_15362(yaw));
            }
            method_6114(target);
        }
        return damaged;
    }

    @Override
    public final class_1269 method_5688(class_1657 player, class_1268 hand) {
        // Leash and held-item handling are skipped here; Minecraft tries those before the mob's
        // own interaction hook.
        if (!method_5805()) return class_1269.field_5811;
        return method_5992(player, hand);
    }

    protected class_1269 method_5992(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    @Nullable
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, @Nullable class_1315 entityData) {
        // Returns the data untouched; Minecraft's version also adds a random follow-range bonus
        // and may make the mob left-handed.
        return entityData;
    }

    @Nullable
    protected class_3414 method_5994() { return null; }

    public class_5321<class_52> method_5991() { return method_5864().method_16351(); }

    /**
     * Gives the stored points as they are; Minecraft adds extra points for the equipment the mob
     * carries.
     */
    @Override
    protected int method_6110() { return field_6194; }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("NoAI", aiDisabled);
        // Only these two flags are saved here besides what the superclass writes; Minecraft also
        // saves loot pickup, drop chances, handedness and leash data.
        nbt.method_10556("PersistenceRequired", persistent);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        aiDisabled = nbt.method_10577("NoAI");
        persistent = nbt.method_10577("PersistenceRequired");
    }
}
