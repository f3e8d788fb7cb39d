/*
 * Boots a client with its server and checks the round shield three ways. First, the client-side
 * blocking model property and the builtin renderer's output in each display mode. Second, whether
 * the server player blocks a hit depending on its direction. Third, how generic shield stacks
 * migrate onto the fixed item of their design. draw swaps in a buffer source that records what the
 * renderer asks for instead of drawing.
 */
package com.vallerel.fabric.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vallerel.common.BDAItems;
import com.vallerel.common.item.RoundShieldVariants;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5272;
import net.minecraft.class_6395;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A raised round shield blocks a frontal hit, reports "blocking" to its model and is drawn with its design: the 3D model or the flat icon. */
class RoundShieldJobTest {
    private static class_310 client;

    @BeforeAll
    static void boot() throws Exception {
        client = FabricClientLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricClientLauncher.shutdown();
    }

    /** Draws the stack in the given mode and returns the layer drawn into and its vertex count. */
    private static List<Object> draw(class_1799 stack, class_811 mode) {
        // Starts with a placeholder layer and a zero count, so a renderer that asks for no buffer
        // shows up in the result.
        List<Object> drawn = new ArrayList<>(List.of("no layer", 0));
        // Each buffer request overwrites slot 0, so only the last layer asked for is kept, while
        // slot 1 counts vertices across all layers.
        class_4597 buffers = layer -> {
            drawn.set(0, layer);
            return new class_4588() {
                @Override
                public class_4588 method_22912(float x, float y, float z) {
                    // Only the three-coordinate vertex call is counted, once per vertex.
                    drawn.set(1, (Integer) drawn.get(1) + 1);
                    return this;
                }
            };
        };
        // The lookup fetches the renderer registered for the stack's item and draws with a fresh
        // pose stack.
        BuiltinItemRendererRegistry.INSTANCE.get(stack.method_7909()).render(stack, mode, new class_4587(), buffers, 0xF000F0, 0);
        return drawn;
    }

    @Test
    void raisedShieldIsBlockingAndDrawsItsDesign() {
        class_746 player = client.field_1724;
        class_1792 shield = class_7923.field_41178.method_10223(class_2960.method_60655("bda", "hooligan_round_shield_7"));
        class_1799 raised = new class_1799(shield);
        class_1799 spare = new class_1799(shield);
        // The stack is held in the main hand before use, so it becomes the player's item in use.
        player.method_6122(class_1268.field_5808, raised);
        raised.method_7913(client.field_1687, player, class_1268.field_5808);

        // The property is read the way the model reads it, by the vanilla blocking predicate id.
        class_6395 blocking = class_5272.method_27878(raised, class_2960.method_60656("blocking"));
        assertEquals(1.0F, blocking.call(raised, client.field_1687, player, 0));
        // The spare stack is the same item but not the one in use, and a null entity has no item
        // in use, so both read 0.
        assertEquals(0.0F, blocking.call(spare, client.field_1687, player, 0));
        assertEquals(0.0F, blocking.call(raised, client.field_1687, null, 0));

        // 114 quads of the shipped OBJ in hand; one quad with the icon texture in the inventory.
        assertEquals(List.of(class_1921.method_23578(class_2960.method_60655("bda", "textures/item/hooligan_round_shield_7.png")), 456),
                draw(raised, class_811.field_4320));
        // At 4 vertices per quad, the in-hand count above is 114 × 4 = 456, and the icon's single
        // quad gives 4.
        assertEquals(List.of(class_1921.method_23578(class_2960.method_60655("bda", "textures/item/hooligan_round_shield_icon_7.png")), 4),
                draw(raised, class_811.field_4317));
    }

    @Test
    void aRaisedShieldBlocksAFrontalHitOnly() {
        // Damage is applied on the server, so this test uses the server's first player rather than
        // the client player.
        class_3222 player = FabricClientLauncher.server().method_3760().method_14571().get(0);
        class_1799 raised = new class_1799(BDAItems.roundShield(7));
        player.method_6122(class_1268.field_5808, raised);
        raised.method_7913(player.method_37908(), player, class_1268.field_5808);
        // The hooligan is created but not added to the world; it serves only as the attacker whose
        // position changes between the two hits.
        class_1309 hooligan = (class_1309) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "hooligan_adult_male"))
                .method_5883(player.method_37908());
        // Yaw 0 faces +Z: a hit from +Z is frontal, one from -Z is from behind.
        player.method_5808(0.5, 64.0, 0.5, 0.0F, 0.0F);
        float health = player.method_6032();
        // At z 2.5 the attacker stands in front of the player, facing back with yaw 180, and the
        // 5-point hit leaves health unchanged.
        hooligan.method_5808(0.5, 64.0, 2.5, 180.0F, 0.0F);
        player.method_5643(player.method_48923().method_48812(hooligan), 5.0F);
        assertEquals(health, player.method_6032());
        // At z -1.5 it stands behind, so the full 5 points land.
        hooligan.method_5808(0.5, 64.0, -1.5, 0.0F, 0.0F);
        player.method_5643(player.method_48923().method_48812(hooligan), 5.0F);
        assertEquals(health - 5.0F, player.method_6032());
        // Stops using the shield so the player, shared by this class's tests through one boot, is
        // not left blocking.
        player.method_6021();
    }

    @Test
    void aGenericShieldBecomesTheFixedItemOfItsDesignAndFixedOnesStay() {
        class_1799 generic = new class_1799(BDAItems.HOOLIGAN_ROUND_SHIELD.get());
        // The component set on the generic stack carries design 5; migration moves it to the fixed
        // item roundShield(5), and RoundShieldVariants.get still reads 5 from the result.
        generic.method_57379(class_9334.field_49637, new class_9280(5));
        class_1799 migrated = RoundShieldVariants.migrate(generic);
        assertSame(BDAItems.roundShield(5), migrated.method_7909());
        assertEquals(5, RoundShieldVariants.get(migrated));
        // The creative template of the generic shield migrates to design 1.
        assertSame(BDAItems.roundShield(1), RoundShieldVariants.migrate(RoundShieldVariants.creativeTemplate(BDAItems.HOOLIGAN_ROUND_SHIELD.get())).method_7909());
        class_1799 fixed = new class_1799(BDAItems.roundShield(9));
        // A stack that already holds a fixed design comes back as the same instance, not a copy.
        assertSame(fixed, RoundShieldVariants.migrate(fixed));
    }
}
