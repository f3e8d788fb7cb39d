// Stand-in for Minecraft's BlockSoundGroup (class_2498): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_2498(float volume, float pitch) {
    public static final class_2498 field_11547 = new class_2498(1.0F, 1.0F);
    public static final class_2498 field_22149 = new class_2498(1.0F, 1.0F);
}
