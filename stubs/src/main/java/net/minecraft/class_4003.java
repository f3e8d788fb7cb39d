// Stand-in for Minecraft's SpriteBillboardParticle (class_4003): a particle textured with one atlas sprite.
package net.minecraft;

public abstract class class_4003 extends class_703 {
    private class_1058 sprite;

    protected class_4003(class_638 level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected void setSprite(class_1058 sprite) {
        this.sprite = sprite;
    }

    protected float getU0() {
        return sprite.minU();
    }

    protected float getU1() {
        return sprite.maxU();
    }

    protected float getV0() {
        return sprite.minV();
    }

    protected float getV1() {
        return sprite.maxV();
    }
}
