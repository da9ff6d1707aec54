/*
 * Saves a CurrentSettings to a temporary file with CurrentSettings.save, loads the properties back
 * and binds them with Spring's Binder under the "settings" prefix, checking that every property,
 * the timeouts and a comment header come back.
 */
package com.obdania.fontaine.config.store;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.utils.LoginUtil;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsStoreTest {

    @Test
    void storedSettingsBindBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("genean").resolve("settings.properties");
        // The "genean" subdirectory is not created by the test, and the static default path is
        // redirected into the temporary directory.
        CurrentSettings.DEFAULT_FILE = file.toString();
        // The work path holds backslashes, spaces and '#', which the properties format treats
        // specially, so it checks that the value survives the round trip.
        CurrentSettings settings = new CurrentSettings().setLanguage("en").setVisitNode("http://127.0.0.1:8080")
                .setLogin(LoginUtil.encode("a@b.c", "pw")).setRequestThreads(12).setWorkPath("C:\\data\\my dir #1")
                .setConnectionTimeout(Duration.ofMillis(12500)).setReadTimeout(Duration.ofSeconds(45));
        settings.setDownloadSequencing(true);

        CurrentSettings.save(settings);

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        CurrentSettings read = new Binder(new MapConfigurationPropertySource(properties))
                .bind("settings", CurrentSettings.class).get();
        assertEquals(settings.toProperties(), read.toProperties());
        assertEquals(Duration.ofMillis(12500), read.getConnectionTimeout());
        // A 45-second read timeout is stored in the short form "45s".
        assertEquals("45s", properties.getProperty("settings.read-timeout"));
        assertTrue(Files.readString(file).contains("# The url of GeneAn server"));
    }
}
