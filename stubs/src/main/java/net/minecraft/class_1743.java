// Stand-in for Minecraft's AxeItem (class_1743): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1743 extends class_1831 {
    public class_1743(class_1832 material, class_1793 settings) {
        super(material, settings);
    }

    @Override
    public void method_59978(class_1799 stack, class_1309 target, class_1309 attacker) {
        stack.method_7970(2, attacker, class_1304.field_6173);
    }
}
