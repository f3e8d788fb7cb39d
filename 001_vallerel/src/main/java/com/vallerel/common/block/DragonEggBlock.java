/*
 * Block for one dragon species' egg. It pairs a per-species box shape and a HATCH_STAGE state
 * property with a DragonEggBlockEntity that holds the payload, the owner and the incubation state.
 * Placement hands the species and the placer's id to that entity. Using the block claims an owner
 * if none is set and shows the incubation percent and state. Three hooks (method_9612,
 * method_9556, method_9536) each ask the entity to beginControlledRelease; when it agrees, its
 * itemPayload becomes a stack of the species' DragonEggItem, spawned through spawnControlledDrop.
 * Default loot is empty, so those hooks are this block's only source of dropped eggs.
 */
package com.vallerel.common.block;

import com.vallerel.common.BDABlockEntities;
import com.vallerel.common.BDAItems;
import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.item.DragonEggItem;
import com.vallerel.common.item.HatchStickItem;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_5558;
import net.minecraft.class_8567;
import net.minecraft.class_9062;

import org.jetbrains.annotations.Nullable;

/**
 * Egg shell shared by all species.
 * Species identity is block identity only; incubation identity and payload live in BlockEntity.
 */
public final class DragonEggBlock extends class_2237 {
    /**
     * Integer block-state property named hatch_stage with bounds 0 and 3; the constructor's
     * default state sets it to 0.
     */
    public static final class_2758 HATCH_STAGE = class_2758.method_11867("hatch_stage", 0, 3);
    private final class_265 shape;
    /**
     * Fixed at construction; it picks the DragonEggItem used for drops and pick stacks and is
     * handed to the block entity on placement.
     */
    private final DragonBreedingRules.Species species;
    private final MapCodec<DragonEggBlock> codec;

    public DragonEggBlock(DragonBreedingRules.Species species, class_2251 properties) {
        super(properties);
        this.species = species;
        // The switch expression has no default branch, so it must list every Species constant.
        // Example: GRONCKLE gives 10, a lower box than NIGHT_FURY's 13.
        double height = switch (species) {
            case NIGHT_FURY -> 13;
            case DEADLY_NADDER -> 15;
            case GRONCKLE -> 10;
        };
        // Box from 3 to 13 on both horizontal axes and from 0 to the species height vertically,
        // built once and returned by method_9530 for every state and position.
        this.shape = method_9541(3, 0, 3, 13, height, 13);
        // The codec captures this block's species, so every block it rebuilds keeps that species
        // and only takes the new properties.
        this.codec = method_54094(properties1 -> new DragonEggBlock(species, properties1));
        // The default state's HATCH_STAGE of 0 depends on method_9515 registering the property.
        this.method_9590(this.method_9564().method_11657(HATCH_STAGE, 0));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return codec;
    }

    public DragonBreedingRules.Species species() {
        return species;
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
        return shape;
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        // The egg may stay only where the state at pos.method_10074() reports method_26206 true
        // for the class_2350.field_11036 face.
        return level.method_8320(pos.method_10074()).method_26206(level, pos.method_10074(), class_2350.field_11036);
    }

    @Override
    protected void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 neighborBlock,
                               class_2338 neighborPos, boolean movedByPiston) {
        super.method_9612(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Continues only when level.field_9236 is false and state.method_26184(level, pos) returns
        // false.
        if (level.field_9236 || state.method_26184(level, pos)) return;
        DragonEggItem item = BDAItems.dragonEgg(species).get();
        var blockEntity = level.method_8321(pos);
        if (blockEntity instanceof DragonEggBlockEntity egg) {
            // The recovery stack is built from the payload first. Nothing drops unless
            // beginControlledRelease returns true, and the drop spawns only if method_8650 then
            // returns true.
            class_1799 recovery = item.createStack(egg.itemPayload());
            if (!egg.beginControlledRelease((class_3218) level)) return;
            if (level.method_8650(pos, false)) {
                spawnControlledDrop((class_3218) level, pos, recovery, egg.controlledDropId().orElse(null));
            }
        }
    }

    @Override
    public void method_9556(class_1937 level, class_1657 player, class_2338 pos, class_2680 state,
                               @org.jetbrains.annotations.Nullable class_2586 blockEntity, class_1799 tool) {
        super.method_9556(level, player, pos, state, blockEntity, tool);
        // The checks short-circuit in order, so beginControlledRelease is never called on a level
        // that is not a class_3218, for another kind of block entity, or when the player's
        // method_31549().field_7477 is set; in those cases no egg item is spawned here.
        if (!(level instanceof class_3218 serverLevel)
            || !(blockEntity instanceof DragonEggBlockEntity egg)
            || player.method_31549().field_7477
            || !egg.beginControlledRelease(serverLevel)) return;

        DragonEggItem item = BDAItems.dragonEgg(species).get();
        spawnControlledDrop(serverLevel, pos, item.createStack(egg.itemPayload()), egg.controlledDropId().orElse(null));
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState,
                               boolean movedByPiston) {
        // Skipped when newState keeps this same block, so a HATCH_STAGE change alone never
        // releases the egg; the lookup through method_8321 is made before super.method_9536 runs.
        if (!state.method_27852(newState.method_26204())
            && level instanceof class_3218 serverLevel
            && level.method_8321(pos) instanceof DragonEggBlockEntity egg
            && egg.beginControlledRelease(serverLevel)) {
            DragonEggItem item = BDAItems.dragonEgg(species).get();
            spawnControlledDrop(serverLevel, pos, item.createStack(egg.itemPayload()), egg.controlledDropId().orElse(null));
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state,
                               @org.jetbrains.annotations.Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        if (!level.field_9236 && level.method_8321(pos) instanceof DragonEggBlockEntity egg) {
            // Records the species and, when the placer is a class_1657, its method_5667() id; any
            // other placer, or none, passes null.
            egg.acceptPlacement(species, placer instanceof class_1657 player ? player.method_5667() : null);
        }
    }

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level,
                                           class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // A HatchStickItem in hand returns field_47732 at once and skips the superclass handling;
        // any other stack goes to super.
        if (stack.method_7909() instanceof HatchStickItem) return class_9062.field_47732;
        return super.method_55765(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                          class_1657 player, class_3965 hit) {
        // With field_9236 false, this claims the egg for this player only when it has no owner
        // yet. It then sends a status text built from the incubation percent and a translation key
        // ending in the state's serializedName.
        if (!level.field_9236 && level.method_8321(pos) instanceof DragonEggBlockEntity egg) {
            egg.claimOwnerIfMissing(player.method_5667());
            player.method_7353(class_2561.method_43469(
                "block.bda.dragon_egg.status",
                egg.incubationPercent(),
                class_2561.method_43471("block.bda.dragon_egg.state." + egg.incubationState().serializedName())
            ), true);
        }
        // The result depends only on level.field_9236, not on whether a message was sent.
        return class_1269.method_29236(level.field_9236);
    }

    @Override
    protected java.util.List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        // The empty loot list means eggs leave the world only through spawnControlledDrop, which
        // carries the payload.
        return java.util.List.of();
    }

    @Override
    public class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state) {
        // Unlike the drops, this stack comes from the plain item constructor and carries no
        // payload.
        DragonEggItem item = BDAItems.dragonEgg(species).get();
        return new class_1799(item);
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new DragonEggBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state,
                                                                      class_2591<T> type) {
        // No ticker when level.field_9236 is true; otherwise method_31618 gets
        // BDABlockEntities.DRAGON_EGG as the expected type, and the lambda casts to
        // DragonEggBlockEntity for serverTick.
        return level.field_9236 ? null : method_31618(type, BDABlockEntities.DRAGON_EGG.get(),
            (lvl, pos, blockState, blockEntity) -> DragonEggBlockEntity.serverTick(lvl, pos, blockState,
                (DragonEggBlockEntity) blockEntity));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(HATCH_STAGE);
    }

    /**
     * Spawns the stack as a class_1542 centred over the block: pos (10, 64, -3) gives (10.5,
     * 64.35, -2.5). It returns false without spawning when a level from method_3738() already
     * holds an entity with custodyId; otherwise it returns method_8649's result.
     */
    private static boolean spawnControlledDrop(class_3218 level, class_2338 pos, class_1799 stack,
                                               @org.jetbrains.annotations.Nullable UUID custodyId) {
        class_1542 entity = new class_1542(level, pos.method_10263() + 0.5, pos.method_10264() + 0.35,
            pos.method_10260() + 0.5, stack);
        // Without a custody id the entity gets only method_6988. With one, it takes that id as its
        // UUID and velocity class_243.field_1353, and is passed to prepareNewCustodyItem before
        // being added.
        if (custodyId == null) {
            entity.method_6988();
        } else {
            // refuse to spawn a second entity with the same custody id in any loaded level
            for (class_3218 serverLevel : level.method_8503().method_3738()) {
                if (serverLevel.method_14190(custodyId) != null) return false;
            }
            entity.method_5826(custodyId);
            entity.method_6989();
            entity.method_5875(true);
            entity.method_18799(class_243.field_1353);
            DragonEggPersistenceCoordinator.prepareNewCustodyItem(entity);
        }
        return level.method_8649(entity);
    }
}
