// Stand-in for Minecraft's MinecraftClient (class_310): one plain client holding its world, player, options, window, screen and HUD.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;
    public class_638 field_1687;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_312 field_1729 = new class_312();
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_702 field_1713 = new class_702();
    public final class_329 field_1705 = new class_329();
    private final class_1041 window;
    private final class_1144 soundManager = new class_1144();
    private final class_1142 musicTracker = new class_1142(this);
    private final class_1060 textureManager = new class_1060();
    private final class_918 itemRenderer = new class_918();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_7574 abuseReportContext = new class_7574();
    private final class_3300 resourceManager;
    private class_1132 server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean paused;

    public class_310() {
        this.window = new class_1041(854, 480, 2.0D);
        this.resourceManager = class_6860.fromClasspath(class_3264.field_14188);
        instance = this;
    }

    /**
     * Unlike Minecraft's getter, which returns the stored client even when it is null, this builds
     * a client on its first call.
     */
    public static class_310 method_1551() {
        if (instance == null) new class_310();
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void method_1574() {
        runTasks();
        // The client world's clock advances, and its entities tick, with each unpaused tick.
        if (field_1687 != null && !paused) {
            field_1687.time++;
            field_1687.timeOfDay++;
            field_1687.method_18116();
        }
        if (field_1755 != null) field_1755.method_25393();
        field_1713.tick();
        musicTracker.method_18669();
        soundManager.method_18670(paused);
    }

    public void method_18097(class_638 world) {
        this.field_1687 = world;
        if (world == null) {
            field_1724 = null;
            server = null;
        }
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) {
            field_1729.method_1610();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        } else {
            field_1729.method_1612();
        }
        // Pausing is set here only, on each screen change; Minecraft works it out again every
        // frame.
        paused = screen != null && screen.method_25421() && method_1542();
    }

    public boolean method_1493() {
        return paused;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public class_7574 method_44377() {
        return abuseReportContext;
    }

    /**
     * Always the player; Minecraft returns its own camera entity, which can differ from the
     * player, as when spectating.
     */
    public class_1297 method_1560() {
        return field_1724;
    }

    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    public void setServer(class_1132 server) {
        this.server = server;
    }

    public class_1132 method_1576() {
        return server;
    }

    public boolean method_1496() {
        return server != null;
    }

    public boolean method_1542() {
        return server != null;
    }
}
