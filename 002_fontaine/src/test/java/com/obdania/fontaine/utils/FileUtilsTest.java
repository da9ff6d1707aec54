package com.obdania.fontaine.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileUtilsTest {

    @Test
    void folderMovesWithoutForceToAPlaceNotYetThere(@TempDir Path dir) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("a/sub")).resolve("f.txt"), "x");
        assertTrue(FileUtils.moveTo(dir.resolve("a").toFile(), dir.resolve("b").toFile(), false));
        assertEquals("x", Files.readString(dir.resolve("b/sub/f.txt")));
        assertFalse(Files.exists(dir.resolve("a")));
    }

    @Test
    void fileOfABareNameIsCreatedInTheWorkingFolder() {
        assertEquals(new File("f.txt"), FileUtils.createFile("f.txt"));
    }
}
