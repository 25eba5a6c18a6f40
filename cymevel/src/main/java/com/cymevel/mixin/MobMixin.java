package com.cymevel.mixin;

import com.cymevel.Config;
import com.cymevel.core.MobAiManager;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 生物 AI 拦截。
 * <p>
 * 在 {@link Mob#serverAiStep()} 中，moveControl tick 之前（Vanilla 的目标、寻路已执行）：
 * <ol>
 *   <li>非 GPU tick 且缓存结果可用时，由 {@link MobAiManager#blendWithGPU}
 *       混合 Vanilla 意图与 GPU 建议，驱动 moveControl 设定目标位置</li>
 *   <li>GPU tick 的 Vanilla 移动决策执行后，用混合结果覆盖
 *       moveControl 的目标位置</li>
 * </ol>
 */
@Mixin(Mob.class)
public abstract class MobMixin {

    /**
     * Shadowed with an alias so the field resolves under either mapped name.
     */
    @Shadow(aliases = "f_21523_")
    protected MoveControl f_21342_;

    /**
     * moveControl tick 之前注入：由 GPU 意图 + Vanilla 意图混合驱动移动。
     * 仅在非 GPU tick 且缓存结果有效时覆盖目标。
     */
    @Inject(method = "serverAiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/control/MoveControl;m_8126_()V"))
    private void steerBetweenGpuTicks(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        if (mob.m_9236_().m_5776_()) return;
        if (!Config.gpuAi) return;

        long tick = mob.m_9236_().m_46467_();
        // steerBetweenGpuTicks acts only on non-GPU ticks and steerOnGpuTick only on GPU ticks, so
        // at most one of them sets the move target in a given tick.
        if (!MobAiManager.isGpuTick(tick)) {
            MobAiManager.MobResult result = MobAiManager.getResult(mob.m_19879_());
            MobAiManager.VanillaIntent intent = MobAiManager.getVanillaIntent(mob.m_19879_());
            // Both cached entries must exist for this key; if either is missing, vanilla runs
            // normally.
            if (result != null && intent != null) {
                long age = tick - intent.capturedTick;
                // 仅当结果生命周期有效时，劫持移动决策（覆盖 Vanilla 的目标）
                if (age <= Config.aiComputeInterval + 1) {
                    Vec3 blended = MobAiManager.blendWithGPU(mob, intent, result);
                    if (blended != null) {
                        // 移动由混合后的位置驱动
                        this.f_21342_.m_6849_(blended.f_82479_, blended.f_82480_, blended.f_82481_, intent.speed);
                    }
                }
            }
        }
    }

    /**
     * moveControl tick 之前注入：在 GPU tick 的 Vanilla 移动决策执行后，
     * 若缓存结果有效，用混合后的位置覆盖 moveControl 的目标。
     */
    @Inject(method = "serverAiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/control/MoveControl;m_8126_()V"))
    private void steerOnGpuTick(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        if (mob.m_9236_().m_5776_()) return;
        if (!Config.gpuAi) return;

        long tick = mob.m_9236_().m_46467_();
        if (MobAiManager.isGpuTick(tick)) {
            // GPU tick：Vanilla 决策已执行，再用混合结果设定移动目标
            MobAiManager.MobResult result = MobAiManager.getResult(mob.m_19879_());
            MobAiManager.VanillaIntent intent = MobAiManager.getVanillaIntent(mob.m_19879_());
            if (result == null || intent == null) return;

            long age = tick - intent.capturedTick;
            // Same freshness rule as steerBetweenGpuTicks, so both hooks accept the same cached data.
            if (age > Config.aiComputeInterval + 1) return;

            Vec3 blended = MobAiManager.blendWithGPU(mob, intent, result);
            if (blended == null) return;

            // Overwrites the target vanilla just set, before the move control ticks, and keeps the
            // speed captured in the intent.
            this.f_21342_.m_6849_(blended.f_82479_, blended.f_82480_, blended.f_82481_, intent.speed);
        }
    }
}
