// Host stand-in: the part of the launcher that applies the mod's mixins. A Java agent
// (-javaagent:stubs.jar=<mixin config>) that boots Mixin and weaves each class as it is loaded.
package host.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private static final Logger LOG = LoggerFactory.getLogger("mixin-agent");
    /** Classes never handed to Mixin: the JDK, Mixin, ASM, the libraries Mixin uses and this agent. */
    private static final String[] SKIP = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
        "org/slf4j/", "com/google/", "host/mixin/"
    };

    private final IMixinTransformer transformer;
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation inst) {
        if (args == null || args.isBlank()) {
            throw new IllegalArgumentException("usage: -javaagent:<stubs jar>=<mixin config resource>");
        }
        String config = args.trim();
        if (ClassLoader.getSystemResource(config) == null) {
            throw new IllegalArgumentException("mixin config " + config + " is not on the class path");
        }
        MixinBootstrap.init();
        Mixins.addConfiguration(config);
        HostMixinService service = (HostMixinService) MixinService.getService();
        IMixinTransformer transformer = service.createTransformer();
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new MixinAgent(transformer));
        LOG.info("Mixin agent ready, config {}, side {}", config, MixinEnvironment.getCurrentEnvironment().getSide());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null || skipped(className) || busy.get()) {
            return null;
        }
        String name = className.replace('/', '.');
        busy.set(Boolean.TRUE);
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            LOG.error("Mixin failed to transform {}; it is loaded unchanged", name, t);
            return null;
        } finally {
            busy.set(Boolean.FALSE);
        }
    }

    private static boolean skipped(String className) {
        for (String prefix : SKIP) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
