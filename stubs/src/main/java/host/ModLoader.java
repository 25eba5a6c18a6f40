// Host stand-in: the host's part of Forge's mod loading (find, build and set up mods), server start and console commands.
package host;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlParser;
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
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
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

    /** A loaded mod: its id, the folder or jar it came from, its loading context (bus, configs) and its instance. */
    public record LoadedMod(String modId, Path root, ModLoadingContext context, Object instance) {
        public IEventBus modEventBus() {
            return context.getModEventBus();
        }
    }

    private static final List<LoadedMod> MODS = new ArrayList<>();
    private static Dist dist;
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private ModLoader() {
    }

    /**
     * Finds, builds and sets up the mods on the class path for {@code side}. A second call with the
     * same side does nothing; with another side it throws.
     */
    public static synchronized void loadMods(Dist side) {
        if (dist != null) {
            if (dist != side) throw new IllegalStateException("Mods were already loaded for " + dist);
            LOG.warn("loadMods called again; the mods are already loaded");
            return;
        }
        dist = side;
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (Path root : findModRoots(loader)) {
            loadRoot(root, side, loader);
        }
        runSetup(mod -> new FMLCommonSetupEvent(mod), "common setup");
        if (side == Dist.CLIENT) {
            runSetup(mod -> new FMLClientSetupEvent(mod), "client setup");
        }
        LOG.info("Loaded {} mod(s) for {}: {}", MODS.size(), side, getModIds());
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
        for (LoadedMod mod : MODS) {
            for (ModConfig config : mod.context().getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) continue;
                loadConfig(config, configDir.resolve(config.getFileName()));
                ModLoadingContext.setCurrent(mod.context());
                try {
                    mod.modEventBus().post(new ModConfigEvent.Loading(config));
                } finally {
                    ModLoadingContext.setCurrent(null);
                }
            }
        }
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        dispatcher = commands;
        LOG.info("Server started in {} with commands {}", gameDir, commands.getRootLiterals());
        return commands;
    }

    /** The dispatcher of the last {@link #startServer}, or null before any. */
    public static synchronized CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** {@link #runCommand(CommandDispatcher, String, CommandSourceStack)} on the last started server. */
    public static int runCommand(String line, CommandSourceStack source) {
        CommandDispatcher<CommandSourceStack> commands = getDispatcher();
        if (commands == null) throw new IllegalStateException("No server was started");
        return runCommand(commands, line, source);
    }

    /**
     * Runs one console line (a leading '/' is allowed, surrounding blanks ignored) and returns the
     * command's result. When the line fails, the error is sent to {@code source} as a failure
     * message and 0 is returned; a command that throws is logged and reported the same way.
     */
    public static int runCommand(CommandDispatcher<CommandSourceStack> commands, String line, CommandSourceStack source) {
        String input = line.strip();
        if (input.startsWith("/")) input = input.substring(1);
        try {
            return commands.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            LOG.error("Command '{}' threw", input, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    /** The side mods were loaded for, or null before {@link #loadMods}. */
    public static synchronized Dist getDist() {
        return dist;
    }

    public static synchronized List<LoadedMod> getMods() {
        return Collections.unmodifiableList(new ArrayList<>(MODS));
    }

    public static synchronized List<String> getModIds() {
        List<String> ids = new ArrayList<>();
        for (LoadedMod mod : MODS) ids.add(mod.modId());
        return ids;
    }

    /** The mod bus of {@code modId}; throws when no such mod is loaded. */
    public static synchronized IEventBus getModEventBus(String modId) {
        for (LoadedMod mod : MODS) {
            if (mod.modId().equals(modId)) return mod.modEventBus();
        }
        throw new IllegalArgumentException("No mod " + modId + " is loaded");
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
                } else {
                    LOG.warn("Skipping mods.toml at {}: not a folder or jar", url);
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
        String subscriberModId = "";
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
                    public void visit(String key, Object value) {
                        if ("modid".equals(key)) subscriberModId = (String) value;
                    }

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

    private static void loadRoot(Path root, Dist side, ClassLoader loader) {
        List<String> declaredIds = readModIds(root);
        List<ScannedClass> scanned = scan(root);
        Map<String, String> modClasses = new LinkedHashMap<>();
        for (ScannedClass c : scanned) {
            if (c.modId == null) continue;
            if (!declaredIds.contains(c.modId)) {
                throw new IllegalStateException("@Mod(\"" + c.modId + "\") on " + c.name
                    + " is not declared in " + root + "/META-INF/mods.toml " + declaredIds);
            }
            if (modClasses.put(c.modId, c.name) != null) {
                throw new IllegalStateException("Two @Mod classes for " + c.modId + " in " + root);
            }
        }
        for (String modId : declaredIds) {
            String className = modClasses.get(modId);
            if (className == null) {
                throw new IllegalStateException("Mod " + modId + " of " + root + " has no @Mod class");
            }
            for (LoadedMod other : MODS) {
                if (other.modId().equals(modId)) {
                    throw new IllegalStateException("Mod " + modId + " found twice: " + other.root() + " and " + root);
                }
            }
            ModLoadingContext context = new ModLoadingContext(modId, new EventBus());
            ModLoadingContext.setCurrent(context);
            try {
                Object instance = construct(modId, loadClass(className, loader));
                for (ScannedClass c : scanned) {
                    if (!c.subscriber || !c.subscriberDists.contains(side)) continue;
                    String owner = c.subscriberModId.isEmpty() ? modId : c.subscriberModId;
                    if (!owner.equals(modId)) continue;
                    IEventBus bus = "MOD".equals(c.subscriberBus) ? context.getModEventBus() : MinecraftForge.EVENT_BUS;
                    bus.register(loadClass(c.name, loader));
                    LOG.debug("Registered {} on the {} bus of {}", c.name, c.subscriberBus, modId);
                }
                MODS.add(new LoadedMod(modId, root, context, instance));
            } finally {
                ModLoadingContext.setCurrent(null);
            }
        }
    }

    private static List<String> readModIds(Path root) {
        CommentedConfig toml;
        try (InputStream in = openInRoot(root, "META-INF/mods.toml");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        } catch (IOException | ParsingException e) {
            throw new IllegalStateException("Cannot read " + root + "/META-INF/mods.toml", e);
        }
        Object loader = toml.get("modLoader");
        if (!"javafml".equals(loader)) {
            LOG.warn("{}: modLoader is {}, expected javafml", root, loader);
        }
        Object mods = toml.get("mods");
        List<String> ids = new ArrayList<>();
        if (mods instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof UnmodifiableConfig mod && mod.get("modId") instanceof String id) ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            throw new IllegalStateException(root + "/META-INF/mods.toml declares no [[mods]] with a modId");
        }
        return ids;
    }

    private static InputStream openInRoot(Path root, String entry) throws IOException {
        if (Files.isDirectory(root)) {
            return Files.newInputStream(root.resolve(entry));
        }
        ZipFile zip = new ZipFile(root.toFile());
        ZipEntry found = zip.getEntry(entry);
        if (found == null) {
            zip.close();
            throw new IOException(entry + " not found in " + root);
        }
        return new java.io.FilterInputStream(zip.getInputStream(found)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }

    private static List<ScannedClass> scan(Path root) {
        List<ScannedClass> result = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        if (isClassFile(root.relativize(file).toString().replace('\\', '/'))) {
                            result.add(read(Files.readAllBytes(file)));
                        }
                    }
                }
            } else {
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        if (entry.isDirectory() || !isClassFile(entry.getName())) continue;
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

    private static boolean isClassFile(String relative) {
        return relative.endsWith(".class") && !relative.endsWith("module-info.class")
            && !relative.endsWith("package-info.class") && !relative.startsWith("META-INF/");
    }

    private static ScannedClass read(byte[] bytes) {
        ScannedClass c = new ScannedClass();
        new ClassReader(bytes).accept(c, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return c;
    }

    private static Class<?> loadClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load " + name, e);
        }
    }

    private static Object construct(String modId, Class<?> modClass) {
        try {
            var constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + modId + " (" + modClass.getName() + ") failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod class " + modClass.getName() + " needs a no-argument constructor", e);
        }
    }

    // ---- setup ----

    /** Posts one setup event on each mod bus, then runs each mod's enqueued work on this thread. */
    private static void runSetup(Function<java.util.concurrent.Executor, ParallelDispatchEvent> event, String phase) {
        Map<LoadedMod, Queue<Runnable>> work = new LinkedHashMap<>();
        for (LoadedMod mod : MODS) {
            Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
            work.put(mod, queue);
            ModLoadingContext.setCurrent(mod.context());
            try {
                mod.modEventBus().post(event.apply(queue::add));
            } finally {
                ModLoadingContext.setCurrent(null);
            }
        }
        for (Map.Entry<LoadedMod, Queue<Runnable>> entry : work.entrySet()) {
            ModLoadingContext.setCurrent(entry.getKey().context());
            try {
                Runnable task;
                while ((task = entry.getValue().poll()) != null) {
                    task.run();
                }
            } catch (RuntimeException | Error e) {
                throw new IllegalStateException("Work enqueued by " + entry.getKey().modId() + " during " + phase + " failed", e);
            } finally {
                ModLoadingContext.setCurrent(null);
            }
        }
    }

    // ---- configs ----

    private static void loadConfig(ModConfig config, Path file) {
        boolean existed = Files.exists(file);
        CommentedFileConfig data = CommentedFileConfig.builder(file)
            .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        try {
            data.load();
        } catch (ParsingException e) {
            Path backup = file.resolveSibling(file.getFileName() + ".bak");
            LOG.warn("Config {} cannot be read ({}); it is moved to {} and written anew", file, e.getMessage(), backup);
            try {
                Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException io) {
                throw new UncheckedIOException("Cannot move " + file + " aside", io);
            }
            data.clear();
            existed = false;
        }
        int changes = config.getSpec().correct(data);
        if (changes > 0 || !existed) {
            data.save();
            LOG.info("Wrote config {} ({} correction(s))", file, changes);
        }
        config.getSpec().setConfig(data);
    }
}
