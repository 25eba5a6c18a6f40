// Host stand-in: the host's part of Forge's mod loading (find, build and set up mods), server start and console commands.
package host;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds mods as Forge does: every class-path root (folder or jar) holding {@code META-INF/mods.toml}
 * is a mod file; its class files are read with ASM, never loaded, to find {@code @Mod} and
 * {@code @Mod.EventBusSubscriber} classes. Only those classes are loaded. All state is static.
 */
public final class ModLoader {
    private static final Logger LOG = LoggerFactory.getLogger("host.ModLoader");
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** The loading context (id, bus, configs) of each loaded mod. */
    private static final List<ModLoadingContext> MODS = new ArrayList<>();
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private ModLoader() {
    }

    /** Finds, builds and sets up the mods on the class path for {@code side}. */
    public static synchronized void loadMods(Dist side) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (Path root : findModRoots(loader)) {
            loadRoot(root, side, loader);
        }
        runSetup(mainThread -> new FMLCommonSetupEvent(mainThread));
        if (side == Dist.CLIENT) {
            runSetup(mainThread -> new FMLClientSetupEvent(mainThread));
        }
    }

    /**
     * Starts a server in {@code gameDir}: loads every SERVER config from {@code gameDir/serverconfig}
     * (writing defaults and comments where the file or a value is missing or invalid), posts
     * {@link ModConfigEvent.Loading} on its mod's bus, then builds the commands by posting
     * {@link RegisterCommandsEvent} on the game bus. Calling it again is a restart: files are read anew.
     */
    public static synchronized CommandDispatcher<CommandSourceStack> startServer(Path gameDir) {
        Path configDir = gameDir.resolve("serverconfig");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + configDir, e);
        }
        for (ModLoadingContext mod : MODS) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) continue;
                loadConfig(config, configDir.resolve(config.getFileName()));
                ModLoadingContext.setCurrent(mod);
                try {
                    mod.getModEventBus().post(new ModConfigEvent.Loading(config));
                } finally {
                    ModLoadingContext.setCurrent(null);
                }
            }
        }
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        dispatcher = commands;
        return commands;
    }

    /** The dispatcher of the last {@link #startServer}, or null before any. */
    public static synchronized CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs one console line (a leading '/' is allowed, surrounding blanks ignored) on the last started
     * server and returns the command's result. When the line fails, the error is sent to {@code source}
     * as a failure message and 0 is returned; a command that throws is logged and reported the same way.
     */
    public static int runCommand(String line, CommandSourceStack source) {
        String input = line.strip();
        if (input.startsWith("/")) input = input.substring(1);
        try {
            return getDispatcher().execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            LOG.error("Command '{}' threw", input, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    // ---- finding mods ----

    private static Set<Path> findModRoots(ClassLoader loader) {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            Enumeration<URL> found = loader.getResources("META-INF/mods.toml");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection jar = (JarURLConnection) url.openConnection();
                    roots.add(Path.of(jar.getJarFileURL().toURI()));
                } else if ("file".equals(url.getProtocol())) {
                    roots.add(Path.of(url.toURI()).getParent().getParent());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the mods on the class path", e);
        }
        return roots;
    }

    /** What ASM found in one class file. */
    private static final class ScannedClass extends ClassVisitor {
        String name;
        String modId;
        boolean subscriber;
        Set<Dist> subscriberDists = EnumSet.allOf(Dist.class);
        String subscriberBus = "FORGE";

        ScannedClass() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.name = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (MOD_DESC.equals(descriptor)) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if ("value".equals(key)) modId = (String) value;
                    }
                };
            }
            if (SUBSCRIBER_DESC.equals(descriptor)) {
                subscriber = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String key, String enumDescriptor, String value) {
                        if ("bus".equals(key)) subscriberBus = value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String key) {
                        if (!"value".equals(key)) return null;
                        subscriberDists = EnumSet.noneOf(Dist.class);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String ignored, String enumDescriptor, String value) {
                                subscriberDists.add(Dist.valueOf(value));
                            }
                        };
                    }
                };
            }
            return null;
        }
    }

    /**
     * Builds the {@code @Mod} class of {@code root} with its mod's context current, then registers
     * the root's {@code @Mod.EventBusSubscriber} classes whose sides include {@code side} on their bus.
     */
    private static void loadRoot(Path root, Dist side, ClassLoader loader) {
        List<ScannedClass> scanned = scan(root);
        for (ScannedClass mod : scanned) {
            if (mod.modId == null) continue;
            ModLoadingContext context = new ModLoadingContext(mod.modId, new EventBus());
            ModLoadingContext.setCurrent(context);
            try {
                Class.forName(mod.name, true, loader).getDeclaredConstructor().newInstance();
                for (ScannedClass c : scanned) {
                    if (!c.subscriber || !c.subscriberDists.contains(side)) continue;
                    IEventBus bus = "MOD".equals(c.subscriberBus) ? context.getModEventBus() : MinecraftForge.EVENT_BUS;
                    bus.register(Class.forName(c.name, true, loader));
                }
                MODS.add(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot build mod " + mod.modId + " of " + root, e);
            } finally {
                ModLoadingContext.setCurrent(null);
            }
        }
    }

    private static List<ScannedClass> scan(Path root) {
        List<ScannedClass> result = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        if (file.toString().endsWith(".class")) {
                            result.add(read(Files.readAllBytes(file)));
                        }
                    }
                }
            } else {
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        if (!entry.getName().endsWith(".class")) continue;
                        try (InputStream in = zip.getInputStream(entry)) {
                            result.add(read(in.readAllBytes()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan " + root, e);
        }
        return result;
    }

    private static ScannedClass read(byte[] bytes) {
        ScannedClass c = new ScannedClass();
        new ClassReader(bytes).accept(c, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return c;
    }

    // ---- setup ----

    /** Posts one setup event on each mod bus, then runs the work the mod enqueued on this thread. */
    private static void runSetup(Function<Executor, ParallelDispatchEvent> event) {
        for (ModLoadingContext mod : MODS) {
            Queue<Runnable> work = new ConcurrentLinkedQueue<>();
            ModLoadingContext.setCurrent(mod);
            try {
                mod.getModEventBus().post(event.apply(work::add));
                Runnable task;
                while ((task = work.poll()) != null) {
                    task.run();
                }
            } finally {
                ModLoadingContext.setCurrent(null);
            }
        }
    }

    // ---- configs ----

    private static void loadConfig(ModConfig config, Path file) {
        CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        data.load();
        int changes = config.getSpec().correct(data);
        if (changes > 0) {
            data.save();
            LOG.info("Wrote config {} ({} correction(s))", file, changes);
        }
        config.getSpec().setConfig(data);
    }
}
