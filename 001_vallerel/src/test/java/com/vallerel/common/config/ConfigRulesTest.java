/*
 * Exercises BDAConfig, ConfigManager and DragonConfigValues directly, without booting a game. The
 * tests cover clamping in normalize, copy and copyClientPreferencesFrom, loading from a temporary
 * folder with its backup and malformed-file handling, and readers that clamp what they read. The
 * readers test works through the static BDAConstants.config.
 */
package com.vallerel.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAConfig;
import com.vallerel.common.BDAConstants;
import com.vallerel.common.BDADeveloperTools;
import com.vallerel.common.entity.dragon.DragonConfigValues;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clamping, copying, loading with fallbacks and saving with a backup; the readers' defaults. */
class ConfigRulesTest {
    /**
     * JUnit supplies a fresh empty folder for each test, so main.json starts out missing in the
     * load test.
     */
    @TempDir
    Path dir;

    @Test
    void normalizeClampsEachClientPreferenceAndCopiesStayApart() {
        BDAConfig config = new BDAConfig();
        config.mountedHudScalePercent = 10;
        config.inspectorHudScalePercent = 500;
        config.flightSensitivityPercent = 0;
        config.fullAnimationDistanceBlocks = 1000;
        config.distantAnimationTickInterval = 0;
        config.particleDensityPercent = -5;
        config.normalize();
        // In order: 10 rises to 50, 500 falls to 160, 0 rises to 25, 1000 falls to 256, 0 rises to
        // 1, and -5 rises to 0.
        assertEquals(List.of(50, 160, 25, 256, 1, 0), List.of(config.mountedHudScalePercent, config.inspectorHudScalePercent,
                config.flightSensitivityPercent, config.fullAnimationDistanceBlocks, config.distantAnimationTickInterval,
                config.particleDensityPercent));

        config.thirdPersonCameraDistance = 99;
        // The copy comes back clamped while the source is left alone: 99 becomes 24 in the copy,
        // and config still holds 99.
        BDAConfig copy = config.copy();
        assertNotSame(config, copy);
        assertEquals(24, copy.thirdPersonCameraDistance);
        assertEquals(99, config.thirdPersonCameraDistance);

        BDAConfig target = new BDAConfig();
        target.lastSavedVersion = "0.4.0";
        config.reducedMotion = true;
        // Client preferences are copied and clamped, giving a camera distance of 24, while
        // lastSavedVersion keeps the target's 0.4.0. Passing null still returns a config whose
        // camera distance is 24.
        target.copyClientPreferencesFrom(config);
        assertTrue(target.reducedMotion);
        assertEquals(24, target.thirdPersonCameraDistance);
        assertEquals("0.4.0", target.lastSavedVersion);
        assertEquals(24, target.copyClientPreferencesFrom(null).thirdPersonCameraDistance);
    }

    @Test
    void malformedFileFallsBackToTheBackupElseToDefaultsThatAreNotSaved() throws Exception {
        Path file = dir.resolve("main.json");
        // A missing file loads defaults that may be saved, and it is not counted as a recovery.
        var missing = ConfigManager.loadConfigFile(file);
        assertTrue(missing.mayPersist());
        assertFalse(missing.recoveredFromMalformed());

        Files.writeString(file, "{\"mountedHudScalePercent\": ");
        // Truncated JSON with no backup returns defaults, with a HUD scale of 100 and mayPersist
        // false. The bad text is kept byte for byte in main.json.malformed.
        var noBackup = ConfigManager.loadConfigFile(file);
        assertEquals(100, noBackup.config().mountedHudScalePercent);
        assertFalse(noBackup.mayPersist());
        assertEquals("{\"mountedHudScalePercent\": ", Files.readString(dir.resolve("main.json.malformed")));

        Files.writeString(dir.resolve("main.json.bak"), "{\"mountedHudScalePercent\": 120}");
        // With a valid main.json.bak present, the same malformed file loads the backup's 120 and
        // is marked both recovered and savable.
        var recovered = ConfigManager.loadConfigFile(file);
        assertEquals(120, recovered.config().mountedHudScalePercent);
        assertTrue(recovered.mayPersist());
        assertTrue(recovered.recoveredFromMalformed());

        // Saving over the malformed file keeps the good backup; a JSON null counts as malformed too.
        BDAConfig saved = new BDAConfig();
        saved.mountedHudScalePercent = 140;
        ConfigManager.saveConfigFile(file, saved);
        assertEquals(140, ConfigManager.loadConfigFile(file).config().mountedHudScalePercent);
        // The backup still reads 120 after the save, so the save did not copy the malformed
        // main.json over it.
        assertEquals("{\"mountedHudScalePercent\": 120}", Files.readString(dir.resolve("main.json.bak")));
        Files.writeString(file, "null");
        assertTrue(ConfigManager.loadConfigFile(file).recoveredFromMalformed());
    }

    @Test
    void readersClampWhatTheyReadAndKnowTheirOwnDefaults() {
        // With no config loaded, each reader returns its own default: camera distance 10, flight
        // FOV on, and reduced motion off.
        BDAConstants.config = null;
        assertEquals(10, DragonConfigValues.thirdPersonCameraDistance());
        assertTrue(DragonConfigValues.flightFovEnabled());
        assertFalse(DragonConfigValues.reducedMotion());

        BDAConfig config = new BDAConfig();
        config.thirdPersonCameraDistance = 30;
        config.flightFovStrengthPercent = 400;
        config.flightTelemetryOverlay = true;
        BDAConstants.config = config;
        // A camera distance of 30 is clamped to 24 on read, and a flightFovStrengthPercent of 400
        // gives a dive FOV strength of 150.
        assertEquals(24, DragonConfigValues.thirdPersonCameraDistance());
        assertEquals(150, DragonConfigValues.diveFovStrengthPercent());
        // The overlay flag is set to true in the config, yet it reads false until developer tools
        // are initialized with true.
        BDADeveloperTools.initialize(false);
        assertFalse(DragonConfigValues.flightTelemetryOverlay());
        BDADeveloperTools.initialize(true);
        assertTrue(DragonConfigValues.flightTelemetryOverlay());
    }
}
