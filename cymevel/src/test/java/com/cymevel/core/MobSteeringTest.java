/*
 * Puts four pigs on one spot with one goal, ticks the level, and compares each pig's MoveControl
 * wanted position with the goal moved by that pig's push from MobAiManager. The GPU ticks here are
 * ticks 4 and 8. Results arrive asynchronously and are keyed by m_19879_, so tickUntilResults
 * polls for them. Between GPU ticks, the intent captured on the last GPU tick plus the push drives
 * the mob even after vanilla picks a new goal. On a GPU tick, vanilla's new target plus the push
 * takes over. An intent more than the interval plus one ticks old is ignored. The server restart
 * after each test undoes changes to Config.gpuAi.
 */
package com.cymevel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymevel.Config;
import com.cymevel.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mob steering through Mob.serverAiStep as MobMixin weaves it (aiComputeInterval 4). */
class MobSteeringTest {
    private static final Vec3 GOAL = new Vec3(10, 64, 0);
    private static final Vec3 NEW_GOAL = new Vec3(20, 64, 5);

    private final Level level = new Level(false);
    private final List<Pig> pigs = new ArrayList<>();

    @BeforeAll
    static void boot() {
        TestHost.boot();
    }

    @BeforeEach
    void fourPigsOnOneSpot() {
        for (int i = 0; i < 4; i++) {
            Pig pig = new Pig(level);
            // All four share one position and one goal, so only the pushes can tell their wanted
            // positions apart.
            pig.m_6034_(0, 64, 0);
            pig.setGoal(GOAL, 1.0);
            level.m_7967_(pig);
            pigs.add(pig);
        }
    }

    @AfterEach
    void restoreConfig() {
        TestHost.restartServer();
    }

    /** Ticks up to the first GPU tick, then waits for the steering results it asked for. */
    private void tickUntilResults() throws InterruptedException {
        while (level.m_46467_() < 4) level.tick();
        // Results are computed off the tick thread. The loop polls every 10 ms and fails after 10
        // seconds instead of hanging.
        long deadline = System.currentTimeMillis() + 10_000;
        while (pigs.stream().anyMatch(p -> MobAiManager.getResult(p.m_19879_()) == null)) {
            assertTrue(System.currentTimeMillis() < deadline, "no GPU steering result");
            Thread.sleep(10);
        }
    }

    private static Vec3 wanted(Pig pig) {
        MoveControl control = pig.m_21566_();
        return new Vec3(control.m_25000_(), control.m_25001_(), control.m_25002_());
    }

    /**
     * Only x and z are shifted by the push; y must equal the base exactly, within 1e-6.
     */
    private static void assertWanted(Vec3 base, MobAiManager.MobResult push, Pig pig) {
        Vec3 wanted = wanted(pig);
        assertEquals(base.f_82479_ + push.pushX, wanted.f_82479_, 1e-6);
        assertEquals(base.f_82480_, wanted.f_82480_, 1e-6);
        assertEquals(base.f_82481_ + push.pushZ, wanted.f_82481_, 1e-6);
    }

    /** The move control ticked: the mob stepped from where it stood straight toward its target. */
    private static void assertSteppedToWanted(Vec3 from, Pig pig) {
        Vec3 wanted = wanted(pig);
        Vec3 now = pig.m_20182_();
        double dx = wanted.f_82479_ - from.f_82479_, dz = wanted.f_82481_ - from.f_82481_;
        double mx = now.f_82479_ - from.f_82479_, mz = now.f_82481_ - from.f_82481_;
        // A positive dot product of the step and the direction to the target means the mob moved
        // toward it.
        assertTrue(mx * dx + mz * dz > 0, "the mob walks toward its target");
        // A zero cross product means the step lies on the line to the target. For example, from
        // (0,64,0) with a target at (10.6, 64, 0.8), a step to (0.53, 64, 0.04) gives 0.53*0.8 -
        // 0.04*10.6 = 0.
        assertEquals(0, mx * dz - mz * dx, 1e-6, "straight toward its target");
    }

    @Test
    void gpuPushesSpreadMobsThatWantTheSameSpot() throws InterruptedException {
        tickUntilResults();
        List<MobAiManager.MobResult> pushes = new ArrayList<>();
        List<Vec3> from = new ArrayList<>();
        for (Pig pig : pigs) {
            MobAiManager.MobResult push = MobAiManager.getResult(pig.m_19879_());
            // Each push has length 1 within 1e-4 for four mobs stacked on one spot.
            assertEquals(1.0, Math.hypot(push.pushX, push.pushZ), 1e-4, "four mobs on one spot push hard");
            // The new goal is set after the tick-4 intent was captured, so tick 5 shows that the
            // old intent, not the new goal, is used.
            pig.setGoal(NEW_GOAL, 1.0);
            pushes.add(push);
            from.add(pig.m_20182_());
        }

        // Tick 5: vanilla's step runs, but the captured intent, moved by the push, drives the mob.
        level.tick();
        // Each pig's wanted position is GOAL plus its own push, and it stepped straight toward it.
        for (int i = 0; i < pigs.size(); i++) {
            assertWanted(GOAL, pushes.get(i), pigs.get(i));
            assertSteppedToWanted(from.get(i), pigs.get(i));
        }
        // The two pigs' different pushes give different targets; their string forms are compared.
        assertNotEquals(wanted(pigs.get(0)).toString(), wanted(pigs.get(1)).toString());

        // Tick 8, a GPU tick: vanilla's new target, moved by the push, replaces it before the move
        // control ticks.
        while (level.m_46467_() < 7) level.tick();
        // Positions are recorded at tick 7 so the step taken on tick 8 can be checked.
        from.clear();
        for (Pig pig : pigs) from.add(pig.m_20182_());
        level.tick();
        for (int i = 0; i < pigs.size(); i++) {
            // On tick 8 the base becomes NEW_GOAL, still moved by the pushes read after tick 4.
            assertWanted(NEW_GOAL, pushes.get(i), pigs.get(i));
            assertSteppedToWanted(from.get(i), pigs.get(i));
        }
    }

    @Test
    void disabledGpuAiLeavesVanillaAlone() {
        // GPU AI is off from the start, so the nine ticks pass GPU ticks 4 and 8 without any push.
        Config.gpuAi = false;
        for (int i = 0; i < 9; i++) level.tick();
        for (Pig pig : pigs) assertEquals(GOAL.toString(), wanted(pig).toString());
    }

    @Test
    void anIntentOlderThanTheIntervalPlusOneIsNotUsed() throws InterruptedException {
        // Waits for results from tick 4, then turns GPU AI off for ticks 5 to 9, so no new intent
        // is captured.
        tickUntilResults();
        Config.gpuAi = false;
        while (level.m_46467_() < 9) level.tick();
        Config.gpuAi = true;
        for (Pig pig : pigs) pig.setGoal(NEW_GOAL, 1.0);

        // Tick 10 is no GPU tick, but the intent from tick 4 is six ticks old: vanilla runs.
        level.tick();
        // The tick-4 intent is 10 - 4 = 6 ticks old, more than 4 + 1 = 5, so vanilla's NEW_GOAL
        // stands with no push added.
        for (Pig pig : pigs) assertEquals(NEW_GOAL.toString(), wanted(pig).toString());
    }
}
