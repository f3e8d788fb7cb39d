/*
 * Declares the item registry as one shared instance and creates each item entry through
 * createLazy, passing an id and a supplier that builds the item. Weapons share one property
 * builder driven by their weapon definition, while shields, bolas and single-stack items set fixed
 * properties, and the platform implementation in BDAConstants builds the spawn eggs. Lookup
 * helpers map a shield variant number or a dragon species back to its entry. Static fields
 * initialize top to bottom, so INSTANCE has to come before every field that calls createLazy.
 */
package com.vallerel.common;

import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.item.BDAAxeItem;
import com.vallerel.common.item.BDAItemAttributes;
import com.vallerel.common.item.BDASwordItem;
import com.vallerel.common.item.BDAWeaponDefinitions;
import com.vallerel.common.item.BDAWeaponItem;
import com.vallerel.common.item.BolasItem;
import com.vallerel.common.item.DragonEggItem;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.item.HatchStickItem;
import com.vallerel.common.item.RoundShieldItem;
import com.vallerel.common.item.RoundShieldVariants;
import com.vallerel.common.item.TameStaffItem;
import com.vallerel.common.platform.PlatformRegistry;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9307;
import net.minecraft.class_9334;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class BDAItems extends PlatformRegistry<class_2378<class_1792>, class_5321<class_2378<class_1792>>, class_1792> {
    /**
     * Passed to method_7895 both for the single hooligan shield and for every numbered variant in
     * ROUND_SHIELDS.
     */
    public static final int SHIELD_DURABILITY = 2400;
    public static final int BOLAS_DURABILITY = 20;
    /**
     * Must stay above the entry fields. They call INSTANCE.createLazy during static
     * initialization, and a field declared lower down would still be null then, so initialization
     * would fail with a NullPointerException.
     */
    public static final BDAItems INSTANCE = new BDAItems();

    /**
     * Each weapon goes through the helper for its item class (plain BDAWeaponItem, BDASwordItem or
     * BDAAxeItem), and each helper feeds the same definition to both the properties and the
     * constructor.
     */
    public static final Entry<BDAWeaponItem> IRON_DAGGER = registerPlainWeapon(BDAWeaponDefinitions.IRON_DAGGER);
    public static final Entry<BDASwordItem> IRON_SWORD = registerSword(BDAWeaponDefinitions.IRON_SWORD);
    public static final Entry<BDAAxeItem> BATTLE_AXE = registerAxe(BDAWeaponDefinitions.BATTLE_AXE);
    public static final Entry<BDAWeaponItem> MACE = registerPlainWeapon(BDAWeaponDefinitions.MACE);
    public static final Entry<BDAWeaponItem> WAR_HAMMER = registerPlainWeapon(BDAWeaponDefinitions.WAR_HAMMER);
    public static final Entry<BDAAxeItem> HOOLIGAN_DOUBLE_AXE = registerAxe(BDAWeaponDefinitions.HOOLIGAN_DOUBLE_AXE);
    public static final Entry<BDAWeaponItem> HOOLIGAN_PIKE = registerPlainWeapon(BDAWeaponDefinitions.HOOLIGAN_PIKE);
    public static final Entry<BDAWeaponItem> HICCUPS_DAGGER = registerPlainWeapon(BDAWeaponDefinitions.HICCUPS_DAGGER);

    /**
     * Uses the RoundShieldItem constructor without a variant, so this entry sits outside the
     * numbered ROUND_SHIELDS list even though its durability and method_57349 setting match.
     */
    public static final Entry<RoundShieldItem> HOOLIGAN_ROUND_SHIELD = INSTANCE.createLazy("hooligan_round_shield", () -> new RoundShieldItem(new class_1792.class_1793().method_7895(SHIELD_DURABILITY).method_57349(class_9334.field_49619, class_9307.field_49404)));

    // Shield variants are numbered from 1; their ids are looked up at index variant - 1.
    public static final List<Entry<RoundShieldItem>> ROUND_SHIELDS = IntStream.rangeClosed(1, RoundShieldVariants.VARIANT_COUNT)
            .mapToObj(variant -> INSTANCE.createLazy(BDAContentDefinitions.ROUND_SHIELD_IDS.get(variant - 1), () ->
                    new RoundShieldItem(new class_1792.class_1793()
                            .method_7895(SHIELD_DURABILITY)
                            .method_57349(class_9334.field_49619, class_9307.field_49404),
                            variant)))
            .toList();

    /**
     * BOLAS_DURABILITY goes to method_7895 as the shield value does; the saddle, staff and stick
     * instead pass 1 to method_7889.
     */
    public static final Entry<BolasItem> HOOLIGAN_BOLAS = INSTANCE.createLazy("hooligan_bolas", () -> new BolasItem(new class_1792.class_1793().method_7895(BOLAS_DURABILITY)));
    public static final Entry<DragonSaddleItem> DRAGON_SADDLE = INSTANCE.createLazy("dragon_saddle", () -> new DragonSaddleItem(new class_1792.class_1793().method_7889(1)));
    public static final Entry<TameStaffItem> TAME_STAFF = INSTANCE.createLazy("tame_staff", () -> new TameStaffItem(new class_1792.class_1793().method_7889(1)));
    public static final Entry<HatchStickItem> HATCH_STICK = INSTANCE.createLazy("hatch_stick", () -> new HatchStickItem(new class_1792.class_1793().method_7889(1)));

    public static final Entry<DragonEggItem> NIGHT_FURY_EGG = registerDragonEgg("night_fury_egg", DragonBreedingRules.Species.NIGHT_FURY);
    public static final Entry<DragonEggItem> DEADLY_NADDER_EGG = registerDragonEgg("deadly_nadder_egg", DragonBreedingRules.Species.DEADLY_NADDER);
    public static final Entry<DragonEggItem> GRONCKLE_EGG = registerDragonEgg("gronckle_egg", DragonBreedingRules.Species.GRONCKLE);
    /**
     * Only the three egg fields above are in this list, in the same order as the cases in
     * dragonEgg; a new egg field is not included until it is added here.
     */
    public static final List<Entry<DragonEggItem>> DRAGON_EGGS = List.of(NIGHT_FURY_EGG, DEADLY_NADDER_EGG, GRONCKLE_EGG);

    /**
     * Each spawn egg passes its entity type as a supplier plus two colours, the first taken as
     * background and the second as highlight by the helper's parameters.
     */
    public static final Entry<class_1826> NIGHT_FURY_SPAWN_EGG = registerSpawnEgg("night_fury_spawn_egg", BDAEntities.DRAGON, 0x151923, 0x7FD44A);
    public static final Entry<class_1826> DEADLY_NADDER_SPAWN_EGG = registerSpawnEgg("deadly_nadder_spawn_egg", BDAEntities.DEADLY_NADDER, 0x2B7FA9, 0xF2C736);
    public static final Entry<class_1826> RED_DEATH_SPAWN_EGG = registerSpawnEgg("red_death_spawn_egg", BDAEntities.RED_DEATH, 0x28333A, 0xB7D0E2);
    /**
     * The boolean picks the child form: false here for adults, true on the next line.
     */
    public static final Entry<class_1826> HOOLIGAN_ADULT_SPAWN_EGG = registerHooliganSpawnEgg("hooligan_adult_spawn_egg", false, 0x5A3B32, 0x9A7466);
    public static final Entry<class_1826> HOOLIGAN_CHILD_SPAWN_EGG = registerHooliganSpawnEgg("hooligan_child_spawn_egg", true, 0x8E5F4F, 0xC4927C);
    public static final Entry<class_1826> CHICKEN_SPAWN_EGG = registerSpawnEgg("chicken_spawn_egg", BDAEntities.CHICKEN, 0xF0E4C5, 0xC7372F);
    public static final Entry<class_1826> SHEEP_SPAWN_EGG = registerSpawnEgg("sheep_spawn_egg", BDAEntities.SHEEP, 0xE7E7E7, 0x6B5544);
    public static final Entry<class_1826> YAK_SPAWN_EGG = registerSpawnEgg("yak_spawn_egg", BDAEntities.YAK, 0x4A2F22, 0xD1B27C);
    public static final Entry<class_1826> GRONCKLE_SPAWN_EGG = registerSpawnEgg("gronckle_spawn_egg", BDAEntities.GRONCKLE, 0x6C5840, 0xD08A35);
    public static final Entry<class_1826> SEAGULL_SPAWN_EGG = registerSpawnEgg("seagull_spawn_egg", BDAEntities.SEAGULL, 0xE8E8E2, 0xD7A03F);
    public static final Entry<class_1826> SONGBIRD_SPAWN_EGG = registerSpawnEgg("songbird_spawn_egg", BDAEntities.SONGBIRD, 0x8B5A36, 0xE6C65B);
    public static final Entry<class_1826> CROW_SPAWN_EGG = registerSpawnEgg("crow_spawn_egg", BDAEntities.CROW, 0x17191D, 0x595F69);
    /**
     * Holds the twelve spawn-egg fields declared above, written out by hand; a new spawn-egg field
     * is absent from this list until appended.
     */
    public static final List<Entry<class_1826>> SPAWN_EGGS = List.of(NIGHT_FURY_SPAWN_EGG, DEADLY_NADDER_SPAWN_EGG, RED_DEATH_SPAWN_EGG, HOOLIGAN_ADULT_SPAWN_EGG, HOOLIGAN_CHILD_SPAWN_EGG, CHICKEN_SPAWN_EGG, SHEEP_SPAWN_EGG, YAK_SPAWN_EGG, GRONCKLE_SPAWN_EGG, SEAGULL_SPAWN_EGG, SONGBIRD_SPAWN_EGG, CROW_SPAWN_EGG);

    /**
     * Private so INSTANCE is the only instance; hands class_7923.field_41178 and
     * class_7924.field_41197 to PlatformRegistry as the registry and its key.
     */
    private BDAItems() {
        super(class_7923.field_41178, class_7924.field_41197);
    }

    /**
     * Variants are numbered from 1 and each list entry captured its own variant, so variant 2
     * reads ROUND_SHIELDS index 1, the entry built with ROUND_SHIELD_IDS.get(1) and variant 2. A
     * number that isAssigned rejects throws IllegalArgumentException before the list is read; the
     * final get() takes the item out of the entry.
     */
    public static RoundShieldItem roundShield(int variant) {
        if (!RoundShieldVariants.isAssigned(variant)) {
            throw new IllegalArgumentException("Invalid round shield design " + variant);
        }
        return ROUND_SHIELDS.get(variant - 1).get();
    }

    private static Entry<BDAWeaponItem> registerPlainWeapon(BDAWeaponDefinitions.WeaponDefinition definition) {
        return INSTANCE.createLazy(definition.id(), () -> new BDAWeaponItem(createWeaponProperties(definition), definition));
    }

    private static Entry<BDASwordItem> registerSword(BDAWeaponDefinitions.WeaponDefinition definition) {
        return INSTANCE.createLazy(definition.id(), () -> new BDASwordItem(createWeaponProperties(definition), definition));
    }

    private static Entry<BDAAxeItem> registerAxe(BDAWeaponDefinitions.WeaponDefinition definition) {
        return INSTANCE.createLazy(definition.id(), () -> new BDAAxeItem(createWeaponProperties(definition), definition));
    }

    /**
     * Same shape as registerSpawnEgg, but calls createHooliganSpawnEgg, which takes the child flag
     * where the other factory takes an entity type supplier.
     */
    private static Entry<class_1826> registerHooliganSpawnEgg(String id, boolean child, int backgroundColor, int highlightColor) {
        return INSTANCE.createLazy(id, () -> BDAConstants.implementation.createHooliganSpawnEgg(child, backgroundColor, highlightColor, new class_1792.class_1793()));
    }

    /**
     * The type supplier is handed on without being called, so the entity type is not read while
     * this class initializes.
     */
    private static Entry<class_1826> registerSpawnEgg(String id, Supplier<? extends class_1299<? extends class_1308>> typeSupplier, int backgroundColor, int highlightColor) {
        return INSTANCE.createLazy(id, () -> BDAConstants.implementation.createSpawnEgg(typeSupplier, backgroundColor, highlightColor, new class_1792.class_1793()));
    }

    /**
     * A switch expression over the enum with no default, so adding a Species constant stops this
     * compiling until a case is written; each case returns the existing static entry rather than
     * creating one.
     */
    public static Entry<DragonEggItem> dragonEgg(DragonBreedingRules.Species species) {
        return switch (species) {
            case NIGHT_FURY -> NIGHT_FURY_EGG;
            case DEADLY_NADDER -> DEADLY_NADDER_EGG;
            case GRONCKLE -> GRONCKLE_EGG;
        };
    }

    /**
     * BDABlocks.dragonEgg(species).get() runs inside the supplier, so the matching egg block is
     * looked up only when the item is built and must be available by then.
     */
    private static Entry<DragonEggItem> registerDragonEgg(String id, DragonBreedingRules.Species species) {
        return INSTANCE.createLazy(id, () -> new DragonEggItem(
                BDABlocks.dragonEgg(species).get(),
                species,
                new class_1792.class_1793().method_7889(1)
        ));
    }

    /**
     * Sets durability and rarity from the definition and passes the value built by
     * BDAItemAttributes.create, after method_58423(false), to method_57348.
     */
    private static class_1792.class_1793 createWeaponProperties(BDAWeaponDefinitions.WeaponDefinition definition) {
        return new class_1792.class_1793()
                .method_7895(definition.durability())
                .method_7894(definition.rarity())
                .method_57348(BDAItemAttributes.create(definition).method_58423(false));
    }
}
