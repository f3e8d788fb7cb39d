/*
 * Boots a real client through FabricClientLauncher, with its integrated server for the last two
 * tests, and drives ticks and frames to check rendering results on live entities. The first test
 * renders dragons, animals and Hooligans through their BlueEntityRenderer and reads bone rotations
 * and model resource flags. The second spawns dragons on the server and finds their client copies
 * by entity id. The third fires a plasma shot at a stone wall and reads DragonTransientLight
 * emission from the client light engine on each tick. Each test boots and shuts down on its own.
 */
package com.vallerel.common.client.render.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonJobWorld;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_1309;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_4587;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

/** Dragons drawn on the client are baked, layered and animated, and one standing on the server stands there; animals and Hooligans have their models; a plasma impact lights the struck cell for a few ticks. */
class DragonImpactLightJobTest {

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void eachDragonIsBakedAfterTheReloadRunsItsLayersAndFlapsFromFrameToFrame() throws Exception {
        // In this test the entities are created for and added to the client's field_1687, with no
        // server step in between.
        class_310 client = FabricClientLauncher.boot();
        // Each of the three dragon ids goes through the same spawn, two renders and two checks,
        // looked up in the bda namespace.
        for (String id : List.of("dragon", "deadly_nadder", "gronckle")) {
            class_1309 dragon = (class_1309) class_7923.field_41177.method_10223(class_2960.method_60655("bda", id)).method_5883(client.field_1687);
            // High above the empty world each dragon is airborne, so a flight clip flaps its wings.
            dragon.method_5808(0.5, 64, 0.5, 0, 0);
            client.field_1687.method_8649(dragon);
            BlueEntityRenderer renderer = (BlueEntityRenderer) client.method_1561().method_3953(dragon);
            // The first render, with 0 as its third argument, poses the model so that wing_left's
            // Z rotation can be taken as the baseline.
            renderer.method_3936(dragon, 0, 0, new class_4587(), client.method_22940().method_23000(), 0xF000F0);
            // orElseThrow fails the test here if the model has no wing_left. The same BoneCache
            // object is read again after the second render, so the check relies on the bone being
            // updated in place.
            BoneCache wing = (BoneCache) renderer.getBlueModel().getBone("wing_left").orElseThrow();
            float flap = wing.getRotZ();
            // Rendering again with 0.5F must change the rotation. An equal value means the flight
            // clip did not move between frames.
            renderer.method_3936(dragon, 0, 0.5F, new class_4587(), client.method_22940().method_23000(), 0xF000F0);
            assertNotEquals(flap, wing.getRotZ(), id + " flaps while its flight clip plays");
            // The check expects renderedMouth to give a value for this dragon at 0.5F after the
            // second render. The message ties that value to the mouth layer.
            assertNotNull(DragonBreathClientState.renderedMouth(dragon, 0.5F), id + " mouth layer ran on its mouth bone");
        }
        // The animals and Hooligans draw from their own packaged model, not the fallback.
        for (String id : List.of("chicken", "sheep", "yak", "seagull", "songbird", "crow", "hooligan_adult_male", "hooligan_child_female")) {
            // These entities are rendered once, without being placed or added to the world, and
            // then the model's resource flags are checked.
            class_1309 animal = (class_1309) class_7923.field_41177.method_10223(class_2960.method_60655("bda", id)).method_5883(client.field_1687);
            BlueEntityRenderer renderer = (BlueEntityRenderer) client.method_1561().method_3953(animal);
            renderer.method_3936(animal, 0, 0, new class_4587(), client.method_22940().method_23000(), 0xF000F0);
            BDAAnimalModel model = (BDAAnimalModel) renderer.getBlueModel();
            // Both must hold: the entity has render resources, and they are not the fallback ones.
            assertTrue(model.hasRenderResources(animal) && !model.isUsingFallbackResources(animal), id + " has its render resources");
        }
        FabricClientLauncher.shutdown();
    }

    @Test
    void aDragonStandingOnTheServerFloorIsDrawnStandingOnTheClient() throws Exception {
        class_310 client = FabricClientLauncher.boot();
        // Both dragons are spawned in this server world. Their client copies are looked up later
        // by the same entity id.
        class_3218 world = FabricClientLauncher.server().method_30002();
        // stoneFloor(world, 4) builds the floor the first dragon stands on. On top of it the test
        // expects the copy's y to be 64.
        DragonJobWorld.stoneFloor(world, 4);
        DragonEntity dragon = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        DragonEntity flying = DragonJobWorld.spawn(world, "dragon", 8.5, 0.5, 0.0F);
        // The second dragon is moved to x 8.5, away from the first, and up to y 90, high above the
        // floor.
        flying.method_5814(8.5, 90, 0.5);
        // Twenty client ticks and one frame at 0.5F run before any copy is read. This gives the
        // copies time to take the server's state and choose an animation.
        FabricClientLauncher.tickClient(20);
        FabricClientLauncher.renderFrame(0.5F);
        DragonEntity copy = (DragonEntity) client.field_1687.method_8469(dragon.method_5628());
        DragonEntity flyingCopy = (DragonEntity) client.field_1687.method_8469(flying.method_5628());
        assertTrue(dragon.method_24828() && copy.method_24828(), "on the ground on both sides");
        assertEquals(64, copy.method_23318(), 1.0E-6);
        // The name of the base controller's current clip is read, so any clip containing fly fails
        // the check as well as the presentation flag.
        String clip = copy.getAnimatableInstanceCache().getManagerForId(copy.method_5628()).getAnimationControllers().get("base")
                .getCurrentAnimation().animationCache().name();
        assertFalse(copy.isAirbornePresentationActive() || clip.contains("fly"), clip);
        // The flying one still flies there, where the server has it.
        assertTrue(flyingCopy.isAirbornePresentationActive());
        // assertEquals here has no tolerance, so the client copy's position must match the server
        // entity's exactly.
        assertEquals(flying.method_19538(), flyingCopy.method_19538());
        FabricClientLauncher.shutdown();
    }

    @Test
    void aPlasmaImpactGlowsOnTheClientThenFades() throws Exception {
        class_310 client = FabricClientLauncher.boot();
        class_3218 world = FabricClientLauncher.server().method_30002();
        // Stone fills x -3 to 3 and y 0 to 4 in the plane z 8: a 7 by 5 wall across the shot's
        // path.
        for (int x = -3; x <= 3; x++)
            for (int y = 0; y <= 4; y++) world.method_8652(new class_2338(x, y, 8), class_2246.field_10340.method_9564(), 3);
        DragonEntity dragon = (DragonEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(world);
        // The dragon is passed to the shot's method_7432. It stands at z -3.5, behind the shot's
        // starting point.
        dragon.method_5808(0.5, 0, -3.5, 0, 0);
        world.method_8649(dragon);
        NightFuryPlasmaProjectile shot = (NightFuryPlasmaProjectile) class_7923.field_41177
                .method_10223(class_2960.method_60655("bda", "night_fury_plasma")).method_5883(world);
        shot.method_7432(dragon);
        // The shot starts at z 2.5 and moves 1 along z per tick, so it covers the 5.5 blocks to
        // the wall in about six ticks, well inside the 20-tick loop.
        shot.method_5808(0.5, 1.5, 2.5, 0, 0);
        shot.method_18799(new class_243(0, 0, 1.0));
        world.method_8649(shot);
        // This engine object is what DragonTransientLight.emission reads, together with positions
        // turned into long values by method_10063.
        Object engine = client.field_1687.method_22336().method_15562(class_1944.field_9282);
        // The struck stone is solid on the client too, so the glow sits in the open cell before it.
        long struck = new class_2338(0, 1, 7).method_10063();
        int brightest = 0;
        // The glow may first appear on any tick after the hit. The loop keeps the highest emission
        // seen and stops at tick 20 or as soon as level 15 is reached.
        for (int tick = 0; tick < 20 && brightest < 15; tick++) {
            FabricClientLauncher.tickClient(1);
            brightest = Math.max(brightest, DragonTransientLight.emission(engine, struck));
        }
        assertEquals(15, brightest);
        // The cell at z 2, on the shot's starting side, must read 0, so no light is left at that
        // point of the path.
        assertEquals(0, DragonTransientLight.emission(engine, new class_2338(0, 1, 2).method_10063()));
        // Ten more ticks must be enough for the struck cell to fall back to 0.
        FabricClientLauncher.tickClient(10);
        assertEquals(0, DragonTransientLight.emission(engine, struck), "the glow fades");
        FabricClientLauncher.shutdown();
    }
}
