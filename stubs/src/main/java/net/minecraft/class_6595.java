// Stand-in for Minecraft's SaveVersion (class_6595): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_6595(int method_38494, String series) {
    public boolean method_38490() { return !"main".equals(series); }
}
