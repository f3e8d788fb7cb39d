/*
 * Declares each custom class_1299 as a lazy PlatformRegistry entry, each paired with a class_2960
 * key from BDAResource.resource. Every supplier configures a class_1299.class_1300 builder, and
 * all but the bolas projectile hand it, with its key, to
 * BDAConstants.implementation.buildEntityType. Keys and INSTANCE are evaluated during static
 * initialization, while the builder chains run only when a supplier is invoked. registerAttributes
 * then pairs fourteen of the twenty-one entries with attribute values for a consumer the caller
 * supplies.
 */
package com.vallerel.common;

import com.vallerel.common.entity.animal.BDAChicken;
import com.vallerel.common.entity.animal.BDASheep;
import com.vallerel.common.entity.animal.Crow;
import com.vallerel.common.entity.animal.Seagull;
import com.vallerel.common.entity.animal.Songbird;
import com.vallerel.common.entity.animal.Yak;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.boss.RedDeathHitboxEntity;
import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.entity.projectile.BolasProjectile;
import com.vallerel.common.entity.projectile.DeadlyNadderFireProjectile;
import com.vallerel.common.entity.projectile.DeadlyNadderSpikeProjectile;
import com.vallerel.common.entity.projectile.GronckleLavaProjectile;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;
import com.vallerel.common.entity.projectile.RedDeathLavaProjectile;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.platform.PlatformRegistry;

import java.util.function.BiConsumer;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5132;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class BDAEntities extends PlatformRegistry<class_2378<class_1299<?>>, class_5321<class_2378<class_1299<?>>>, class_1299<?>> {

    /**
     * Must stay above every entry, since each entry initializer calls INSTANCE.createLazy during
     * static initialization and would find INSTANCE still null if it came later.
     */
    public static final BDAEntities INSTANCE = new BDAEntities();

    private BDAEntities() {
        // Hands the superclass two static fields, one from class_7923 and one from class_7924, as
        // BDAEffects does with its own pair.
        super(class_7923.field_41177, class_7924.field_41266);
    }

    /**
     * Each key is evaluated while the class initializes, because its entry's createLazy arguments
     * read it outside the lambda. A key must therefore be declared above the entry that uses it.
     */
    public static final class_2960 DRAGON_KEY = BDAResource.resource("dragon");
    /**
     * The lambda body runs only when the supplier is invoked, so BDAConstants.implementation is
     * read then and must be assigned by that time. This entry and the next three pass their key's
     * method_12832() to createLazy, while the entries from CHICKEN on pass the key itself.
     */
    public static final PlatformRegistry.Entry<class_1299<DragonEntity>> DRAGON = INSTANCE.createLazy(DRAGON_KEY.method_12832(), () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(DragonEntity::new, class_1311.field_6294).method_17687(3.2f, 2.4f).method_27299(16).method_27300(2), DRAGON_KEY));
    public static final class_2960 DEADLY_NADDER_KEY = BDAResource.resource("deadly_nadder");
    public static final PlatformRegistry.Entry<class_1299<DeadlyNadderEntity>> DEADLY_NADDER = INSTANCE.createLazy(DEADLY_NADDER_KEY.method_12832(), () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(DeadlyNadderEntity::new, class_1311.field_6294).method_17687(2.8f, 2.25f).method_27299(32).method_27300(2), DEADLY_NADDER_KEY));
    public static final class_2960 RED_DEATH_KEY = BDAResource.resource("red_death");
    /**
     * RED_DEATH is the only entry built with class_1311.field_6302. The other creatures use
     * field_6294, and the hitbox and the projectiles use field_17715.
     */
    public static final PlatformRegistry.Entry<class_1299<RedDeathEntity>> RED_DEATH = INSTANCE.createLazy(RED_DEATH_KEY.method_12832(), () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(RedDeathEntity::new, class_1311.field_6302).method_17687(6.0F, 6.0F).method_19947().method_27299(64).method_27300(1), RED_DEATH_KEY));
    public static final class_2960 RED_DEATH_HITBOX_KEY = BDAResource.resource("red_death_hitbox");
    /**
     * Shares field_17715 with the projectiles, is the only chain that calls method_5901, and
     * passes 10 to method_27300, where every other caller passes 1 or 2. registerAttributes gives
     * it no attributes.
     */
    public static final PlatformRegistry.Entry<class_1299<RedDeathHitboxEntity>> RED_DEATH_HITBOX = INSTANCE.createLazy(RED_DEATH_HITBOX_KEY.method_12832(), () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(RedDeathHitboxEntity::new, class_1311.field_17715).method_17687(5.5F, 5.5F).method_5904().method_5901().method_19947().method_27299(16).method_27300(10), RED_DEATH_HITBOX_KEY));
    public static final class_2960 CHICKEN_KEY = BDAResource.resource("chicken");
    public static final PlatformRegistry.Entry<class_1299<BDAChicken>> CHICKEN = INSTANCE.createLazy(CHICKEN_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(BDAChicken::new, class_1311.field_6294).method_17687(0.7f, 0.9f), CHICKEN_KEY));
    public static final class_2960 SHEEP_KEY = BDAResource.resource("sheep");
    public static final PlatformRegistry.Entry<class_1299<BDASheep>> SHEEP = INSTANCE.createLazy(SHEEP_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(BDASheep::new, class_1311.field_6294).method_17687(0.9f, 1.4f), SHEEP_KEY));
    public static final class_2960 YAK_KEY = BDAResource.resource("yak");
    public static final PlatformRegistry.Entry<class_1299<Yak>> YAK = INSTANCE.createLazy(YAK_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(Yak::new, class_1311.field_6294).method_17687(1.6f, 1.8f), YAK_KEY));
    public static final class_2960 SEAGULL_KEY = BDAResource.resource("seagull");
    /**
     * CHICKEN, SHEEP and YAK stop at method_17687, while SEAGULL, SONGBIRD and CROW also call
     * method_27299(8).
     */
    public static final PlatformRegistry.Entry<class_1299<Seagull>> SEAGULL = INSTANCE.createLazy(SEAGULL_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(Seagull::new, class_1311.field_6294).method_17687(0.65f, 0.65f).method_27299(8), SEAGULL_KEY));
    public static final class_2960 SONGBIRD_KEY = BDAResource.resource("songbird");
    public static final PlatformRegistry.Entry<class_1299<Songbird>> SONGBIRD = INSTANCE.createLazy(SONGBIRD_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(Songbird::new, class_1311.field_6294).method_17687(0.4f, 0.45f).method_27299(8), SONGBIRD_KEY));
    public static final class_2960 CROW_KEY = BDAResource.resource("crow");
    public static final PlatformRegistry.Entry<class_1299<Crow>> CROW = INSTANCE.createLazy(CROW_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(Crow::new, class_1311.field_6294).method_17687(0.55f, 0.6f).method_27299(8), CROW_KEY));
    public static final class_2960 HOOLIGAN_ADULT_MALE_KEY = BDAResource.resource("hooligan_adult_male");
    /**
     * All four hooligan entries build HooliganEntity and differ in the factory method reference
     * passed to method_5903. The adults pass 0.6f, 1.8f and 1.67f and the children pass 0.48f,
     * 1.35f and 0.995f, with method_27299(10) for all four.
     */
    public static final PlatformRegistry.Entry<class_1299<HooliganEntity>> HOOLIGAN_ADULT_MALE = INSTANCE.createLazy(HOOLIGAN_ADULT_MALE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(HooliganEntity::adultMale, class_1311.field_6294).method_17687(0.6f, 1.8f).method_55687(1.67f).method_27299(10), HOOLIGAN_ADULT_MALE_KEY));
    public static final class_2960 HOOLIGAN_ADULT_FEMALE_KEY = BDAResource.resource("hooligan_adult_female");
    public static final PlatformRegistry.Entry<class_1299<HooliganEntity>> HOOLIGAN_ADULT_FEMALE = INSTANCE.createLazy(HOOLIGAN_ADULT_FEMALE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(HooliganEntity::adultFemale, class_1311.field_6294).method_17687(0.6f, 1.8f).method_55687(1.67f).method_27299(10), HOOLIGAN_ADULT_FEMALE_KEY));
    public static final class_2960 HOOLIGAN_CHILD_MALE_KEY = BDAResource.resource("hooligan_child_male");
    public static final PlatformRegistry.Entry<class_1299<HooliganEntity>> HOOLIGAN_CHILD_MALE = INSTANCE.createLazy(HOOLIGAN_CHILD_MALE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(HooliganEntity::childMale, class_1311.field_6294).method_17687(0.48f, 1.35f).method_55687(0.995f).method_27299(10), HOOLIGAN_CHILD_MALE_KEY));
    public static final class_2960 HOOLIGAN_CHILD_FEMALE_KEY = BDAResource.resource("hooligan_child_female");
    public static final PlatformRegistry.Entry<class_1299<HooliganEntity>> HOOLIGAN_CHILD_FEMALE = INSTANCE.createLazy(HOOLIGAN_CHILD_FEMALE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(HooliganEntity::childFemale, class_1311.field_6294).method_17687(0.48f, 1.35f).method_55687(0.995f).method_27299(10), HOOLIGAN_CHILD_FEMALE_KEY));
    public static final class_2960 GRONCKLE_KEY = BDAResource.resource("gronckle");
    /**
     * Follows the DRAGON and DEADLY_NADDER pattern of method_27300(2) after method_27299, here
     * with 12.
     */
    public static final PlatformRegistry.Entry<class_1299<GronckleEntity>> GRONCKLE = INSTANCE.createLazy(GRONCKLE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(GronckleEntity::new, class_1311.field_6294).method_17687(2.35f, 1.85f).method_27299(12).method_27300(2), GRONCKLE_KEY));
    public static final class_2960 BOLAS_PROJECTILE_KEY = BDAResource.resource("bolas_projectile");
    /**
     * The only entry not handed to BDAConstants.implementation.buildEntityType. Its supplier
     * finishes the builder itself with method_5905 on the key's string form, so it does not need
     * the implementation to be assigned. The explicit <BolasProjectile> type argument fixes
     * method_5903's type parameter.
     */
    public static final PlatformRegistry.Entry<class_1299<BolasProjectile>> BOLAS_PROJECTILE = INSTANCE.createLazy(BOLAS_PROJECTILE_KEY, () -> class_1299.class_1300.<BolasProjectile>method_5903(BolasProjectile::new, class_1311.field_17715).method_5904().method_17687(0.25f, 0.25f).method_27299(8).method_27300(1).method_5905(BOLAS_PROJECTILE_KEY.toString()));
    public static final class_2960 NIGHT_FURY_PLASMA_PROJECTILE_KEY = BDAResource.resource("night_fury_plasma");
    /**
     * The plasma, Gronckle lava, Red Death lava and Deadly Nadder fire entries all call
     * method_5904 and pass 32 to method_27299 and 1 to method_27300.
     */
    public static final PlatformRegistry.Entry<class_1299<NightFuryPlasmaProjectile>> NIGHT_FURY_PLASMA_PROJECTILE = INSTANCE.createLazy(NIGHT_FURY_PLASMA_PROJECTILE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(NightFuryPlasmaProjectile::new, class_1311.field_17715).method_5904().method_17687(0.65f, 0.65f).method_27299(32).method_27300(1), NIGHT_FURY_PLASMA_PROJECTILE_KEY));
    public static final class_2960 GRONCKLE_LAVA_PROJECTILE_KEY = BDAResource.resource("gronckle_lava");
    public static final PlatformRegistry.Entry<class_1299<GronckleLavaProjectile>> GRONCKLE_LAVA_PROJECTILE = INSTANCE.createLazy(GRONCKLE_LAVA_PROJECTILE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(GronckleLavaProjectile::new, class_1311.field_17715).method_5904().method_17687(0.55f, 0.55f).method_27299(32).method_27300(1), GRONCKLE_LAVA_PROJECTILE_KEY));
    public static final class_2960 RED_DEATH_LAVA_PROJECTILE_KEY = BDAResource.resource("red_death_lava");
    /**
     * Calls method_19947 as RED_DEATH and RED_DEATH_HITBOX do; no other entry calls it.
     */
    public static final PlatformRegistry.Entry<class_1299<RedDeathLavaProjectile>> RED_DEATH_LAVA_PROJECTILE = INSTANCE.createLazy(RED_DEATH_LAVA_PROJECTILE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(RedDeathLavaProjectile::new, class_1311.field_17715).method_5904().method_17687(1.25f, 1.25f).method_19947().method_27299(32).method_27300(1), RED_DEATH_LAVA_PROJECTILE_KEY));
    public static final class_2960 DEADLY_NADDER_FIRE_PROJECTILE_KEY = BDAResource.resource("deadly_nadder_fire");
    public static final PlatformRegistry.Entry<class_1299<DeadlyNadderFireProjectile>> DEADLY_NADDER_FIRE_PROJECTILE = INSTANCE.createLazy(DEADLY_NADDER_FIRE_PROJECTILE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(DeadlyNadderFireProjectile::new, class_1311.field_17715).method_5904().method_17687(0.32f, 0.32f).method_27299(32).method_27300(1), DEADLY_NADDER_FIRE_PROJECTILE_KEY));
    public static final class_2960 DEADLY_NADDER_SPIKE_PROJECTILE_KEY = BDAResource.resource("deadly_nadder_spike");
    /**
     * The only projectile without method_5904 in its chain.
     */
    public static final PlatformRegistry.Entry<class_1299<DeadlyNadderSpikeProjectile>> DEADLY_NADDER_SPIKE_PROJECTILE = INSTANCE.createLazy(DEADLY_NADDER_SPIKE_PROJECTILE_KEY, () -> BDAConstants.implementation.buildEntityType(class_1299.class_1300.method_5903(DeadlyNadderSpikeProjectile::new, class_1311.field_17715).method_17687(0.18f, 0.18f).method_27299(32).method_27300(1), DEADLY_NADDER_SPIKE_PROJECTILE_KEY));

    /**
     * Passes fourteen entries to pConsumer in declaration order, each with the result of its
     * entity class's static attribute method; RED_DEATH_HITBOX and the six projectiles are left
     * out. The consumer only accepts class_1299 values whose type argument extends class_1309,
     * which every entity listed here must satisfy to compile.
     */
    public void registerAttributes(BiConsumer<class_1299<? extends class_1309>, class_5132.class_5133> pConsumer) {
        pConsumer.accept(DRAGON.get(), DragonEntity.createAttributes());
        pConsumer.accept(DEADLY_NADDER.get(), DeadlyNadderEntity.createAttributes());
        pConsumer.accept(RED_DEATH.get(), RedDeathEntity.createAttributes());
        // CHICKEN, SHEEP and YAK call method_26882, method_26893 and method_26883 through their
        // own class names, while the other entries call createAttributes or a hooligan variant.
        pConsumer.accept(CHICKEN.get(), BDAChicken.method_26882());
        pConsumer.accept(SHEEP.get(), BDASheep.method_26893());
        pConsumer.accept(YAK.get(), Yak.method_26883());
        pConsumer.accept(SEAGULL.get(), Seagull.createAttributes());
        pConsumer.accept(SONGBIRD.get(), Songbird.createAttributes());
        pConsumer.accept(CROW.get(), Crow.createAttributes());
        // Both adult hooligan entries use createAdultAttributes and both child entries use
        // createChildAttributes, so the male and female entries of one age get the same builder
        // method.
        pConsumer.accept(HOOLIGAN_ADULT_MALE.get(), HooliganEntity.createAdultAttributes());
        pConsumer.accept(HOOLIGAN_ADULT_FEMALE.get(), HooliganEntity.createAdultAttributes());
        pConsumer.accept(HOOLIGAN_CHILD_MALE.get(), HooliganEntity.createChildAttributes());
        pConsumer.accept(HOOLIGAN_CHILD_FEMALE.get(), HooliganEntity.createChildAttributes());
        pConsumer.accept(GRONCKLE.get(), GronckleEntity.createAttributes());
    }
}
