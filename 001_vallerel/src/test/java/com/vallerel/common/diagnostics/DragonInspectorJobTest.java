/*
 * Boots a dedicated server in development mode, makes the test player an operator and spawns a
 * dragon. It then runs /bdaai select and /bdaai capture 1 through the command manager. After
 * twenty server ticks it polls the world's debug/bda-ai folder for the capture file and checks the
 * manifest, the end record and the line count.
 */
package com.vallerel.common.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** An operator in a development environment records a dragon's AI with /bdaai. */
class DragonInspectorJobTest {

    @Test
    void selectAndCaptureOneSecondExportsNineteenSamples() throws Exception {
        // Set before boot, since the class describes /bdaai as a command for a development
        // environment.
        System.setProperty("fabric.development", "true");
        MinecraftServer server = FabricServerLauncher.boot();
        class_3218 world = server.method_30002();
        class_3222 player = FabricServerLauncher.player();
        // method_14582 is given the player's profile; the class describes /bdaai as run by an
        // operator.
        server.method_3760().method_14582(player.method_7334());
        class_1297 dragon = class_7923.field_41177.method_10223(class_2960.method_60655("bda", "dragon")).method_5883(world);
        dragon.method_5814(6.5, 0.0, 0.5);
        world.method_8649(dragon);

        // The dragon is selected by the value from method_5667, the same value compared later with
        // the manifest's dragon field.
        server.method_3734().method_44252(player.method_5671(), "/bdaai select " + dragon.method_5667());
        server.method_3734().method_44252(player.method_5671(), "/bdaai capture 1");
        // Twenty ticks make one second of capture. The file may appear only after these ticks
        // return, hence the poll below.
        FabricServerLauncher.tickServer(20);

        Path folder = server.method_27050(class_5218.field_24188).resolve("debug").resolve("bda-ai");
        List<String> lines = List.of();
        // Polls up to 100 times at 50 ms, about five seconds, until the folder exists and a file
        // in it has lines. findFirst takes whichever file the listing yields first.
        for (int wait = 0; wait < 100 && lines.isEmpty(); wait++) {
            Thread.sleep(50);
            if (Files.isDirectory(folder)) {
                try (Stream<Path> files = Files.list(folder)) {
                    Path capture = files.findFirst().orElse(null);
                    lines = capture == null ? List.of() : Files.readAllLines(capture);
                }
            }
        }
        // If nothing was read in time, lines is empty and getFirst throws, which fails the test.
        JsonObject manifest = JsonParser.parseString(lines.getFirst()).getAsJsonObject();
        assertEquals("manifest", manifest.get("record").getAsString());
        assertEquals("fabric", manifest.get("loader").getAsString());
        assertEquals(dragon.method_5667().toString(), manifest.get("dragon").getAsString());
        assertEquals(1, manifest.get("durationSeconds").getAsInt());
        // Samples on each of the ticks 1 to 19; tick 20 ends the capture.
        JsonObject end = JsonParser.parseString(lines.getLast()).getAsJsonObject();
        assertEquals("duration_complete", end.get("reason").getAsString());
        assertEquals(19, end.get("samples").getAsInt());
        // 21 lines: the manifest, 19 samples and the end record.
        assertEquals(21, lines.size());
        assertTrue(lines.get(1).startsWith("{"));
        FabricServerLauncher.shutdown();
    }
}
