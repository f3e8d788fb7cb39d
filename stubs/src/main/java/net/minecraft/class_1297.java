// Stand-in for Minecraft's Entity (class_1297): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

/**
 * Holds entity state in plain fields and gives each call a simple local effect, with no collision
 * shapes, no world notification and NBT in its own flat keys instead of Minecraft's layout.
 */
public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static double renderDistanceMultiplier = 1.0;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final class_1299<?> type;
    private class_1937 world;
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private class_238 boundingBox = new class_238(0, 0, 0, 0, 0, 0);
    private class_4048 dimensions;
    private float standingEyeHeight;
    private float yaw;
    private float pitch;
    private boolean onGround;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_1297 vehicle;
    private class_5529 removalReason;
    private final Set<String> commandTags = new HashSet<>();
    private class_2561 customName;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sneaking;
    private boolean sprinting;
    private boolean noGravity;
    private boolean silent;
    private int fireTicks;
    private class_4050 pose = class_4050.field_18076;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public float field_5982;
    public float field_6004;
    public double field_6038;
    public double field_5971;
    public double field_5989;
    protected final class_5819 field_5974 = class_5819.method_43047();
    protected final class_2945 field_6011;
    public int field_6012;
    public boolean field_5960;
    public boolean field_5976;
    public boolean field_5992;
    public boolean field_36331;
    public float field_6017;
    public float field_28627;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.dimensions = type.method_18386();
        this.standingEyeHeight = dimensions.comp_2187();
        this.method_5814(0.0, 0.0, 0.0);
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        // Minecraft registers its own synced values, such as the flag byte, air, custom name and
        // pose, before the subclass ones; here only the subclass registers any.
        this.method_5693(builder);
        this.field_6011 = builder.method_56914();
    }

    protected abstract void method_5693(class_2945.class_9222 builder);

    protected abstract void method_5749(class_2487 nbt);

    protected abstract void method_5652(class_2487 nbt);

    public void method_5674(class_2940<?> data) { }

    public int method_5628() { return id; }

    public void method_5838(int id) { this.id = id; }

    public UUID method_5667() { return uuid; }

    public String method_5845() { return uuid.toString(); }

    public void method_5826(UUID uuid) { this.uuid = uuid; }

    public class_1299<?> method_5864() { return type; }

    public class_1937 method_37908() { return world; }

    @Nullable
    public MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }

    public class_5455 method_56673() { return world.method_30349(); }

    public class_8109 method_48923() { return new class_8109(method_56673()); }

    public class_5819 method_59922() { return field_5974; }

    public class_2945 method_5841() { return field_6011; }

    // Ticking
    public void method_5773() { method_5670(); }

    /**
     * Minecraft's version also applies fire, lava and out-of-world damage, and its world resets
     * previous positions, counts age and moves passengers; this stub does those three steps here,
     * and fire only counts down.
     */
    public void method_5670() {
        field_6014 = pos.field_1352;
        field_6036 = pos.field_1351;
        field_5969 = pos.field_1350;
        field_6038 = field_6014;
        field_5971 = field_6036;
        field_5989 = field_5969;
        field_5982 = yaw;
        field_6004 = pitch;
        field_6012++;
        if (fireTicks > 0) fireTicks--;
        for (class_1297 passenger : List.copyOf(passengers)) method_24201(passenger);
    }

    public void method_5982() { }

    // Position, rotation and movement
    public double method_23317() { return pos.field_1352; }

    public double method_23318() { return pos.field_1351; }

    public double method_23321() { return pos.field_1350; }

    public double method_23320() { return pos.field_1351 + standingEyeHeight; }

    public int method_31478() { return class_3532.method_15357(pos.field_1351); }

    public class_243 method_19538() { return pos; }

    public class_243 method_33571() { return new class_243(pos.field_1352, method_23320(), pos.field_1350); }

    public class_2338 method_24515() { return class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350); }

    public class_1923 method_31476() { return new class_1923(method_24515()); }

    public class_243 method_30950(float delta) {
        return new class_243(class_3532.method_16436(delta, field_6014, pos.field_1352),
                class_3532.method_16436(delta, field_6036, pos.field_1351), class_3532.method_16436(delta, field_5969, pos.field_1350));
    }

    public class_243 method_5836(float delta) { return method_30950(delta).method_1031(0.0, standingEyeHeight, 0.0); }

    public class_243 method_31166(float delta) { return method_5836(delta); }

    public void method_5814(double x, double y, double z) {
        pos = new class_243(x, y, z);
        boundingBox = dimensions.method_30757(pos);
    }

    public void method_33574(class_243 pos) { method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        method_5710(yaw, pitch);
        field_5982 = yaw;
        field_6004 = pitch;
    }

    public void method_5759(double x, double y, double z, float yaw, float pitch, int steps) {
        method_5814(x, y, z);
        method_5710(yaw, pitch);
    }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public void method_36456(float yaw) { this.yaw = yaw; }

    public void method_36457(float pitch) { this.pitch = pitch; }

    public void method_5710(float yaw, float pitch) {
        method_36456(yaw % 360.0F);
        method_36457(pitch % 360.0F);
    }

    public float method_5705(float delta) { return delta == 1.0F ? yaw : class_3532.method_16439(delta, field_5982, yaw); }

    public float method_5791() { return 0.0F; }

    public void method_5847(float headYaw) { }

    public void method_5636(float bodyYaw) { }

    public class_243 method_5720() { return method_5828(1.0F); }

    public class_243 method_5828(float delta) {
        float p = (delta == 1.0F ? pitch : class_3532.method_16439(delta, field_6004, pitch)) * 0.017453292F;
        float y = -method_5705(delta) * 0.017453292F;
        float cosPitch = class_3532.method_15362(p);
        return new class_243(class_3532.method_15374(y) * cosPitch, -class_3532.method_15374(p), class_3532.method_15362(y) * cosPitch);
    }

    public class_243 method_18798() { return velocity; }

    public void method_18799(class_243 velocity) { this.velocity = velocity; }

    public void method_18800(double x, double y, double z) { method_18799(new class_243(x, y, z)); }

    public void method_5762(double x, double y, double z) { method_18799(velocity.method_1031(x, y, z)); }

    public class_243 method_60478() { return pos.method_1020(new class_243(field_6014, field_6036, field_5969)); }

    public void method_5784(class_1313 type, class_243 movement) {
        double x = pos.field_1352 + movement.field_1352;
        double y = pos.field_1351 + movement.field_1351;
        double z = pos.field_1350 + movement.field_1350;
        field_5976 = false;
        field_5992 = false;
        // Minecraft sweeps the box against block, border and entity shapes on every axis with
        // step-up; this stub checks only the block at the new position when moving down, lifting y
        // to that block's top, so y 64.2 moved by -0.5 into a non-air block ends at 64.0.
        if (!field_5960 && world != null && movement.field_1351 < 0.0 && !world.method_22347(class_2338.method_49637(x, y, z))) {
            y = Math.floor(y) + 1.0;
            field_5992 = true;
        }
        boolean wasOnGround = onGround;
        method_5814(x, y, z);
        onGround = !field_5960 && world != null && !world.method_22347(class_2338.method_49637(x, y - 1.0E-4, z));
        field_36331 = field_5992 && onGround;
        if (onGround && field_5992) method_18799(new class_243(velocity.field_1352, 0.0, velocity.field_1350));
        method_5623(y - pos.field_1351 + movement.field_1351, onGround || wasOnGround && movement.field_1351 == 0.0, null, method_24515());
    }

    protected void method_5623(double heightDifference, boolean onGround, @Nullable class_2680 state, class_2338 landedPosition) {
        if (onGround) field_6017 = 0.0F;
        else if (heightDifference < 0.0) field_6017 -= (float) heightDifference;
    }

    public boolean method_24828() { return onGround; }

    public void method_24830(boolean onGround) { this.onGround = onGround; }

    public float method_49476() { return 0.6F; }

    public int method_5850() { return 3; }

    public static List<class_265> method_59920(@Nullable class_1297 entity, class_1937 world, List<class_265> collisions, class_238 box) {
        // Returns the list unchanged; Minecraft's version adds the world border and the block
        // shapes the box meets.
        return collisions;
    }

    public boolean method_5787() { return !world.field_9236 || method_5642() instanceof class_1657; }

    // Size and box
    public class_238 method_5829() { return boundingBox; }

    public void method_5857(class_238 box) { this.boundingBox = box; }

    public class_238 method_5830() { return boundingBox; }

    public float method_17681() { return dimensions.comp_2185(); }

    public float method_17682() { return dimensions.comp_2186(); }

    public class_4048 method_18377(class_4050 pose) { return type.method_18386(); }

    public float method_18381(class_4050 pose) { return method_18377(pose).comp_2187(); }

    public float method_5751() { return standingEyeHeight; }

    public void method_18382() {
        dimensions = method_18377(method_18376());
        standingEyeHeight = dimensions.comp_2187();
        boundingBox = dimensions.method_30757(pos);
    }

    public class_4050 method_18376() { return pose; }

    public void method_18380(class_4050 pose) {
        this.pose = pose;
        method_18382();
    }

    public boolean method_18276() { return pose == class_4050.field_18081; }

    public float method_5871() { return 0.0F; }

    // Distances
    public double method_5649(double x, double y, double z) {
        double dx = pos.field_1352 - x, dy = pos.field_1351 - y, dz = pos.field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 pos) { return method_5649(pos.field_1352, pos.field_1351, pos.field_1350); }

    public double method_5858(class_1297 entity) { return method_5707(entity.method_19538()); }

    public float method_5739(class_1297 entity) { return (float) Math.sqrt(method_5858(entity)); }

    public boolean method_5640(double distance) {
        // Minecraft also scales 64 by the box's average side length, so a 0.4 by 0.7 box averaging
        // 0.5 renders within 32 blocks there; this stub ignores size.
        double max = 64.0 * method_5824();
        return distance < max * max;
    }

    public boolean method_5727(double x, double y, double z) { return method_5640(method_5649(x, y, z)); }

    public static double method_5824() { return renderDistanceMultiplier; }

    // Passengers and vehicle
    public boolean method_5804(class_1297 vehicle) {
        // Minecraft also refuses a vehicle that rides this entity at any depth and resets this
        // entity's pose to standing; this stub skips both.
        if (vehicle == this || this.vehicle == vehicle || !vehicle.method_5818(this)) return false;
        if (this.vehicle != null) method_5848();
        this.vehicle = vehicle;
        vehicle.method_5627(this);
        return true;
    }

    public void method_5848() {
        if (vehicle != null) {
            class_1297 old = vehicle;
            vehicle = null;
            old.method_5793(this);
        }
    }

    protected void method_5627(class_1297 passenger) {
        if (passenger.method_5854() != this) throw new IllegalStateException("Use startRiding to add a passenger");
        passengers.add(passenger);
    }

    protected void method_5793(class_1297 passenger) {
        passengers.remove(passenger);
        if (passenger.vehicle == this) passenger.vehicle = null;
    }

    public void method_5772() {
        for (class_1297 passenger : List.copyOf(passengers)) passenger.method_5848();
    }

    protected boolean method_5818(class_1297 passenger) { return passengers.isEmpty(); }

    public List<class_1297> method_5685() { return List.copyOf(passengers); }

    @Nullable
    public class_1297 method_31483() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean method_5626(class_1297 passenger) { return passengers.contains(passenger); }

    public boolean method_5782() { return !passengers.isEmpty(); }

    public boolean method_5821(class_1297 passenger) {
        for (class_1297 p : passengers) if (p == passenger || p.method_5821(passenger)) return true;
        return false;
    }

    @Nullable
    public class_1297 method_5854() { return vehicle; }

    public boolean method_5765() { return vehicle != null; }

    public class_1297 method_5668() {
        class_1297 root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean method_5794(class_1297 entity) { return method_5668() == entity.method_5668(); }

    @Nullable
    public class_1309 method_5642() { return null; }

    public void method_24201(class_1297 passenger) {
        if (!method_5626(passenger)) return;
        class_243 at = pos.method_1019(method_52533(passenger, dimensions, 1.0F)).method_1020(passenger.method_55668(this));
        passenger.method_5814(at.field_1352, at.field_1351, at.field_1350);
    }

    protected class_243 method_52533(class_1297 passenger, class_4048 dimensions, float scale) {
        return new class_243(0.0, dimensions.comp_2186(), 0.0);
    }

    public class_243 method_55668(class_1297 vehicle) { return class_243.field_1353; }

    public boolean method_48155() { return false; }

    // Removal and life
    public void method_5650(class_5529 reason) {
        if (removalReason == null) removalReason = reason;
        method_5772();
        // Minecraft dismounts the entity only when the stored reason destroys it and tells the
        // world to drop it; this stub always dismounts and notifies nothing.
        method_5848();
    }

    public void method_31472() { method_5650(class_5529.field_26999); }

    public boolean method_31481() { return removalReason != null; }

    @Nullable
    public class_5529 method_35049() { return removalReason; }

    public boolean method_5805() { return !method_31481(); }

    public boolean method_5643(class_1282 source, float amount) { return false; }

    public boolean method_5655() { return invulnerable; }

    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean method_5753() { return type.method_19946(); }

    public int method_20802() { return fireTicks; }

    public void method_20803(int ticks) { fireTicks = ticks; }

    public void method_5639(float seconds) {
        if (!method_5753()) fireTicks = Math.max(fireTicks, (int) (seconds * 20.0F));
    }

    public boolean method_5809() { return fireTicks > 0 && !method_5753(); }

    public void method_5711(byte status) { }

    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    public boolean method_5732() { return true; }

    public boolean method_5863() { return !method_31481(); }

    public boolean method_30948() { return false; }

    public boolean method_30949(class_1297 other) { return other.method_30948() && !method_5794(other); }

    public boolean method_5810() { return false; }

    public boolean method_49108() { return true; }

    public boolean method_5722(class_1297 other) { return false; }

    public boolean method_7325() { return false; }

    public boolean method_5687(int level) { return false; }

    public boolean method_5822(boolean allowVehicles) { return allowVehicles || !method_5765(); }

    public boolean method_61113(class_1937 from, class_1937 to) { return true; }

    public boolean method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch) {
        if (world == this.world) {
            method_5808(x, y, z, yaw, pitch);
            return true;
        }
        class_1297 copy = type.method_5883(world);
        if (copy == null) return false;
        copy.method_5651(method_5647(new class_2487()));
        copy.method_5808(x, y, z, yaw, pitch);
        method_5650(class_5529.field_27002);
        return world.method_8649(copy);
    }

    public class_3619 method_5657() { return class_3619.field_15974; }

    public void method_5837(class_3222 player) { }

    public void method_5742(class_3222 player) { }

    public class_1799 method_31480() { return class_1799.field_8037; }

    // Flags
    public boolean method_5767() { return invisible; }

    public void method_5648(boolean invisible) { this.invisible = invisible; }

    public boolean method_5715() { return sneaking; }

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    public boolean method_5624() { return sprinting; }

    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }

    public boolean method_5740() { return noGravity; }

    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    protected boolean method_5776() { return false; }

    protected void method_5801() { }

    public Set<String> method_5752() { return commandTags; }

    public boolean method_5780(String tag) { return commandTags.add(tag); }

    public boolean method_5738(String tag) { return commandTags.remove(tag); }

    @Nullable
    public class_2561 method_5797() { return customName; }

    public void method_5665(@Nullable class_2561 name) { customName = name; }

    public boolean method_16914() { return customName != null; }

    public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43471(type.method_5882()); }

    /**
     * Minecraft adds team formatting and a hover event to the display name; this stub returns the
     * plain name.
     */
    public class_2561 method_5476() { return method_5477(); }

    // Fluids
    public boolean method_5799() { return method_5692(class_3486.field_15517, 0.014); }

    public boolean method_5816() { return method_5799(); }

    public boolean method_5869() { return method_5799(); }

    public boolean method_5771() { return method_5692(class_3486.field_15518, 0.0); }

    protected boolean method_5876() { return method_5799(); }

    /**
     * Ignores speed and tests only the fluid in the block at the feet; Minecraft scans every block
     * the box overlaps and pushes the entity along the flow scaled by speed.
     */
    public boolean method_5692(class_6862<class_3611> tag, double speed) {
        return world != null && world.method_8316(method_24515()).method_15767(tag);
    }

    public boolean method_5675() { return true; }

    // Sounds and drops
    public class_3419 method_5634() { return class_3419.field_15254; }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        if (!silent) world.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, sound, method_5634(), volume, pitch);
    }

    protected void method_5712(class_2338 pos, class_2680 state) { }

    @Nullable
    public class_1542 method_5775(class_1799 stack) { return method_5699(stack, 0.0F); }

    @Nullable
    public class_1542 method_5699(class_1799 stack, float yOffset) {
        if (stack.method_7960() || world.field_9236) return null;
        class_1542 item = new class_1542(world, pos.field_1352, pos.field_1351 + yOffset, pos.field_1350, stack);
        item.method_6988();
        world.method_8649(item);
        return item;
    }

    // NBT
    public class_2487 method_5647(class_2487 nbt) {
        // Minecraft stores position, motion and rotation as lists under Pos, Motion and Rotation
        // and also writes air, custom name and tags, so only method_5651 here reads these flat
        // keys back.
        nbt.method_10549("PosX", pos.field_1352);
        nbt.method_10549("PosY", pos.field_1351);
        nbt.method_10549("PosZ", pos.field_1350);
        nbt.method_10549("MotionX", velocity.field_1352);
        nbt.method_10549("MotionY", velocity.field_1351);
        nbt.method_10549("MotionZ", velocity.field_1350);
        nbt.method_10548("Yaw", yaw);
        nbt.method_10548("Pitch", pitch);
        nbt.method_10548("FallDistance", field_6017);
        nbt.method_10569("Fire", fireTicks);
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_10556("NoGravity", noGravity);
        nbt.method_10556("Silent", silent);
        nbt.method_25927("UUID", uuid);
        method_5652(nbt);
        if (!passengers.isEmpty()) {
            class_2499 list = new class_2499();
            for (class_1297 passenger : passengers) {
                class_2487 tag = new class_2487();
                if (passenger.method_5662(tag)) list.add(tag);
            }
            if (!list.isEmpty()) nbt.method_10566("Passengers", list);
        }
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        method_5814(nbt.method_10574("PosX"), nbt.method_10574("PosY"), nbt.method_10574("PosZ"));
        method_18800(nbt.method_10574("MotionX"), nbt.method_10574("MotionY"), nbt.method_10574("MotionZ"));
        method_5710(nbt.method_10583("Yaw"), nbt.method_10583("Pitch"));
        field_6014 = pos.field_1352;
        field_6036 = pos.field_1351;
        field_5969 = pos.field_1350;
        field_6017 = nbt.method_10583("FallDistance");
        fireTicks = nbt.method_10550("Fire");
        onGround = nbt.method_10577("OnGround");
        invulnerable = nbt.method_10577("Invulnerable");
        noGravity = nbt.method_10577("NoGravity");
        silent = nbt.method_10577("Silent");
        if (nbt.method_25928("UUID")) uuid = nbt.method_25926("UUID");
        method_5749(nbt);
    }

    public boolean method_31746() { return (removalReason == null || !removalReason.method_31486()) && !method_5765() && type.method_5893(); }

    public boolean method_5662(class_2487 nbt) {
        if (method_31481() && removalReason.method_31486() || !type.method_5893()) return false;
        nbt.method_10582("id", class_1299.method_5890(type).toString());
        method_5647(nbt);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + pos.field_1352 + "," + pos.field_1351 + "," + pos.field_1350 + "]";
    }

    /**
     * Minecraft's reasons carry a second flag for saving, which its save checks test; this stub
     * has only the destroy flag, so method_31746 and method_5662 refuse only for a destroying
     * reason.
     */
    public enum class_5529 {
        field_26998(true), field_26999(true), field_27000(false), field_27002(false);

        private final boolean destroy;

        class_5529(boolean destroy) { this.destroy = destroy; }

        public boolean method_31486() { return destroy; }
    }
}
