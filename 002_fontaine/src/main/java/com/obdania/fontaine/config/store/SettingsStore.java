/*
 * Turns a settings object into property pairs by reflection. It reads every non-static,
 * non-transient, non-synthetic field of the class and its superclasses, makes each value text, and
 * keys it by the field name in kebab case after a settings prefix. store writes these pairs as a
 * UTF-8 properties file with comment lines from the Comment annotation, while toProperties returns
 * the same pairs in memory. Both leave out fields whose value is null.
 */
package com.obdania.fontaine.config.store;

import com.obdania.fontaine.config.CurrentSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes {@link CurrentSettings} as the properties file that
 * {@code @ConfigurationProperties(prefix = "settings")} binds back.
 */
public class SettingsStore {
    private static final Logger log = LoggerFactory.getLogger(SettingsStore.class);
    private static final String PREFIX = "settings.";

    /**
     * Write the settings to {@link CurrentSettings#DEFAULT_FILE} (UTF-8), with the field comments.
     */
    public static void store(CurrentSettings settings) {
        String nl = System.lineSeparator();
        StringBuilder content = new StringBuilder();
        // Subclass fields come before superclass fields; within a class the order
        // getDeclaredFields gives is not guaranteed, so line order in the file may vary.
        for (Field field : fields(settings.getClass())) {
            String value = valueOf(settings, field);
            if (value == null) {
                continue;
            }
            CurrentSettings.Comment comment = field.getAnnotation(CurrentSettings.Comment.class);
            if (comment != null && !comment.hidden()) {
                for (String line : comment.value()) {
                    // An empty comment line is written as a blank line, any other gets a "# "
                    // prefix.
                    content.append(line.isEmpty() ? "" : "# " + line).append(nl);
                }
            }
            content.append(key(field)).append('=').append(escape(value)).append(nl);
        }
        Path file = Paths.get(CurrentSettings.DEFAULT_FILE).toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
            // Files.write with no options creates or truncates the file, so its old content is
            // replaced entirely.
            Files.write(file, content.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save settings to " + file, e);
        }
        log.info("Settings saved to {}", file);
    }

    /**
     * @return the settings as properties named as in the settings file, null values left out.
     */
    public static Properties toProperties(CurrentSettings settings) {
        Properties properties = new Properties();
        for (Field field : fields(settings.getClass())) {
            String value = valueOf(settings, field);
            if (value != null) {
                properties.setProperty(key(field), value);
            }
        }
        return properties;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String valueOf(CurrentSettings settings, Field field) {
        try {
            // Lets private fields be read; the reflective read then gives boxed values that
            // String.valueOf formats.
            field.setAccessible(true);
            Object value = field.get(settings);
            if (value instanceof Duration) {
                Duration duration = (Duration) value;
                // Whole seconds are written in seconds and anything else in milliseconds: 30000 ms
                // gives "30s", 1500 ms gives "1500ms". Parts below a millisecond are dropped.
                return duration.toMillis() % 1000 == 0 ? duration.getSeconds() + "s" : duration.toMillis() + "ms";
            }
            return value == null ? null : String.valueOf(value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the kebab-case property name, e.g. settings.visit-node for visitNode.
     */
    private static String key(Field field) {
        StringBuilder key = new StringBuilder(PREFIX);
        for (char c : field.getName().toCharArray()) {
            // Each capital becomes a dash plus its lower case, so visitNode gives
            // settings.visit-node and useURL gives settings.use-u-r-l.
            if (Character.isUpperCase(c)) {
                key.append('-').append(Character.toLowerCase(c));
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }

    /**
     * Escapes a value in properties-file syntax so it reads back unchanged: a backslash and the
     * control characters become escape sequences, only a leading space is escaped so it isn't
     * trimmed, and the separators and comment marks get a backslash, so "a=b" is written "a\=b".
     */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                case '\f': escaped.append("\\f"); break;
                case ' ': escaped.append(i == 0 ? "\\ " : " "); break;
                case '=': case ':': case '#': case '!': escaped.append('\\').append(c); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
