// Stand-in for Forge's @Mod: marks a mod's main class; the host loader finds it by scanning class files.
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in mods.toml. */
    String value();

    /** Marks a class whose static {@code @SubscribeEvent} methods the loader registers on a bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** The sides on which to register; both by default. */
        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        /** The mod this class belongs to; empty means the mod of the jar or folder it is in. */
        String modid() default "";

        Bus bus() default Bus.FORGE;

        enum Bus {
            /** The game bus, MinecraftForge.EVENT_BUS. */
            FORGE,
            /** The mod's own bus. */
            MOD
        }
    }
}
