// Stand-in for Minecraft's ParticleManager (class_702): holds the live client particles and ticks them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_702 {
    private final List<class_703> particles = new ArrayList<>();

    public void add(class_703 particle) {
        particles.add(particle);
    }

    public void tick() {
        // Every particle is kept, unlike Minecraft's capped particle queues.
        for (class_703 particle : List.copyOf(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    public List<class_703> particles() {
        return particles;
    }
}
