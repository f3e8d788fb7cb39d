/*
 * Boots a client with its server and spawns a tamed dragon for the player at the BROAD_WING stage.
 * It then drives the book screen with a key press and mouse clicks, and reads the screen title to
 * tell which section is showing. Buttons are found by their displayed text, so each lookup
 * translates the key first and asserts exactly one match.
 */
package com.vallerel.common.client.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** The B key opens the dragon book; a click on a species icon leads to its reference page and the roster tab lists the player's dragon. */
class BookOfDragonsJobTest {

    /**
     * Resolves the key through the loaded language before comparing it with each widget's message;
     * only class_339 widgets are searched.
     */
    private static class_339 button(class_437 screen, String translationKey) {
        String label = class_2561.method_43471(translationKey).getString();
        List<class_339> found = screen.method_25396().stream().filter(class_339.class::isInstance).map(class_339.class::cast)
                .filter(b -> b.method_25369().getString().equals(label)).toList();
        assertEquals(1, found.size(), "one button " + translationKey);
        return found.get(0);
    }

    /** Clicks the middle of the button, where a species icon is drawn and hit-tested against the icon's alpha. */
    private static void click(class_437 screen, class_339 button) {
        // The click must be reported as handled; the centre is chosen because the icon is
        // hit-tested against its alpha, as the javadoc above notes.
        assertTrue(screen.method_25402(button.method_46426() + button.method_25368() / 2.0, button.method_46427() + button.method_25364() / 2.0, 0));
    }

    @Test
    void theBookKeyOpensTheIndexWhichLeadsToSpeciesPagesAndTheRoster() throws Exception {
        class_310 client = FabricClientLauncher.boot();
        class_3218 world = FabricClientLauncher.server().method_30002();
        class_3222 player = FabricClientLauncher.server().method_3760().method_14571().get(0);
        // Creates an entity of type bda:dragon in the overworld; it is set up fully before it is
        // added to the world.
        DragonEntity dragon = (DragonEntity) class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(world);
        dragon.method_5808(4.5, 0, 4.5, 0, 0);
        dragon.method_6170(player);
        dragon.method_6173(true, true);
        dragon.setDragonLifeStage(DragonLifeStage.BROAD_WING);
        world.method_8649(dragon);

        // Presses the key bound to the book mapping; the screen opens only after the client tick
        // that follows.
        class_304.method_1420(BDAKeyMappings.OPEN_BOOK_OF_DRAGONS.method_1429());
        FabricClientLauncher.tickClient(1);
        BookOfDragonsScreen book = assertInstanceOf(BookOfDragonsScreen.class, client.field_1755);
        assertTrue(book.method_25435().getString().contains(class_2561.method_43471("bda.gui.player_menu.tab.book").getString()));
        // Every catalog species must have exactly one button on the index.
        BookSpeciesCatalog.ALL.forEach(species -> button(book, species.nameKey()));

        click(book, button(book, BookSpeciesCatalog.NIGHT_FURY.nameKey()));
        assertTrue(book.method_25435().getString().contains(class_2561.method_43471("bda.gui.book.section.pages").getString()));
        // Draws one frame of the species page, so an error while rendering that page fails the
        // test.
        book.method_25394(new class_332(client, client.method_22940().method_23000()), 0, 0, 0.5F);

        click(book, button(book, "bda.gui.player_menu.tab.roster"));
        // The tick after switching to the roster tab lets it refresh, which the two button lookups
        // below depend on.
        FabricClientLauncher.tickClient(1);
        assertTrue(book.method_25435().getString().contains(class_2561.method_43471("bda.gui.player_menu.tab.roster").getString()));
        // The refreshed roster has one dragon, with its open and call buttons.
        button(book, "bda.gui.player_menu.roster.call");
        button(book, "bda.gui.player_menu.roster.open");
        FabricClientLauncher.shutdown();
    }
}
