/*
 * Builds a client settings screen that edits a copy of the current config and a map of pending
 * keys, and writes neither back until the apply button runs. The constructor takes both snapshots.
 * method_25426 then lays out a centered panel with page arrows, the current page's widgets and a
 * footer, and each page change, reset or key capture calls method_41843. Toggles and sliders write
 * into draft through getter and setter lambdas and then call normalize. Key capture is a mode held
 * in bindingKey: while it is set, the next key press or mouse click becomes the pending key for
 * that mapping.
 */
package com.vallerel.common.client.gui;

import com.vallerel.common.BDAConfig;
import com.vallerel.common.BDAConstants;
import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_7919;

/** Client settings screen that edits a draft config and key bindings until they are applied. */
public class BDASettingsScreen extends class_437
{
    /**
     * Preferred panel size. method_25426 shrinks it to fit the window minus MARGIN on each side,
     * but never below 292 by 190.
     */
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 214;
    private static final int MARGIN = 10;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 3;
    /**
     * Offset from the panel top to the first setting row. It sits below the page-arrow row, which
     * spans panelY+23 to panelY+43.
     */
    private static final int SETTINGS_TOP = 49;
    /**
     * After five rows nextSettingPosition starts a second column, so the ten presentation settings
     * fill exactly two columns of five.
     */
    private static final int SETTINGS_PER_COLUMN = 5;

    private final class_437 parent;

    /**
     * Working copy of the config. The reset button replaces it outright, apply hands it to
     * ConfigManager.applyClientPreferences, and cancel drops it unchanged.
     */
    private BDAConfig draft;

    /**
     * name is used to build the translation keys "bda.gui.settings.option.<name>" and its
     * ".tooltip" variant.
     */
    private record Binding(String name, class_304 mapping) {}

    private static final List<Binding> BINDINGS = List.of(
        new Binding("mounted_fire", BDAKeyMappings.MOUNTED_FIRE),
        new Binding("mounted_ability", BDAKeyMappings.MOUNTED_RANGED_ATTACK),
        new Binding("mounted_bite", BDAKeyMappings.MOUNTED_BITE),
        new Binding("mounted_free_look", BDAKeyMappings.MOUNTED_FREE_LOOK),
        new Binding("open_book_of_dragons", BDAKeyMappings.OPEN_BOOK_OF_DRAGONS));

    /**
     * Pending key for each mapping in BINDINGS, filled in BINDINGS order. Apply passes every entry
     * to its mapping's method_1422.
     */
    private final Map<class_304, class_3675.class_306> draftKeys = new LinkedHashMap<>();

    private enum Page
    {
        /**
         * Declaration order is the order the arrow buttons cycle through.
         */
        PRESENTATION("bda.gui.settings.category.presentation"),
        CONTROLS("bda.gui.settings.category.controls"),
        ACCESSIBILITY("bda.gui.settings.category.accessibility");

        private final String translationKey;

        Page(String translationKey)
        {
            this.translationKey = translationKey;
        }
    }

    private record SettingPosition(int x, int y, int width) {}

    /**
     * Mapping waiting for its next key or click, or null when no capture is in progress. A
     * capture, a page change or either reset clears it.
     */
    private class_304 bindingKey;
    private Page page = Page.PRESENTATION;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Number of grid slots handed out in the current layout. nextSettingPosition derives row and
     * column from it.
     */
    private int settingCount;
    /**
     * Sliders of the current layout only, so refreshIntSliders never touches widgets from an
     * earlier layout.
     */
    private final List<IntSettingSlider> intSliders = new ArrayList<>();

    public BDASettingsScreen(class_437 parent)
    {
        super(class_2561.method_43471("bda.gui.settings"));
        this.parent = parent;
        // Edits go to a copy so the live config stays untouched until apply. When
        // BDAConstants.config is null, a fresh BDAConfig is copied instead.
        this.draft = currentConfig().copy();
        for (Binding binding : BINDINGS)
        {
            // Seeds each pending key by passing the mapping's method_1428 value through
            // class_3675.method_15981. bindingConflicts uses the same conversion for mappings
            // outside this map.
            draftKeys.put(binding.mapping(), class_3675.method_15981(binding.mapping().method_1428()));
        }
    }

    @Override
    protected void method_25426()
    {
        // Example: a 640-wide window gives min(420, max(292, 620)) = 420. A 300-wide window gives
        // 292, which is wider than the 280 usable pixels, so panelX = (300 - 292) / 2 = 4.
        panelWidth = Math.min(PANEL_WIDTH, Math.max(292, this.field_22789 - MARGIN * 2));
        panelHeight = Math.min(PANEL_HEIGHT, Math.max(190, this.field_22790 - MARGIN * 2));
        panelX = (this.field_22789 - panelWidth) / 2;
        panelY = (this.field_22790 - panelHeight) / 2;

        // Both are reset at the start of each layout so positions restart at the first slot and
        // the slider list holds only this layout's sliders.
        settingCount = 0;
        intSliders.clear();
        // The arrow row sits just below the title bar, which ends at panelY+20.
        int navigationY = panelY + 23;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> changePage(-1))
            .method_46434(panelX + MARGIN, navigationY, 24, ROW_HEIGHT)
            .method_46436(class_7919.method_47407(class_2561.method_43471("bda.gui.settings.previous_category")))
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> changePage(1))
            .method_46434(panelX + panelWidth - MARGIN - 24, navigationY, 24, ROW_HEIGHT)
            .method_46436(class_7919.method_47407(class_2561.method_43471("bda.gui.settings.next_category")))
            .method_46431());

        // Page widgets are added between the arrow row and the footer, each taking the next grid
        // slot.
        addPageSettings();

        int footerY = panelY + panelHeight - 26;
        // Three footer buttons with 3-pixel gaps. Example: panelWidth 420 gives (420 - 26) / 3 =
        // 131, so buttons start at panelX+10, +144 and +278.
        int buttonWidth = Math.max(72, (panelWidth - MARGIN * 2 - 6) / 3);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("bda.gui.settings.reset_client"), button -> {
            // The reset only changes the draft and the pending keys. Nothing is saved until apply.
            // Each key goes back to method_1429, the same value the per-row reset button restores.
            draft = new BDAConfig().normalize();
            for (Binding binding : BINDINGS)
            {
                draftKeys.put(binding.mapping(), binding.mapping().method_1429());
            }
            bindingKey = null;
            this.method_41843();
        }).method_46434(panelX + MARGIN, footerY, buttonWidth, ROW_HEIGHT)
            .method_46436(class_7919.method_47407(class_2561.method_43471("bda.gui.settings.reset_client.tooltip")))
            .method_46431());
        // Closes without applying, so the draft and pending keys are discarded.
        this.method_37063(class_4185.method_46430(class_5244.field_24335, button -> method_25419())
            .method_46434(panelX + MARGIN + buttonWidth + 3, footerY, buttonWidth, ROW_HEIGHT)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> {
            // The config is applied first. Then every pending key is written to its mapping before
            // the static class_304.method_1426 call, so that call sees all the new keys at once,
            // followed by field_1690.method_1640 and the return to the parent.
            ConfigManager.applyClientPreferences(draft);
            draftKeys.forEach(class_304::method_1422);
            class_304.method_1426();
            this.field_22787.field_1690.method_1640();
            method_25419();
        }).method_46434(panelX + MARGIN + (buttonWidth + 3) * 2, footerY, buttonWidth, ROW_HEIGHT)
            .method_46436(class_7919.method_47407(class_2561.method_43471("bda.gui.settings.apply.tooltip")))
            .method_46431());
    }

    @Override
    public void method_25419()
    {
        // Returns to the screen that opened this one. Cancel and apply both close through here.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers)
    {
        // Outside capture mode, keys get the default handling.
        if (bindingKey == null) return super.method_25404(keyCode, scanCode, modifiers);
        // keyCode 256 ends the capture and leaves the pending key unchanged. 259 stores
        // class_3675.field_16237, which bindingConflicts never reports as a conflict. Any other
        // key is stored through method_15985 with its scan code. Returning true keeps the press
        // from reaching other widgets.
        if (keyCode != 256) draftKeys.put(bindingKey,
            keyCode == 259 ? class_3675.field_16237 : class_3675.method_15985(keyCode, scanCode));
        bindingKey = null;
        this.method_41843();
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button)
    {
        // While capturing, any mouse click becomes the binding, even one over another button, so
        // that button is not pressed.
        if (bindingKey == null) return super.method_25402(mouseX, mouseY, button);
        draftKeys.put(bindingKey, class_3675.class_307.field_1672.method_1447(button));
        bindingKey = null;
        this.method_41843();
        return true;
    }

    @Override
    public class_2561 method_25435()
    {
        // Joins the screen title with the current page's name.
        return class_5244.method_37111(super.method_25435(),
            class_2561.method_43471(page.translationKey));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick)
    {
        // Draws, in order, a translucent full-screen layer, the panel body, the header bar, the
        // title and the page name. super then draws the widgets on top.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x52000000);
        graphics.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF0191410);
        graphics.method_25294(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 20, 0xFF5D3A20);
        graphics.method_27534(this.field_22793, this.field_22785, panelX + panelWidth / 2, panelY + 6, 0xFFF1C75B);
        graphics.method_27534(this.field_22793, class_2561.method_43471(page.translationKey), panelX + panelWidth / 2, panelY + 29, 0xFFFFFFFF);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty, so this screen paints no background beyond what method_25394 draws.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    private void addPageSettings()
    {
        // The order of calls in each branch decides the grid slots: the first five go in the left
        // column and the rest in the right.
        switch (page)
        {
            case PRESENTATION ->
            {
                addToggle("mounted_hud", () -> draft.mountedHudEnabled, value -> draft.mountedHudEnabled = value);
                // Example: 50 to 175 in steps of 5 gives the slider 25 positions.
                addInt("mounted_hud_scale", 50, 175, 5, () -> draft.mountedHudScalePercent,
                    value -> draft.mountedHudScalePercent = value, BDASettingsScreen::percent);
                addToggle("flight_fov", () -> draft.flightFovEnabled, value -> draft.flightFovEnabled = value);
                addInt("flight_fov_strength", 0, 150, 10, () -> draft.flightFovStrengthPercent,
                    value -> draft.flightFovStrengthPercent = value, BDASettingsScreen::percent);
                addInt("flight_roll_follow", 0, 100, 5, () -> draft.flightCameraRollFollowPercent,
                    value -> draft.flightCameraRollFollowPercent = value, BDASettingsScreen::percent);
                addInt("third_person_distance", 4, 24, 1, () -> draft.thirdPersonCameraDistance,
                    value -> draft.thirdPersonCameraDistance = value, BDASettingsScreen::blocks);
                addToggle("flight_camera_shake", () -> draft.flightCameraShakeEnabled,
                    value -> draft.flightCameraShakeEnabled = value);
                addInt("flight_camera_shake_strength", 0, 150, 5, () -> draft.flightCameraShakeStrengthPercent,
                    value -> draft.flightCameraShakeStrengthPercent = value, BDASettingsScreen::percent);
                addInt("flight_camera_spring_lag", 0, 200, 5, () -> draft.flightCameraSpringLagPercent,
                    value -> draft.flightCameraSpringLagPercent = value, BDASettingsScreen::percent);
                addInt("flight_sensitivity", 25, 200, 5, () -> draft.flightSensitivityPercent,
                    value -> draft.flightSensitivityPercent = value, BDASettingsScreen::percent);
            }
            // Each binding row ignores the slot width and spans the panel instead, so the five
            // bindings fill one column.
            case CONTROLS -> BINDINGS.forEach(this::addBinding);
            case ACCESSIBILITY ->
            {
                addToggle("reduced_motion", () -> draft.reducedMotion, value -> draft.reducedMotion = value);
                addToggle("assisted_auto_level", () -> draft.assistedFlightAutoLevel,
                    value -> draft.assistedFlightAutoLevel = value);
                addToggle("flight_trails", () -> draft.flightTrailsEnabled,
                    value -> draft.flightTrailsEnabled = value);
                addToggle("animation_lod", () -> draft.animationLodEnabled,
                    value -> draft.animationLodEnabled = value);
                addInt("animation_distance", 24, 256, 8, () -> draft.fullAnimationDistanceBlocks,
                    value -> draft.fullAnimationDistanceBlocks = value, BDASettingsScreen::blocks);
                addInt("distant_animation_interval", 1, 10, 1, () -> draft.distantAnimationTickInterval,
                    value -> draft.distantAnimationTickInterval = value, BDASettingsScreen::ticks);
                addInt("particle_density", 0, 100, 5, () -> draft.particleDensityPercent,
                    value -> draft.particleDensityPercent = value, BDASettingsScreen::percent);
            }
        }
    }

    private void addBinding(Binding binding)
    {
        SettingPosition position = nextSettingPosition();
        class_304 mapping = binding.mapping();
        class_3675.class_306 key = draftKeys.get(mapping);
        // Conflicts are checked against the pending keys, so an unapplied change already shows a
        // clash.
        List<String> conflicts = bindingConflicts(mapping, key);
        // While this mapping is capturing, the row shows a prompt instead of its key. Otherwise
        // the key name is copied and colored 0xFF5555 when it has conflicts.
        class_2561 keyLabel = bindingKey == mapping
            ? class_2561.method_43471("bda.gui.settings.press_key")
            : key.method_27445().method_27661().method_54663(conflicts.isEmpty() ? 0xFFFFFF : 0xFF5555);
        class_2561 tooltip = class_2561.method_43471("bda.gui.settings.option." + binding.name() + ".tooltip");
        if (!conflicts.isEmpty())
        {
            // Appends the names of the conflicting bindings on a new line of the tooltip.
            tooltip = tooltip.method_27661().method_27693("\n").method_10852(class_2561.method_43469("bda.gui.settings.binding_conflict", String.join(", ", conflicts)));
        }
        // Width panelWidth - 20 - 49 ends the row 3 pixels before the 46-wide reset button at the
        // right edge.
        this.method_37063(class_4185.method_46430(valueMessage(binding.name(), keyLabel), button -> {
            bindingKey = mapping;
            this.method_41843();
        }).method_46434(position.x, position.y, panelWidth - MARGIN * 2 - 49, ROW_HEIGHT)
            .method_46436(class_7919.method_47407(tooltip))
            .method_46431());

        class_4185 reset = class_4185.method_46430(class_2561.method_43471("controls.reset"), button -> {
            draftKeys.put(mapping, mapping.method_1429());
            bindingKey = null;
            this.method_41843();
        }).method_46434(panelX + panelWidth - MARGIN - 46, position.y, 46, ROW_HEIGHT).method_46431();
        // field_22763 is true only when the pending key differs from method_1429.
        reset.field_22763 = !key.equals(mapping.method_1429());
        this.method_37063(reset);
    }

    private List<String> bindingConflicts(class_304 current, class_3675.class_306 key)
    {
        // The field_16237 key never conflicts with anything.
        if (key.equals(class_3675.field_16237)) return List.of();
        List<String> result = new ArrayList<>();
        // Scans every mapping in field_1839, not just the five edited here.
        for (class_304 other : this.field_22787.field_1690.field_1839)
        {
            if (other == current) continue;
            // Mounted fire is allowed to share its key with the attack binding
            if (current == BDAKeyMappings.MOUNTED_FIRE && other == this.field_22787.field_1690.field_1886) continue;
            // Mappings outside draftKeys are compared using their current key, converted the same
            // way the constructor seeds the map.
            class_3675.class_306 otherKey = draftKeys.getOrDefault(other, class_3675.method_15981(other.method_1428()));
            // Conflicts are listed by the translated name of each clashing mapping.
            if (key.equals(otherKey)) result.add(class_2561.method_43471(other.method_1431()).getString());
        }
        return result;
    }

    private void addToggle(String name, BooleanSupplier getter, Consumer<Boolean> setter)
    {
        SettingPosition position = nextSettingPosition();
        class_4185 button = class_4185.method_46430(toggleMessage(name, getter.getAsBoolean()), pressed -> {
            // The toggle flips, then the draft is normalized, and the label is read back from the
            // getter, so it shows the value after normalize. Unlike the sliders, the other widgets
            // are not refreshed here.
            setter.accept(!getter.getAsBoolean());
            draft.normalize();
            pressed.method_25355(toggleMessage(name, getter.getAsBoolean()));
        }).method_46434(position.x, position.y, position.width, ROW_HEIGHT)
            .method_46436(tooltip(name))
            .method_46431();
        this.method_37063(button);
    }

    private void addInt(String name, int minimum, int maximum, int step, IntSupplier getter, IntConsumer setter,
        IntFunction<class_2561> formatter)
    {
        SettingPosition position = nextSettingPosition();
        IntSettingSlider slider = new IntSettingSlider(position, name, minimum, maximum, step, getter, setter, formatter);
        slider.method_47400(tooltip(name));
        // Registered so that any slider change can re-sync every slider on the page.
        intSliders.add(slider);
        this.method_37063(slider);
    }

    private void refreshIntSliders()
    {
        for (IntSettingSlider slider : intSliders)
        {
            slider.refreshFromDraft();
        }
    }

    private SettingPosition nextSettingPosition()
    {
        // Example: with settingCount 7 and panelWidth 420, the slot is column 1, row 2. Its width
        // is (420 - 26) / 2 = 197, so x = panelX + 10 + 203 and y = panelY + 49 + 2 × 23 = panelY
        // + 95.
        int column = settingCount / SETTINGS_PER_COLUMN;
        int row = settingCount % SETTINGS_PER_COLUMN;
        int gap = 6;
        int width = (panelWidth - MARGIN * 2 - gap) / 2;
        int x = panelX + MARGIN + column * (width + gap);
        int y = panelY + SETTINGS_TOP + row * (ROW_HEIGHT + ROW_GAP);
        settingCount++;
        return new SettingPosition(x, y, width);
    }

    private void changePage(int delta)
    {
        // Capture is dropped so that a keypress never lands on a mapping from a page that is no
        // longer shown.
        bindingKey = null;
        Page[] pages = Page.values();
        // floorMod wraps in both directions. From ordinal 0 with delta -1 it gives floorMod(-1, 3)
        // = 2, ACCESSIBILITY, where % would give -1.
        page = pages[Math.floorMod(page.ordinal() + delta, pages.length)];
        this.method_41843();
    }

    private class_2561 toggleMessage(String name, boolean enabled)
    {
        return valueMessage(name, class_2561.method_43471(enabled ? "options.on" : "options.off")
            .method_54663(enabled ? 0x55FF55 : 0xFF5555));
    }

    private class_2561 valueMessage(String name, class_2561 value)
    {
        return class_2561.method_43471("bda.gui.settings.option." + name).method_27693(": ").method_10852(value);
    }

    private class_7919 tooltip(String name)
    {
        return class_7919.method_47407(class_2561.method_43471("bda.gui.settings.option." + name + ".tooltip"));
    }

    private static BDAConfig currentConfig()
    {
        // Falls back to a fresh BDAConfig when no config is loaded. Unlike the reset button, it
        // does not call normalize here.
        return BDAConstants.config == null ? new BDAConfig() : BDAConstants.config;
    }

    /**
     * Maps an inclusive int range onto the 0 to 1 field_22753 value, writing stepped values into
     * the draft through its setter.
     */
    private final class IntSettingSlider extends class_357
    {
        private final String settingName;
        private final int minimum;
        private final int maximum;
        private final int step;
        private final IntSupplier getter;
        private final IntConsumer setter;
        private final IntFunction<class_2561> formatter;

        private IntSettingSlider(SettingPosition position, String settingName, int minimum, int maximum, int step,
            IntSupplier getter, IntConsumer setter, IntFunction<class_2561> formatter)
        {
            // The super constructor gets an empty message and the initial position. getter and
            // setter stay null until the assignments below, so the overrides return early if they
            // run before then.
            super(position.x, position.y, position.width, ROW_HEIGHT, class_2561.method_43473(), sliderValue(getter.getAsInt(), minimum, maximum));
            this.settingName = settingName;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // Sets the label once all the fields are assigned.
            refreshFromDraft();
        }

        @Override
        protected void method_25346()
        {
            if (getter != null) method_25355(valueMessage(settingName, formatter.apply(getter.getAsInt())));
        }

        @Override
        protected void method_25344()
        {
            if (setter == null) return;
            // Converts the position to a stepped int and writes it. The draft is normalized, then
            // every slider is re-read, which also snaps this one to its stepped, normalized value.
            setter.accept(steppedValue(field_22753, minimum, maximum, step));
            draft.normalize();
            refreshIntSliders();
        }

        private void refreshFromDraft()
        {
            // Recomputes the position from the draft and then the label, so the two always agree.
            this.field_22753 = sliderValue(getter.getAsInt(), minimum, maximum);
            method_25346();
        }
    }

    private static double sliderValue(int value, int minimum, int maximum)
    {
        // Example: value 100 in 50..175 gives (100 - 50) / 125 = 0.4. Values outside the range are
        // clamped first, giving 0 or 1.
        return (Math.clamp(value, minimum, maximum) - (double) minimum) / (maximum - minimum);
    }

    private static int steppedValue(double sliderValue, int minimum, int maximum, int step)
    {
        // Example: 50..175 with step 5 gives 25 steps. A position of 0.41 rounds 10.25 to 10,
        // giving 50 + 10 × 5 = 100. The ceil and the final clamp keep the top step at maximum when
        // the range is not a multiple of step.
        int stepCount = Math.max(1, (int) Math.ceil((maximum - minimum) / (double) step));
        int value = minimum + (int) Math.round(Math.clamp(sliderValue, 0D, 1D) * stepCount) * step;
        return Math.clamp(value, minimum, maximum);
    }

    /**
     * Formatters turn the stored int into the value text shown after the setting name.
     */
    private static class_2561 percent(int value)
    {
        return class_2561.method_43470(value + "%");
    }

    private static class_2561 ticks(int value)
    {
        return class_2561.method_43469("bda.gui.settings.value.ticks", value);
    }

    private static class_2561 blocks(int value)
    {
        return class_2561.method_43469("bda.gui.settings.value.blocks", value);
    }
}
