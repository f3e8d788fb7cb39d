// Stand-in for Minecraft's AbuseReportContext (class_7574): there is never an unsent report, so leaving goes straight on.
package net.minecraft;

public class class_7574 {
    public void method_46552(class_310 client, class_437 parent, Runnable callback, boolean quitting) {
        callback.run();
    }
}
