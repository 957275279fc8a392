// Stand-in for the host (NeoForge): a config's options, each with its path, comment, default and
// the values it accepts; the mod reads each loaded value with get().
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() { return values; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = List.of();
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, comment, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, comment, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path, defaultValue, comment));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final List<String> comment;
        private volatile T value;

        ConfigValue(String path, T defaultValue, List<String> comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public String getPath() { return path; }

        @Override
        public T get() {
            if (value == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        /** The value as read from the file, or null if the option doesn't accept it. */
        abstract T convert(Object raw);

        /** What the file holds for a value. */
        Object toFile(T v) { return v; }

        /** Lines the file shows under the option's own comment, such as its range. */
        String allowed() { return null; }

        /** Takes the value from the file, correcting it to the default; returns whether it was corrected. */
        public boolean load(CommentedConfig data) {
            Object raw = data.get(path);
            T read = raw == null ? null : convert(raw);
            if (read == null && raw != null)
                LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}.", path, raw, defaultValue);
            if (read == null) data.set(path, toFile(defaultValue));
            String text = String.join("\n", comment) + (allowed() == null ? "" : (comment.isEmpty() ? "" : "\n") + allowed());
            data.setComment(path, text);
            value = read == null ? defaultValue : read;
            return read == null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, List<String> comment) {
            super(path, defaultValue, comment);
        }

        @Override
        Boolean convert(Object raw) { return raw instanceof Boolean b ? b : null; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, List<String> comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        /**
         * An integer outside min..max goes back to the default here, while NeoForge clamps it to
         * the nearer bound, so a file value of 15 with range 0 ~ 10 becomes 10 there.
         */
        @Override
        Integer convert(Object raw) {
            return (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= min
                    && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null;
        }

        @Override
        String allowed() { return "Range: " + min + " ~ " + max; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, List<String> comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        /**
         * As with IntValue, an out-of-range number is reset to the default here instead of being
         * clamped to the nearer bound as NeoForge does.
         */
        @Override
        Double convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null;
        }

        @Override
        String allowed() { return "Range: " + min + " ~ " + max; }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(String path, T defaultValue, List<String> comment) {
            super(path, defaultValue, comment);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object raw) {
            for (T constant : type.getEnumConstants()) if (constant.name().equals(raw)) return constant;
            return null;
        }

        @Override
        Object toFile(T v) { return v.name(); }

        @Override
        String allowed() {
            return "Allowed Values: " + Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
        }
    }
}
