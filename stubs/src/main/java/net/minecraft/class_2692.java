// Stand-in for Minecraft's VehicleMoveS2CPacket (class_2692): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2692 implements class_2596<Object> {
    private final double x, y, z;
    private final float yaw, pitch;

    public class_2692(class_1297 vehicle) {
        this.x = vehicle.method_23317();
        this.y = vehicle.method_23318();
        this.z = vehicle.method_23321();
        this.yaw = vehicle.method_36454();
        this.pitch = vehicle.method_36455();
    }
}
