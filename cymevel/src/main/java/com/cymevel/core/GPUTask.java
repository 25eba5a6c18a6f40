package com.cymevel.core;

import java.util.concurrent.CompletableFuture;

/**
 * A unit of GPU work. execute() runs on the GPU compute thread and completes result.
 */
public abstract class GPUTask<T> {
    protected final CompletableFuture<T> result = new CompletableFuture<>();

    public abstract void execute();

    public CompletableFuture<T> getFuture() {
        return result;
    }
}
