// Stand-in for Minecraft's ServerTask (class_3738): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_3738 implements Runnable {
    private final int creationTicks;
    private final Runnable runnable;

    public class_3738(int creationTicks, Runnable runnable) {
        this.creationTicks = creationTicks;
        this.runnable = runnable;
    }

    public int getCreationTicks() {
        return creationTicks;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
