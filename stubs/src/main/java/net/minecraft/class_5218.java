// Stand-in for Minecraft's WorldSavePath (class_5218): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_5218(String method_27423) {
    public static final class_5218 field_24188 = new class_5218(".");
    public static final class_5218 field_24182 = new class_5218("playerdata");
    public static final class_5218 field_24184 = new class_5218("level.dat");
    public static final class_5218 field_38978 = new class_5218("level.dat_old");
}
