// Stand-in for Forge's ForgeConfigSpec: typed, commented, validated config values backed by a night-config file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Makes {@code config} match the spec: removes keys the spec does not know, writes the default
     * where a value is missing, of the wrong type or out of range, and sets each value's comment.
     * Returns how many things it changed (0 when the config was already correct).
     */
    public int correct(CommentedConfig config) {
        int changes = removeUnknown(config, config, new ArrayList<>());
        for (ConfigValue<?> v : values) {
            Object raw = config.getRaw(v.path);
            if (!v.isValid(raw)) {
                config.set(v.path, v.defaultValue);
                changes++;
            }
            if (!Objects.equals(v.comment, config.getComment(v.path))) {
                if (v.comment == null) config.removeComment(v.path);
                else config.setComment(v.path, v.comment);
                changes++;
            }
        }
        putInSpecOrder(config);
        return changes;
    }

    /** Re-inserts the values in the order they were defined, so a saved file lists them that way. */
    private void putInSpecOrder(CommentedConfig config) {
        List<Object> raws = new ArrayList<>();
        for (ConfigValue<?> v : values) raws.add(config.getRaw(v.path));
        config.clear();
        config.clearComments();
        for (int i = 0; i < values.size(); i++) {
            ConfigValue<?> v = values.get(i);
            config.set(v.path, raws.get(i));
            if (v.comment != null) config.setComment(v.path, v.comment);
        }
    }

    /** Loads the values from {@code config}; a value still invalid there reads as its default. */
    public void setConfig(CommentedConfig config) {
        for (ConfigValue<?> v : values) v.load(config);
        this.config = config;
    }

    private int removeUnknown(CommentedConfig root, UnmodifiableConfig level, List<String> prefix) {
        int removed = 0;
        for (String key : new ArrayList<>(level.valueMap().keySet())) {
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            if (isValuePath(path)) continue;
            Object child = level.valueMap().get(key);
            if (child instanceof UnmodifiableConfig sub && isGroupPath(path)) {
                removed += removeUnknown(root, sub, path);
            } else {
                root.remove(path);
                removed++;
            }
        }
        return removed;
    }

    private boolean isValuePath(List<String> path) {
        for (ConfigValue<?> v : values) {
            if (v.path.equals(path)) return true;
        }
        return false;
    }

    private boolean isGroupPath(List<String> path) {
        for (ConfigValue<?> v : values) {
            if (v.path.size() > path.size() && v.path.subList(0, path.size()).equals(path)) return true;
        }
        return false;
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
            return add(new BooleanValue(split(path), defaultValue, takeComment(null)));
        }

        /** An int that must lie in [min, max]; the file comment gets a "Range: min ~ max" line. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (min > max) {
                throw new IllegalArgumentException("Range min " + min + " > max " + max + " for " + path);
            }
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " of " + path
                    + " is outside " + min + " ~ " + max);
            }
            return add(new IntValue(split(path), defaultValue, min, max,
                takeComment("Range: " + min + " ~ " + max)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        private <V extends ConfigValue<?>> V add(V added) {
            ConfigValue<?> value = added;
            String name = String.join(".", value.path);
            for (ConfigValue<?> other : values) {
                if (other.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value " + name + " is defined twice");
                }
                if (startsWith(other.path, value.path) || startsWith(value.path, other.path)) {
                    throw new IllegalArgumentException("Config value " + name + " clashes with " + String.join(".", other.path));
                }
            }
            values.add(value);
            return added;
        }

        private static boolean startsWith(List<String> longer, List<String> prefix) {
            return longer.size() > prefix.size() && longer.subList(0, prefix.size()).equals(prefix);
        }

        private String takeComment(String extraLine) {
            List<String> lines = new ArrayList<>();
            if (pendingComment != null) lines.addAll(Arrays.asList(pendingComment));
            if (extraLine != null) lines.add(extraLine);
            pendingComment = null;
            return lines.isEmpty() ? null : String.join("\n", lines);
        }

        private static List<String> split(String path) {
            List<String> parts = Arrays.asList(path.split("\\.", -1));
            for (String part : parts) {
                if (part.isEmpty()) throw new IllegalArgumentException("Bad config path '" + path + "'");
            }
            return Collections.unmodifiableList(parts);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Class<T> type;
        private final Predicate<T> inRange;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Class<T> type, Predicate<T> inRange) {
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

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        boolean isValid(Object raw) {
            return type.isInstance(raw) && inRange.test(type.cast(raw));
        }

        void load(UnmodifiableConfig config) {
            Object raw = config.getRaw(path);
            value = isValid(raw) ? type.cast(raw) : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, Boolean.class, b -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, Integer.class, i -> i >= min && i <= max);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
