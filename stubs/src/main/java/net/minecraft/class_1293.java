// Stand-in for Minecraft's StatusEffectInstance (class_1293): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> type;
    private int duration;
    private int amplifier;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles) {
        this(type, duration, amplifier, ambient, showParticles, showParticles);
    }

    /**
     * The ambient, particle and icon flags are ignored; Minecraft's StatusEffectInstance keeps
     * them, and its upgrade merges them too.
     */
    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_6880<class_1291> method_5579() { return type; }

    public int method_5578() { return amplifier; }

    public boolean method_48559() { return duration == -1; }

    public boolean method_5590(class_1293 other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && !method_48559() && (other.method_48559() || other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }

    public boolean method_5585(class_1309 entity, Runnable overwriteCallback) {
        if (method_48559()) return true;
        if (duration <= 0) return false;
        if (type.comp_349().method_5552(duration, amplifier) && !type.comp_349().method_5572(entity, amplifier)) return false;
        duration--;
        return duration > 0;
    }
}
