/*
 * Runs the gpustat and gpudebug commands through the once-booted test host and checks the lines
 * they send back, the words suggested for gpustat's argument, and the permission gate on gpudebug.
 * The second argument of TestHost.run is the permission level the command runs with. The last test
 * edits the server config file and restarts the server. It restores both in a finally block, so
 * later tests start from the file's defaults even when an assertion fails.
 */
package com.cymevel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymevel.Config;
import com.cymevel.TestHost;

import host.ModLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GPUCommandTest {
    @BeforeAll
    static void boot() {
        TestHost.boot();
    }

    @Test
    void overviewShowsEveryModuleAndAnyOtherWordGivesIt() {
        List<String> overview = TestHost.run("gpustat", 0);
        assertTrue(overview.contains("§7Compute Shaders: §aREADY"), overview.toString());
        for (String module : List.of("§e1. 光源伝播", "§e2. 地形ノイズ", "§e3. Mob AI", "§e4. Entity MDI")) {
            assertTrue(overview.stream().anyMatch(l -> l.startsWith(module)), module);
        }
        // A leading slash is accepted and gives the same lines as the bare command.
        assertEquals(overview, TestHost.run("/gpustat overview", 0));
        // A word that names no module does not fail the command; it falls back to the overview.
        assertEquals(overview, TestHost.run("gpustat whatever", 0));
    }

    @Test
    void eachModuleHasItsOwnView() {
        // The module word is matched without regard to case: "LIGHT" selects the light view.
        assertTrue(TestHost.run("gpustat LIGHT", 0).get(0).contains("光源伝播 詳細"));
        assertTrue(TestHost.run("gpustat noise", 0).get(0).contains("地形生成ノイズ 詳細"));
        assertTrue(TestHost.run("gpustat ai", 0).get(0).contains("Mob AI 詳細"));
        List<String> render = TestHost.run("gpustat render", 0);
        assertTrue(render.get(0).contains("描画最適化 詳細"));
        // "mdi" is a second name for the render view, so both must print identical lines.
        assertEquals(render, TestHost.run("gpustat mdi", 0));
    }

    @Test
    void moduleArgumentSuggestsTheFiveViews() throws Exception {
        // The trailing space leaves the typed word empty, so every candidate matches the prefix
        // test. "mdi" is accepted but not suggested, and the list is expected in this exact order.
        List<String> suggested = ModLoader.getDispatcher()
                .getCompletionSuggestions("gpustat ", new CommandSourceStack(0)).get().getTexts();
        assertEquals(List.of("ai", "light", "noise", "overview", "render"), suggested);
    }

    @Test
    void gpudebugNeedsPermissionLevelTwo() {
        List<String> refused = TestHost.run("gpudebug", 1);
        // At level 1 the test checks only that the diagnostic line is absent; it does not pin the
        // refusal text.
        assertFalse(refused.stream().anyMatch(l -> l.contains("Logging diagnostic scan")), refused.toString());
        assertEquals(List.of("§6[GPU Loader] §fLogging diagnostic scan to console..."), TestHost.run("gpudebug", 2));
    }

    @Test
    void configFileValuesReachConfigAfterARestart() throws Exception {
        // The config file sits under the host's game directory.
        Path file = TestHost.GAME_DIR.resolve("serverconfig/cymevel-server.toml");
        // The untouched text is kept so the finally block can write it back.
        String defaults = Files.readString(file);
        try {
            // String.replace silently does nothing if the default text lacks an exact "key =
            // value" pair, and the assertions below would then fail. These literals must match the
            // file's default formatting.
            Files.writeString(file, defaults.replace("gpuLighting = true", "gpuLighting = false")
                    .replace("aiComputeInterval = 4", "aiComputeInterval = 7")
                    .replace("lightBatchSize = 16", "lightBatchSize = 999"));
            // Config fields are read from the file when the server starts, so a restart is needed
            // before they change.
            TestHost.restartServer();
            assertFalse(Config.gpuLighting);
            assertEquals(7, Config.aiComputeInterval);
            // Out of its range, the value falls back to its default.
            assertEquals(16, Config.lightBatchSize);
            // With gpuLighting off, the overview marks module 1 as disabled by config.
            assertTrue(TestHost.run("gpustat", 0).contains("§e1. 光源伝播 (Light): §7[無効 (Config)]"));
        } finally {
            Files.writeString(file, defaults);
            TestHost.restartServer();
        }
        // Confirms the restored file brought the default back.
        assertTrue(Config.gpuLighting);
    }
}
