/*
 * Boots a dedicated server once for the class against a prepared config file, then checks the
 * loaded values, the file written back and its backup. Before boot, any existing main.json and
 * main.json.bak bytes are kept in BEFORE and the files are deleted. After the tests the server is
 * shut down and those bytes are written back. Files that did not exist before end up deleted.
 */
package com.vallerel.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAConfig;
import com.vallerel.common.BDAConstants;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game start reads config/bda/main.json, clamps it and saves it back with a backup. */
class ConfigJobTest {
    private static final Path FILE = Path.of("config/bda/main.json");
    private static final Path BACKUP = Path.of("config/bda/main.json.bak");
    /**
     * Holds only the files that existed before the run. A path missing from it stays deleted after
     * the tests.
     */
    private static final Map<Path, byte[]> BEFORE = new HashMap<>();

    @BeforeAll
    static void boot() throws Exception {
        for (Path path : new Path[] {FILE, BACKUP}) {
            if (Files.exists(path)) BEFORE.put(path, Files.readAllBytes(path));
            Files.deleteIfExists(path);
        }
        Files.createDirectories(FILE.getParent());
        // Most values are out of range: HUD scale 400, camera distance 2 and tick interval 0,
        // saved under version 0.1.0. The test expects 175, 4 and 1 after loading.
        Files.writeString(FILE, "{\"lastSavedVersion\": \"0.1.0\", \"mountedHudScalePercent\": 400, \"thirdPersonCameraDistance\": 2,"
                + " \"distantAnimationTickInterval\": 0, \"flightTelemetryOverlay\": true}");
        // The file is written before booting because the boot is what reads it.
        FabricServerLauncher.boot();
    }

    /** The game folder is shared by the test classes: leave the config files as they were. */
    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
        for (Path path : new Path[] {FILE, BACKUP}) {
            Files.deleteIfExists(path);
            if (BEFORE.containsKey(path)) Files.write(path, BEFORE.get(path));
        }
    }

    @Test
    void outOfRangeValuesAreClampedAndSavedAndTheOldFileBecomesTheBackup() throws Exception {
        BDAConfig config = BDAConstants.config;
        assertEquals(175, config.mountedHudScalePercent);
        assertEquals(4, config.thirdPersonCameraDistance);
        assertEquals(1, config.distantAnimationTickInterval);
        assertTrue(config.flightTelemetryOverlay);
        // The file has no fullAnimationDistanceBlocks, so the 96 seen here is filled in by the
        // load.
        assertEquals(96, config.fullAnimationDistanceBlocks);

        BDAConfig saved = BDAConfig.GSON.fromJson(Files.readString(FILE), BDAConfig.class);
        assertEquals("0.5.0", saved.lastSavedVersion);
        assertEquals(175, saved.mountedHudScalePercent);
        assertTrue(saved.flightTelemetryOverlay);
        // The backup still holds the unclamped 400, so it is the file as it was written before the
        // save.
        assertEquals(400, BDAConfig.GSON.fromJson(Files.readString(BACKUP), BDAConfig.class).mountedHudScalePercent);
    }
}
