// Stand-in for Minecraft's ClientConnection (class_2535): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2535 {
    private final boolean local;

    public class_2535(boolean local) {
        this.local = local;
    }

    public boolean method_10756() { return local; }
}
