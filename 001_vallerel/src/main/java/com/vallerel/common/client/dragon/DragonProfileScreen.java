/*
 * Draws a 280x178 virtual panel for one dragon profile, centred and shrunk (never enlarged) to fit
 * the window. It shows the name, growth stage, health meter, saddle slot, cargo count, last
 * location, a live entity preview and the command buttons. updateLayout computes uiScale, uiX and
 * uiY, which screenX, screenY, screenLength and isHoveringVirtual then use to map virtual units to
 * screen pixels, so it must run before any button is built. applySnapshot replaces the whole
 * DragonProfileView, and button states are re-derived from its availability records each time.
 * Clicks and the periodic refresh go out through DragonProfileClientRequests instead of editing
 * the view locally.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.network.dragon.DragonProfileActionAvailability;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_5244;
import net.minecraft.class_5481;
import net.minecraft.class_8666;

import org.jetbrains.annotations.Nullable;

public final class DragonProfileScreen extends class_437 {
    /**
     * Every layout constant in this class is a coordinate inside this 280x178 frame; a
     * MAX_UI_SCALE of 1 lets the panel shrink on small windows but never grow past its virtual
     * size.
     */
    private static final int VIRTUAL_WIDTH = 280;
    private static final int VIRTUAL_HEIGHT = 178;
    private static final float MAX_UI_SCALE = 1.0F;

    private static final class_2960 PANEL_BACKGROUND = class_2960.method_60656("textures/gui/demo_background.png");
    private static final class_2960 HEADER_SEPARATOR = class_2960.method_60656("textures/gui/header_separator.png");
    @SuppressWarnings("unused")
    private static final class_2960 FOOTER_SEPARATOR = class_2960.method_60656("textures/gui/footer_separator.png");
    private static final class_2960 SADDLE_SLOT = class_2960.method_60656("container/horse/saddle_slot");

    /**
     * ARGB colours: the selection outline and the two text shades, all fully opaque.
     */
    private static final int SELECTED_BORDER = 0xFFB8B8B8;
    private static final int TEXT = 0xFF404040;
    private static final int MUTED_TEXT = 0xFF606060;

    private static final MeterSprites HEALTH_SPRITES = new MeterSprites(
            class_2960.method_60656("boss_bar/red_background"),
            class_2960.method_60656("boss_bar/red_progress"));

    /**
     * Left edges and widths of the command buttons, indexed by DragonCommand ordinal; method_25426
     * reads one entry per enum constant, so both arrays need at least as many entries as
     * DragonCommand has constants. For example, ordinal 1 spans virtual x 74 to 126.
     */
    private static final int[] COMMAND_X = {8, 74, 130};
    private static final int[] COMMAND_WIDTH = {62, 52, 68};

    private final @Nullable class_437 parent;
    /**
     * Owned by this screen and handed to DragonPreviewEntityCache for both resolving and
     * animating, so preview entities persist across frames for as long as the screen lives.
     */
    private final Map<UUID, class_1309> previewEntities = new HashMap<>();
    private DragonProfileView view;
    /**
     * Counts method_25393 calls since the last refresh request or snapshot; it is reset at 20.
     */
    private int refreshTicks;
    /**
     * Set by updateLayout; uiX and uiY are the screen-pixel position of the virtual origin.
     */
    private float uiScale;
    private int uiX;
    private int uiY;

    /**
     * Null until method_25426 builds them, which is why updateButtonAccess checks before touching
     * them.
     */
    private @Nullable class_4185 cargoButton;
    private @Nullable class_4185 saddleButton;
    private final List<class_4185> commandButtons = new ArrayList<>();

    /**
     * Rejects a view that does not expose exactly CARGO_CAPACITY cargo slots, the same check
     * applySnapshot makes.
     */
    public DragonProfileScreen(DragonProfileView view, @Nullable class_437 parent) {
        super(class_2561.method_43471("bda.gui.dragon_profile.title"));
        this.view = Objects.requireNonNull(view, "pView");
        this.parent = parent;
        if (this.view.cargoSlots().size() != DragonProfileView.CARGO_CAPACITY) {
            throw new IllegalArgumentException("A dragon profile view must expose exactly 27 cargo display slots");
        }
    }

    /**
     * Swaps in fresh data, restarts the refresh countdown so the next request waits a full 20
     * ticks after this snapshot, and reapplies availability to the existing buttons without
     * rebuilding them.
     */
    public void applySnapshot(DragonProfileView view) {
        DragonProfileView next = Objects.requireNonNull(view, "pView");
        if (next.cargoSlots().size() != DragonProfileView.CARGO_CAPACITY) {
            throw new IllegalArgumentException("A dragon profile view must expose exactly 27 cargo display slots");
        }
        this.view = next;
        this.refreshTicks = 0;
        this.updateButtonAccess();
    }

    public UUID profileId() {
        return this.view.profileId();
    }

    @Override
    protected void method_25426() {
        // The layout must be computed first because addVanillaButton converts positions with
        // screenX, screenY and screenLength; clearing the list keeps it in step with the newly
        // created buttons if this method runs again.
        this.updateLayout();
        this.commandButtons.clear();
        this.cargoButton = this.addVanillaButton(174, 85, 94, 18,
                class_2561.method_43471("bda.gui.dragon_profile.cargo"), button -> this.openCargo());
        this.saddleButton = this.addVanillaButton(174, 108, 94, 18,
                class_2561.method_43471("bda.gui.dragon_profile.saddle"), button ->
                        DragonProfileClientRequests.openSaddle(this.view.profileId()));

        // The loop index serves both as the coordinate-array index and as the command ordinal,
        // which renderSelectedCommandOutline and renderHoverTooltip rely on to find the same
        // button again.
        DragonCommand[] commands = DragonCommand.values();
        for (int index = 0; index < commands.length; index++) {
            final DragonCommand command = commands[index];
            class_4185 button = this.addVanillaButton(COMMAND_X[index], 150, COMMAND_WIDTH[index], 20,
                    class_2561.method_43471(command.translationKey()), pressed -> this.selectCommand(command));
            this.commandButtons.add(button);
        }
        // The close button shares the command row at virtual x 214 and calls method_25419, which
        // passes the stored parent screen to field_22787.method_1507.
        this.addVanillaButton(214, 150, 58, 20, class_5244.field_24334, button -> this.method_25419());
        // Runs last so the freshly created buttons pick up the current availability.
        this.updateButtonAccess();
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Preview animations advance on every call, while a server refresh is requested only on
        // every 20th call; after a reset the counter needs 20 more calls before it reaches 20
        // again.
        DragonPreviewEntityCache.advanceAnimations(this.previewEntities);
        this.refreshTicks++;
        if (this.refreshTicks < 20) {
            return;
        }
        this.refreshTicks = 0;
        DragonProfileClientRequests.refreshOpenProfile(this.view.profileId());
    }

    @Override
    public class_2561 method_25435() {
        // The species is appended only when the presentation rules say the subtitle should show,
        // so this text matches what the nameplate draws.
        return this.showsSpeciesSubtitle()
                ? class_5244.method_37111(this.field_22785, this.view.dragonName(), this.view.speciesName())
                : class_5244.method_37111(this.field_22785, this.view.dragonName());
    }

    @SuppressWarnings({"deprecation", "null"})
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // A translucent black wash (alpha 0x70) covers the whole screen, then the offset by
        // uiX/uiY and the scale by uiScale let the panel parts draw in virtual coordinates.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x70000000);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(this.uiX, this.uiY, 0.0F);
        graphics.method_51448().method_22905(this.uiScale, this.uiScale, 1.0F);
        this.renderFrame(graphics);
        this.renderStats(graphics);
        this.renderDragonViewportFrame(graphics);
        this.renderStorage(graphics);
        graphics.method_51448().method_22909();

        // Everything after the pose is restored works in screen pixels: the preview and outline
        // convert their coordinates themselves, and the buttons were created already converted.
        // The outline is drawn after super so it sits over the buttons, and the tooltip comes last
        // so it sits over everything.
        this.renderDragonEntity(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        this.renderSelectedCommandOutline(graphics);
        this.renderHoverTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The demo panel frame replaces the vanilla background.
    }

    private void renderFrame(class_332 graphics) {
        // Nine-slice of the demo panel texture: 4px corners and edges around a stretched interior.
        final int[] xs = {0, 4, VIRTUAL_WIDTH - 4, VIRTUAL_WIDTH};
        final int[] ys = {0, 4, VIRTUAL_HEIGHT - 4, VIRTUAL_HEIGHT};
        // Texture coordinates cover a 248x166 region of the 256x256 sheet; for example, the middle
        // column stretches texels 4 to 244 (240 wide) over virtual x 4 to 276 (272 wide), and the
        // middle row stretches 158 texels over 170 pixels.
        final int[] u = {0, 4, 244, 248};
        final int[] v = {0, 4, 162, 166};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
            graphics.method_25293(PANEL_BACKGROUND, xs[column], ys[row], xs[column + 1] - xs[column], ys[row + 1] - ys[row],
                        u[column], v[row], u[column + 1] - u[column], v[row + 1] - v[row], 256, 256);
            }
        }

        // Location lines are shrunk to fit rather than cut with an ellipsis, so the coordinates
        // stay fully readable; the unknown-location message uses drawFitted and may be truncated
        // instead.
        if (this.view.locationKnown()) {
            class_2561 dimension = class_2561.method_43469("bda.gui.dragon_profile.dimension",
                    readableDimension(this.view.locationDimensionId()));
            class_2561 coordinates = class_2561.method_43469("bda.gui.dragon_profile.coordinates",
                    this.view.locationX(), this.view.locationY(), this.view.locationZ());
            this.drawScaledRightAligned(graphics, dimension, 158, 130, 150, MUTED_TEXT);
            this.drawScaledRightAligned(graphics, coordinates, 268, 140, 260, MUTED_TEXT);
        } else {
            this.drawFitted(graphics,
                    class_2561.method_43471("bda.gui.dragon_profile.location_unknown"), 8, 136, 260,
                    MUTED_TEXT);
        }
    }

    private void renderStats(class_332 graphics) {
        this.renderNameplate(graphics);
        // The growth stage may be cut to 148 virtual pixels, leaving the right-hand column free
        // for the health meter at x 174.
        this.drawFitted(graphics, this.view.growthStage(), 8, 22, 148, MUTED_TEXT);
        this.renderMeter(graphics, class_2561.method_43471("bda.gui.dragon_profile.health"), this.view.health(),
                174, 38, HEALTH_SPRITES);
    }

    private void renderNameplate(class_332 graphics) {
        this.drawFitted(graphics, this.view.dragonName(), 8, 9, 260, TEXT);
        // The species line shares the right-hand column at y 22, above the health meter at y 38.
        if (this.showsSpeciesSubtitle()) {
            this.drawFitted(graphics, this.view.speciesName(), 174, 22, 94, MUTED_TEXT);
        }
    }

    private void renderDragonViewportFrame(class_332 graphics) {
        // The demo panel is the only frame.
    }

    /**
     * Repeats the texture in whole tiles from the top-left and clips the last row and column; for
     * example, width 50 with textureWidth 16 draws tiles at 0, 16, 32 and 48, the last one 2
     * pixels wide. A zero or negative size draws nothing.
     */
    private static void tileTexture(class_332 graphics, class_2960 texture, int x, int y,
                                    int width, int height, int textureWidth, int textureHeight) {
        for (int offsetY = 0; offsetY < height; offsetY += textureHeight) {
            int drawnHeight = Math.min(textureHeight, height - offsetY);
            for (int offsetX = 0; offsetX < width; offsetX += textureWidth) {
                int drawnWidth = Math.min(textureWidth, width - offsetX);
                graphics.method_25290(texture, x + offsetX, y + offsetY, 0.0F, 0.0F,
                        drawnWidth, drawnHeight, textureWidth, textureHeight);
            }
        }
    }

    private void renderDragonEntity(class_332 graphics) {
        if (this.field_22787 == null) {
            return;
        }
        // The cache takes the profile, entity id and type, life stage, appearance hash, whether a
        // saddle is present and the name; a null result means no preview can be built, and the
        // frame is simply left empty.
        class_1309 entity = DragonPreviewEntityCache.resolve(this.field_22787, this.view.profileId(),
                this.view.entityId(), this.view.entityTypeId(), this.view.lifeStage(),
                this.view.appearanceIdentityHash(), !this.view.saddleStack().method_7960(),
                this.view.dragonName().getString(), this.previewEntities);
        if (entity == null) {
            return;
        }

        // The look target is pinned to the viewport centre so the preview faces forward.
        class_490.method_2486(graphics, this.screenX(8), this.screenY(35),
                this.screenX(160), this.screenY(126), this.screenLength(21), 0.0625F,
                this.screenX(84), this.screenY(80), entity);
    }

    /**
     * Builds a display name from the path: each '_' or '/' becomes a space, and the first
     * character and every character after a separator are upper-cased. A namespace other than
     * "minecraft" is appended in parentheses, so "the_nether" gives "The Nether" and
     * "mymod:sky/isles" gives "Sky Isles (mymod)".
     */
    private static String readableDimension(class_2960 dimension) {
        String path = dimension.method_12832();
        StringBuilder builder = new StringBuilder();
        boolean upper = true;
        for (int index = 0; index < path.length(); index++) {
            char value = path.charAt(index);
            if (value == '_' || value == '/') {
                builder.append(' ');
                upper = true;
                continue;
            }
            builder.append(upper ? Character.toUpperCase(value) : value);
            upper = false;
        }
        if (!dimension.method_12836().equals("minecraft")) {
            builder.append(" (").append(dimension.method_12836()).append(')');
        }
        return builder.toString();
    }

    private void renderStorage(class_332 graphics) {
        // The item is drawn one pixel inside the 18x18 slot sprite, at 175,61.
        graphics.method_52706(SADDLE_SLOT, 174, 60, 18, 18);
        class_1799 saddle = this.view.saddleStack();
        if (!saddle.method_7960()) {
            graphics.method_51427(saddle, 175, 61);
        }

        // Counts the non-empty stacks among the 27 slots; with 5 filled the text receives the
        // arguments 5 and 27.
        long occupied = this.view.cargoSlots().stream().filter(stack -> !stack.method_7960()).count();
        this.drawFitted(graphics, class_2561.method_43469("bda.gui.dragon_profile.cargo.capacity",
                occupied, DragonProfileView.CARGO_CAPACITY), 198, 65, 70, MUTED_TEXT);
    }

    /**
     * Hit regions are tested in virtual coordinates through an else-if chain, so only the first
     * match adds lines. Hovering a saddle that has an item shows that item's own tooltip and
     * returns early. The command buttons are checked last using the same arrays they were placed
     * with.
     */
    private void renderHoverTooltip(class_332 graphics, int mouseX, int mouseY) {
        List<class_2561> tooltip = new ArrayList<>();
        if (this.isHoveringVirtual(mouseX, mouseY, 174, 85, 94, 18)) {
            tooltip.add(class_2561.method_43471("bda.gui.dragon_profile.cargo"));
            // Unlike the saddle and command entries, cargo always adds a second line: the nearby
            // hint when available, or the reason when not.
            if (this.view.cargoAvailability().available()) {
                tooltip.add(class_2561.method_43471("bda.gui.dragon_profile.cargo.nearby"));
            } else {
                tooltip.add(this.view.cargoAvailability().disabledReasonMessage());
            }
        } else if (this.isHoveringVirtual(mouseX, mouseY, 174, 108, 94, 18)) {
            tooltip.add(class_2561.method_43471("bda.gui.dragon_profile.saddle"));
            addDisabledReason(tooltip, this.view.saddleAvailability());
        } else if (this.isHoveringVirtual(mouseX, mouseY, 174, 60, 18, 18)) {
            class_1799 saddle = this.view.saddleStack();
            if (!saddle.method_7960()) {
                graphics.method_51446(this.field_22793, saddle, mouseX, mouseY);
                return;
            }
            tooltip.add(class_2561.method_43471("bda.gui.dragon_profile.saddle"));
            tooltip.add(class_2561.method_43470("No saddle attached"));
        } else if (this.isHoveringVirtual(mouseX, mouseY, 8, 22, 148, 10)) {
            tooltip.add(class_2561.method_43471("bda.gui.dragon_profile.appearance"));
            tooltip.add(this.view.appearanceSummary());
        } else if (this.isHoveringVirtual(mouseX, mouseY, 8, 8, 260, 12)) {
            if (!this.view.dragonName().getString().isBlank()) {
                tooltip.add(this.view.dragonName());
            }
            if (this.showsSpeciesSubtitle()) {
                tooltip.add(this.view.speciesName());
            }
        } else if (this.isHoveringVirtual(mouseX, mouseY, 174, 22, 94, 12)) {
            if (!this.view.growthStage().getString().isBlank()) {
                tooltip.add(class_2561.method_43471("bda.gui.dragon_profile.tooltip.growth_stage"));
            }
        } else if (this.isHoveringVirtual(mouseX, mouseY, 174, 38, 94, 16)) {
            tooltip.add(class_2561.method_43471("bda.gui.dragon_profile.tooltip.health"));
        } else {
            for (int index = 0; index < this.commandButtons.size(); index++) {
                if (this.isHoveringVirtual(mouseX, mouseY, COMMAND_X[index], 150, COMMAND_WIDTH[index], 20)) {
                    tooltip.add(this.commandButtons.get(index).method_25369());
                    addDisabledReason(tooltip, this.view.commandAvailability());
                    break;
                }
            }
        }

        if (!tooltip.isEmpty()) {
            this.renderWrappedTooltip(graphics, tooltip, mouseX, mouseY);
        }
    }

    private void renderWrappedTooltip(class_332 graphics, List<class_2561> lines, int mouseX, int mouseY) {
        // The wrap width is the screen width minus 24, kept between 80 and 220; a 200-wide screen
        // gives 176 and a 90-wide one gives 80.
        int maximumWidth = Math.min(220, Math.max(80, this.field_22789 - 24));
        List<class_5481> wrapped = new ArrayList<>();
        for (class_2561 line : lines) {
            wrapped.addAll(this.field_22793.method_1728(line, maximumWidth));
        }
        graphics.method_51447(this.field_22793, wrapped, mouseX, mouseY);
    }

    /**
     * Undoes the screen mapping: with uiX 20 and uiScale 0.5, mouse x 120 lands on virtual x 200.
     * The bounds are half-open, so neighbouring regions never both match on their shared edge.
     */
    private boolean isHoveringVirtual(double mouseX, double mouseY, int x, int y, int width, int height) {
        double virtualX = (mouseX - this.uiX) / this.uiScale;
        double virtualY = (mouseY - this.uiY) / this.uiScale;
        return virtualX >= x && virtualX < x + width && virtualY >= y && virtualY < y + height;
    }

    /**
     * The label gets 32 pixels, the "value/maximum" text is right-aligned to x+94 within 48, and a
     * 94x5 bar sits 10 pixels lower. The filled part is a rounded share of 94, so 30/40 gives 94 x
     * 0.75 = 70.5, which rounds to 71; a zero width skips the draw.
     */
    private void renderMeter(class_332 graphics, class_2561 label, DragonProfileView.Meter meter, int x, int y,
                             MeterSprites sprites) {
        this.drawFitted(graphics, label, x, y, 32, TEXT);
        this.drawRightAligned(graphics, class_2561.method_43470(meter.value() + "/" + meter.maximum()),
                x + 94, y, 48, TEXT);
        graphics.method_52706(sprites.background(), x, y + 10, 94, 5);
        int progress = Math.round(94.0F * meter.fraction());
        if (progress > 0) {
            graphics.method_52708(sprites.progress(), 94, 5, 0, 0, x, y + 10, progress, 5);
        }
    }

    private void renderSelectedCommandOutline(class_332 graphics) {
        // The ordinal is bounds-checked against COMMAND_X so a command without a button draws no
        // outline.
        int selected = this.view.displayedCommand().ordinal();
        if (selected < 0 || selected >= COMMAND_X.length) {
            return;
        }
        // The rectangle is drawn in screen pixels, one pixel larger on every side than the scaled
        // button; at scale 1 with uiX 0, ordinal 2 gives left 129 and width 70.
        int left = this.screenX(COMMAND_X[selected]) - 1;
        int top = this.screenY(150) - 1;
        graphics.method_49601(left, top, this.screenLength(COMMAND_WIDTH[selected]) + 2, this.screenLength(20) + 2, SELECTED_BORDER);
    }

    /**
     * Only sends the request; the outline moves once a later snapshot reports a different
     * displayedCommand.
     */
    private void selectCommand(DragonCommand command) {
        DragonProfileClientRequests.updateCommand(this.view.profileId(), command);
    }

    private boolean showsSpeciesSubtitle() {
        return DragonProfilePresentationRules.showsSpeciesSubtitle(this.view.dragonName().getString(),
                this.view.speciesName().getString());
    }

    /**
     * Availability is checked again here, so a click with stale button state sends no request when
     * cargo is unavailable.
     */
    private void openCargo() {
        if (this.view.cargoAvailability().available()) {
            DragonProfileClientRequests.openCargo(this.view.profileId());
        }
    }

    /**
     * Each button's field_22763 comes from the matching availability, and VanillaButton reads the
     * same field to choose its sprite and text colour; all command buttons share one flag.
     */
    private void updateButtonAccess() {
        if (this.cargoButton != null) {
            this.cargoButton.field_22763 = this.view.cargoAvailability().available();
        }
        if (this.saddleButton != null) {
            this.saddleButton.field_22763 = this.view.saddleAvailability().available();
        }
        for (class_4185 button : this.commandButtons) {
            button.field_22763 = this.view.commandAvailability().available();
        }
    }

    private static void addDisabledReason(List<class_2561> tooltip,
                                          DragonProfileActionAvailability availability) {
        if (!availability.available()) {
            tooltip.add(availability.disabledReasonMessage());
        }
    }

    /**
     * Converts the virtual rectangle to screen pixels once, at creation, so buttons only follow a
     * new scale when method_25426 runs again.
     */
    private class_4185 addVanillaButton(int x, int y, int width, int height, class_2561 message,
                                        class_4185.class_4241 action) {
        return this.method_37063(new VanillaButton(this.screenX(x), this.screenY(y),
                this.screenLength(width), this.screenLength(height), message, action));
    }

    /**
     * Leaves a 4-pixel margin on each side, with a floor of 1 so tiny windows don't produce a zero
     * or negative scale. On a 300x150 screen the width ratio is 292/280 and the height ratio
     * 142/178 ≈ 0.798, so the scale is 0.798, the scaled size is 223x142, and the origin is at
     * (38, 4).
     */
    private void updateLayout() {
        float availableWidth = Math.max(1.0F, this.field_22789 - 8.0F);
        float availableHeight = Math.max(1.0F, this.field_22790 - 8.0F);
        this.uiScale = Math.min(MAX_UI_SCALE,
                Math.min(availableWidth / VIRTUAL_WIDTH, availableHeight / VIRTUAL_HEIGHT));
        int scaledWidth = Math.round(VIRTUAL_WIDTH * this.uiScale);
        int scaledHeight = Math.round(VIRTUAL_HEIGHT * this.uiScale);
        this.uiX = (this.field_22789 - scaledWidth) / 2;
        this.uiY = (this.field_22790 - scaledHeight) / 2;
    }

    private int screenX(int virtualX) {
        return this.uiX + Math.round(virtualX * this.uiScale);
    }

    private int screenY(int virtualY) {
        return this.uiY + Math.round(virtualY * this.uiScale);
    }

    /**
     * At least 1, so extreme shrinking never yields a zero-sized button or outline.
     */
    private int screenLength(int virtualLength) {
        return Math.max(1, Math.round(virtualLength * this.uiScale));
    }

    private void drawFitted(class_332 graphics, class_2561 text, int x, int y, int maxWidth, int color) {
        class_2561 fitted = this.fitToWidth(text, maxWidth);
        graphics.method_51439(this.field_22793, fitted, x, y, color, false);
    }

    /**
     * Text is truncated to maxWidth first, then offset left by half its fitted width.
     */
    private void drawCentered(class_332 graphics, class_2561 text, int centerX, int y, int maxWidth, int color) {
        class_2561 fitted = this.fitToWidth(text, maxWidth);
        graphics.method_51439(this.field_22793, fitted, centerX - this.field_22793.method_27525(fitted) / 2, y, color, false);
    }

    private void drawRightAligned(class_332 graphics, class_2561 text, int right, int y, int maxWidth, int color) {
        class_2561 fitted = this.fitToWidth(text, maxWidth);
        graphics.method_51439(this.field_22793, fitted, right - this.field_22793.method_27525(fitted), y, color, false);
    }

    /**
     * Shrinks the text instead of truncating it: the scale is maxWidth/width when too wide, and
     * the vertical offset keeps the shrunk 8-pixel line centred. A scale of 0.5 moves it down 2.
     * Drawing at -width after the translation puts the right edge exactly on right.
     */
    private void drawScaledRightAligned(class_332 graphics, class_2561 text, int right, int y, int maxWidth,
                                        int color) {
        int width = this.field_22793.method_27525(text);
        float scale = width <= maxWidth ? 1.0F : (float) maxWidth / width;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(right, y + (8.0F - 8.0F * scale) / 2.0F, 0.0F);
        graphics.method_51448().method_22905(scale, scale, 1.0F);
        graphics.method_51439(this.field_22793, text, -width, 0, color, false);
        graphics.method_51448().method_22909();
    }

    /**
     * When the text is too wide, its plain string is cut to the room left after the "..." suffix
     * and rebuilt as a literal, so any styling on the original is dropped. A maxWidth of zero or
     * less is treated as 1.
     */
    private class_2561 fitToWidth(class_2561 text, int maxWidth) {
        if (this.field_22793.method_27525(text) <= Math.max(1, maxWidth)) {
            return text;
        }
        String suffix = "...";
        int available = Math.max(1, maxWidth - this.field_22793.method_1727(suffix));
        return class_2561.method_43470(this.field_22793.method_27523(text.getString(), available) + suffix);
    }

    private record MeterSprites(class_2960 background, class_2960 progress) {}

    /** Native Minecraft button presentation in a virtual frame scaled with the dragon screen. */
    private static final class VanillaButton extends class_4185 {
        /**
         * method_52729 receives field_22763 and the hover state to pick one of these three
         * sprites.
         */
        private static final class_8666 SPRITES = new class_8666(
                class_2960.method_60656("widget/button"),
                class_2960.method_60656("widget/button_disabled"),
                class_2960.method_60656("widget/button_highlighted"));

        private VanillaButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 action) {
            super(x, y, width, height, message, action, class_4185.field_40754);
        }

        @Override
        protected void method_48579(@SuppressWarnings("null") class_332 graphics, int mouseX, int mouseY, float partialTick) {
            class_310 minecraft = class_310.method_1551();
            graphics.method_51422(1.0F, 1.0F, 1.0F, this.field_22765);
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            graphics.method_52706(SPRITES.method_52729(this.field_22763, this.method_25367()),
                    this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364());
            graphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
            int color = this.field_22763 ? 0xFFFFFF : 0xA0A0A0;
            this.method_48589(graphics, minecraft.field_1772, color | class_3532.method_15386(this.field_22765 * 255.0F) << 24);
        }
    }
}
