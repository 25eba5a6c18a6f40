// Stand-in for Forge's ForgeConfigSpec: typed, commented, validated config values backed by a night-config file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The host loader calls {@link #correct} on the file's contents, saves the file if anything was
 * corrected, then calls {@link #setConfig}; from then on each {@link ConfigValue#get()} returns the
 * loaded value. Before that it returns the default.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Writes the default where a value is missing, of the wrong type or out of range, and sets each
     * value's comment. Returns how many things it changed (0 when the config was already correct).
     */
    public int correct(CommentedConfig config) {
        int changes = 0;
        for (ConfigValue<?> v : values) {
            if (!v.isValid(config.getRaw(v.path))) {
                config.set(v.path, v.defaultValue);
                changes++;
            }
            if (!Objects.equals(v.comment, config.getComment(v.path))) {
                if (v.comment == null) config.removeComment(v.path);
                else config.setComment(v.path, v.comment);
                changes++;
            }
        }
        return changes;
    }

    /** Loads the values from {@code config}; a value still invalid there reads as its default. */
    public void setConfig(CommentedConfig config) {
        for (ConfigValue<?> v : values) v.load(config);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] pendingComment;

        /** The comment of the next defined value, one string per line. */
        public Builder comment(String... lines) {
            pendingComment = lines;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, takeComment(null)));
        }

        /** An int that must lie in [min, max]; the file comment gets a "Range: min ~ max" line. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String takeComment(String extraLine) {
            List<String> lines = new ArrayList<>();
            if (pendingComment != null) lines.addAll(Arrays.asList(pendingComment));
            if (extraLine != null) lines.add(extraLine);
            pendingComment = null;
            return lines.isEmpty() ? null : String.join("\n", lines);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Class<T> type;
        private final Predicate<T> inRange;
        private volatile T value;

        ConfigValue(String path, T defaultValue, String comment, Class<T> type, Predicate<T> inRange) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.type = type;
            this.inRange = inRange;
            this.value = defaultValue;
        }

        /** The loaded value, or the default before the config is loaded. */
        @Override
        public T get() {
            return value;
        }

        boolean isValid(Object raw) {
            return type.isInstance(raw) && inRange.test(type.cast(raw));
        }

        void load(CommentedConfig config) {
            Object raw = config.getRaw(path);
            value = isValid(raw) ? type.cast(raw) : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, Boolean.class, b -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, Integer.class, i -> i >= min && i <= max);
        }
    }
}
