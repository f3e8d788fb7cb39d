// Stand-in for Minecraft's Items (class_1802): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * Only the items registered in this class exist in the item registry, where Minecraft's Items
 * registers every vanilla item.
 */
public final class class_1802 {
    public static final class_1792 field_20412 = register("cobblestone", new class_1747(class_2246.field_10445, new class_1792.class_1793()));
    public static final class_1792 field_33400 = register("item_33400", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_33401 = register("item_33401", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8046 = register("beef", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8175 = register("saddle", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8204 = register("filled_map", new class_1806(new class_1792.class_1793()));
    public static final class_1792 field_8209 = register("salmon", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8407 = register("map", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8429 = register("cod", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8469 = register("glass_bottle", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8493 = register("item_8493", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8504 = register("item_8504", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8529 = register("item_8529", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8574 = register("potion", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8687 = register("emerald", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8726 = register("item_8726", new class_1792(new class_1792.class_1793()));

    static {
        // Vanilla items looked up only by id: the Hooligan purchase rows, and the seeds of the parrot-food tag.
        for (String id : new String[] {"wheat", "carrot", "potato", "beetroot", "sweet_berries", "sugar_cane", "raw_iron",
                "copper_ingot", "coal", "leather", "rabbit_hide", "white_wool", "string", "bow", "shield", "iron_sword",
                "iron_axe", "leather_boots", "bread", "wheat_seeds"}) {
            register(id, new class_1792(new class_1792.class_1793()));
        }
        // The vanilla item tags that the mod reads, with their vanilla members among the items registered here.
        class_2370<class_1792> items = (class_2370<class_1792>) class_7923.field_41178;
        items.bindTagIds(class_3489.field_15527, "cod", "salmon");
        items.bindTagIds(class_3489.field_49955, "wheat_seeds");
    }

    private class_1802() {
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), item);
    }
}
