// Stand-in for Minecraft's SpawnEggItem (class_1826): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1826 extends class_1792 {
    private final class_1299<?> type;
    private final int primaryColor;
    private final int secondaryColor;

    public class_1826(class_1299<? extends class_1308> type, int primaryColor, int secondaryColor, class_1793 settings) {
        super(settings);
        this.type = type;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    public class_1299<?> method_8015(class_1799 stack) {
        return type;
    }

    public boolean method_8018(class_1799 stack, class_1299<?> type) {
        return method_8015(stack) == type;
    }

    /** On the server: creates the egg's entity on the clicked face, initialises it as an egg spawn (field_16465), adds it and uses up one egg. */
    @Override
    public class_1269 method_7884(class_1838 context) {
        if (!(context.method_8045() instanceof class_3218 world)) return class_1269.field_5812;
        class_1799 stack = context.method_8041();
        // This always spawns on the neighbouring block, whereas vanilla Minecraft also spawns
        // inside blocks without collision and sets spawners.
        class_2338 pos = context.method_8037().method_10093(context.getHitResult().method_17780());
        class_1297 entity = method_8015(stack).method_5883(world);
        if (entity == null) return class_1269.field_5811;
        entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, world.field_9229.method_43057() * 360.0F, 0.0F);
        if (entity instanceof class_1308 mob) mob.method_5943(world, world.method_8404(pos), class_3730.field_16465, null);
        if (!world.method_8649(entity)) return class_1269.field_5811;
        stack.method_7934(1);
        return class_1269.field_21466;
    }
}
