// The example: the host's part and no more. It opens the window, loads the mod, starts the server
// side, then runs each line typed on standard input as a command until the input ends.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.api.distmarker.Dist;

public class Example {
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        Minecraft.start(854, 480);
        ModLoader.loadMods(Dist.CLIENT);
        ModLoader.startServer(gameDir);

        CommandSourceStack console = new CommandSourceStack(4);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            ModLoader.runCommand(line, console);
        }
        Minecraft.stop();
    }
}
