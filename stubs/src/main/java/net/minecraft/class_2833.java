// Stand-in for Minecraft's VehicleMoveC2SPacket (class_2833): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2833 implements class_2596<Object> {
    private final double x, y, z;
    private final float yaw, pitch;

    public class_2833(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public class_2833(class_1297 vehicle) {
        this(vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321(), vehicle.method_36454(), vehicle.method_36455());
    }

    public double method_12279() { return x; }

    public double method_12280() { return y; }

    public double method_12276() { return z; }

    public float method_12281() { return yaw; }

    public float method_12277() { return pitch; }
}
