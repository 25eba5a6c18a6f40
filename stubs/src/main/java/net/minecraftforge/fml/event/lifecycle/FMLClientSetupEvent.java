// Stand-in for Forge's FMLClientSetupEvent: posted on each mod bus after common setup, on the client only.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(Executor mainThread) {
        super(mainThread);
    }
}
