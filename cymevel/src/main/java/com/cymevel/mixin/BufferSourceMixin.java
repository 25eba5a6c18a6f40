/*
 * Mixin that targets MultiBufferSource.BufferSource and injects a callback at the head of its
 * no-argument endBatch method, before the original body runs.
 */
package com.cymevel.mixin;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiBufferSource.BufferSource.class)
public class BufferSourceMixin {
    @Inject(method = "endBatch()V", at = @At("HEAD"))
    private void onEndBatchHead(CallbackInfo ci) {}
}
