// Stand-in for Forge's FMLCommonSetupEvent: posted on each mod bus after the mods are built, on both sides.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(Executor mainThread) {
        super(mainThread);
    }
}
