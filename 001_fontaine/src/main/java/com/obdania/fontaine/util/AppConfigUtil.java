/*
 * Reads and rewrites single settings in the key=value text file GENEAN.cfg, found in
 * FileUtils.getCurrentPath(). It also restarts the GUI application on request. Writes replace only
 * lines that already start with the key, so an absent key is never added. Reads return the first
 * matching value, or null when the file or key is missing.
 */
package com.obdania.fontaine.util;

import com.obdania.fontaine.GUIApplication;
import com.obdania.fontaine.utils.FileUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class AppConfigUtil {
    /**
     * Key prefix for the main jar setting; like the next prefix, it already ends with "=".
     */
    private static final String MAIN_JAR = "app.mainjar=";
    /**
     * Matched literally, including the leading "--", against the start of a line.
     */
    private static final String ACT_PROFILE = "--spring.profiles.active=";

    public static void restart() {
        GUIApplication.restart();
    }

    public static void replaceMainJar(String jarName) {
        writeConfig(MAIN_JAR, jarName);
    }

    public static String readMainJar() {
        return readConfig(MAIN_JAR);
    }

    /**
     * Stores the profile's lowercase name, such as "dev" for DEV.
     */
    public static void replaceProfile(Profile profile) {
        writeConfig(ACT_PROFILE, profile.getName());
    }

    /**
     * Matches without regard to case, so "DEV" or "dev" both give DEV. An unknown value or an
     * absent key gives null.
     */
    public static Profile readProfile() {
        String val = readConfig(ACT_PROFILE);
        if (val != null) {
            for (Profile p : Profile.values()) {
                if (p.getName().equalsIgnoreCase(val))
                    return p;
            }
        }
        return null;
    }

    private static void writeConfig(String name, String value) {
        String prefix;
        // Adds "=" when it is missing, so "app.mainjar" and "app.mainjar=" both match the same
        // lines.
        if (!name.endsWith("="))
            prefix = name + "=";
        else prefix = name;

        try {
            Path file = Paths.get(FileUtils.getCurrentPath(), "GENEAN.cfg");
            // A missing config file makes this throw IOException, which surfaces as a
            // RuntimeException.
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // Every line that starts with the prefix is replaced, not just the first. With no
            // match the file is rewritten unchanged.
            List<String> replace = lines.stream().map(line -> {
                if (line.startsWith(prefix))
                    return prefix + value;
                return line;
            }).collect(Collectors.toList());
            // TRUNCATE_EXISTING drops old content, so a shorter new value leaves no trailing
            // bytes.
            Files.write(file, replace, StandardCharsets.UTF_8, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String readConfig(String confName) {
        String prefix;
        if (!confName.endsWith("="))
            prefix = confName + "=";
        else prefix = confName;

        try {
            Path file = Paths.get(FileUtils.getCurrentPath(), "GENEAN.cfg");
            // A missing file reads as "not set" rather than as an error, unlike writeConfig.
            if (!file.toFile().exists())
                return null;
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> values = lines.stream().map(line -> {
                if (line.startsWith(prefix)) {
                    // Takes the rest of the line untrimmed; for example, "app.mainjar=app.jar"
                    // yields "app.jar".
                    return line.substring(prefix.length());
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            if (values.isEmpty())
                return null;
            // If the key appears more than once, the first line wins.
            return values.get(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Profile names as written in the config file.
     */
    public enum Profile {
        DEV("dev"),

        DEFAULT("default");

        private final String name;

        Profile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
