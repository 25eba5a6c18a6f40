package com.cymevel;

import host.ModLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Boots the host once per test JVM: the client window, the mod, and the server side in a fresh
 * game folder.
 */
public final class TestHost {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("cymevel-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Minecraft.start(320, 240);
        ModLoader.loadMods(Dist.CLIENT);
        ModLoader.startServer(GAME_DIR);
    }

    public static void boot() {
    }

    /** Restarts the server side, so the config file is read again. */
    public static void restartServer() {
        ModLoader.startServer(GAME_DIR);
    }

    /** Runs a command line and returns the text of what it sent back, formatting codes included. */
    public static List<String> run(String line, int permissionLevel) {
        List<String> out = new ArrayList<>();
        ModLoader.runCommand(line, new CommandSourceStack(permissionLevel, (Component c) -> out.add(c.getString())));
        return out;
    }
}
