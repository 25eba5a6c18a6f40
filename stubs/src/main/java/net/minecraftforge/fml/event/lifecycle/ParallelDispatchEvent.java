// Stand-in for Forge's ParallelDispatchEvent: a setup event whose deferred work the loader runs on the main thread.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public abstract class ParallelDispatchEvent extends Event {
    private final Executor mainThread;

    /** {@code mainThread} queues work for the loader to run after the event was posted. */
    protected ParallelDispatchEvent(Executor mainThread) {
        this.mainThread = mainThread;
    }

    /**
     * Queues {@code work}; the future completes when the loader has run it. If the work throws,
     * the future completes exceptionally and the loader fails with that exception.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        mainThread.execute(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }
}
