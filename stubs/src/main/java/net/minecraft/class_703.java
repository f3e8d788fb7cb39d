// Stand-in for Minecraft's Particle (class_703): a client-side point with position, velocity and lifetime that the particle manager ticks.
package net.minecraft;

public abstract class class_703 {
    protected final class_638 level;
    protected final class_5819 random = class_5819.method_43047();
    protected double x;
    protected double y;
    protected double z;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    protected int lifetime = 20;
    protected boolean hasPhysics = true;
    private boolean removed;

    protected class_703(class_638 level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
    }

    /**
     * No gravity or drag is applied here, unlike the game's particle tick.
     */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        move(xd, yd, zd);
    }

    /**
     * Ignores hasPhysics and never collides with blocks, unlike the game's particle.
     */
    public void move(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    protected int getLightColor(float partialTick) {
        return class_761.method_23794(level, class_2338.method_49637(x, y, z));
    }

    public abstract void render(class_4588 buffer, class_4184 camera, float partialTick);

    public abstract class_3999 getRenderType();
}
