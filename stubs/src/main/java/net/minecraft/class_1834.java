// Stand-in for Minecraft's ToolMaterials (class_1834): the members this mod calls, with plain behaviour.
package net.minecraft;

public enum class_1834 implements class_1832 {
    /**
     * Only the iron material exists here, whereas vanilla Minecraft defines the other tiers too.
     */
    field_8923("incorrect_for_iron_tool", 250, 6.0F, 2.0F, 14);

    private final String inverseTag;
    private final int durability;
    private final float miningSpeed;
    private final float attackDamage;
    private final int enchantability;

    class_1834(String inverseTag, int durability, float miningSpeed, float attackDamage, int enchantability) {
        this.inverseTag = inverseTag;
        this.durability = durability;
        this.miningSpeed = miningSpeed;
        this.attackDamage = attackDamage;
        this.enchantability = enchantability;
    }

    @Override
    public int method_8025() {
        return durability;
    }

    @Override
    public float method_8027() {
        return miningSpeed;
    }

    @Override
    public float method_8028() {
        return attackDamage;
    }

    @Override
    public class_6862<class_2248> method_58419() {
        return class_6862.method_40092(class_7924.field_41254, class_2960.method_60656(inverseTag));
    }

    @Override
    public int method_8026() {
        return enchantability;
    }

    @Override
    public class_1856 method_8023() {
        return class_1856.method_8091(class_1802.field_8620);
    }
}
