// Stands in for the GENEAN service's database: users, the released client version and the delivery projects
// with their files, all read from the data folder; download counts and downloaded bytes are kept in memory.
package com.obdania.fontaine.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubData {
    public static final String OSS = "oss";
    public static final String MINIO = "minio";

    final Path dir;
    final Map<String, User> users = new LinkedHashMap<>();
    final Properties version = new Properties();
    final List<Project> projects = new ArrayList<>();

    /**
     * users.txt: one user a line, {@code id email password [code] [banned]}; '#' starts a comment.
     */
    record User(int id, String email, String password, boolean codeRequired, boolean banned) {
    }

    record Project(int id, String no, String name, String description, String creator, int status, String storage,
                   String bucket, List<StubFile> files) {
        StubFile file(long fileId) {
            return files.stream().filter(f -> f.id == fileId).findFirst().orElse(null);
        }

        long size() {
            return files.stream().mapToLong(f -> f.size).sum();
        }
    }

    static class StubFile {
        long id;
        long parentId;
        String name;
        String path;
        String key;
        boolean dir;
        long size;
        long mtime;
        Path file;
        String md5;
        long crc64;
        final AtomicInteger downloads = new AtomicInteger();
    }

    public StubData(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("users.txt"))) {
            String[] p = line.replaceAll("#.*", "").trim().split("\\s+");
            if (p.length >= 3) {
                List<String> flags = Arrays.asList(p).subList(3, p.length);
                users.put(p[1].toLowerCase(), new User(Integer.parseInt(p[0]), p[1], p[2],
                        flags.contains("code"), flags.contains("banned")));
            }
        }
        try (Reader reader = Files.newBufferedReader(dir.resolve("version.properties"))) {
            version.load(reader);
        }
        try (Stream<Path> list = Files.list(dir.resolve("projects"))) {
            for (Path p : list.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                projects.add(loadProject(p));
            }
        }
        projects.sort(Comparator.comparingInt(Project::id));
    }

    Project project(int id) {
        return projects.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    long build() {
        return Long.parseLong(version.getProperty("build"));
    }

    /**
     * The release time, read from the build digits (yyyyMMddHHmmss).
     */
    long buildTimestamp() {
        return LocalDateTime.parse(String.valueOf(build()), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    Path patchFile() {
        return dir.resolve(version.getProperty("patch"));
    }

    /**
     * project.properties gives id, name, storage (oss|minio) and bucket; the folder name is the project number;
     * files/ holds the delivered tree.
     */
    private static Project loadProject(Path folder) throws IOException {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(folder.resolve("project.properties"), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        int id = Integer.parseInt(props.getProperty("id"));
        String no = folder.getFileName().toString();
        String storage = props.getProperty("storage", OSS).toLowerCase();
        List<StubFile> files = new ArrayList<>();
        // the root folder item: parentId 0, named by the project number
        StubFile root = new StubFile();
        root.id = id * 10000L;
        root.name = no;
        root.path = "/";
        root.key = no + "/";
        root.dir = true;
        root.file = folder.resolve("files");
        root.mtime = Files.getLastModifiedTime(root.file).toMillis();
        files.add(root);
        walk(root, files);
        return new Project(id, no, props.getProperty("name", no), props.getProperty("description", ""),
                props.getProperty("creator", ""), Integer.parseInt(props.getProperty("status", "40")), storage,
                props.getProperty("bucket", "genean-" + storage), files);
    }

    /**
     * Adds the children of a folder depth first, sorted by name, so that ids are stable and parents come first.
     */
    private static void walk(StubFile parent, List<StubFile> files) throws IOException {
        List<Path> children;
        try (Stream<Path> list = Files.list(parent.file)) {
            children = list.sorted().collect(Collectors.toList());
        }
        for (Path child : children) {
            StubFile f = new StubFile();
            f.id = files.get(0).id + files.size();
            f.parentId = parent.id;
            f.name = child.getFileName().toString();
            f.path = parent.path + parent.name + "/";
            f.dir = Files.isDirectory(child);
            f.key = f.path.substring(1) + f.name + (f.dir ? "/" : "");
            f.file = child;
            f.mtime = Files.getLastModifiedTime(child).toMillis();
            files.add(f);
            if (f.dir) {
                walk(f, files);
            } else {
                digest(f);
            }
        }
    }

    private static void digest(StubFile f) throws IOException {
        MessageDigest md5 = md5();
        long crc = -1L;
        long size = 0;
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(f.file)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md5.update(buf, 0, n);
                crc = Crc64.update(crc, buf, n);
                size += n;
            }
        }
        f.size = size;
        f.md5 = HexFormat.of().formatHex(md5.digest());
        f.crc64 = ~crc;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * CRC-64/XZ (ECMA-182 reflected, init and xorout all ones), the x-oss-hash-crc64ecma of Aliyun OSS.
     */
    static final class Crc64 {
        private static final long[] TABLE = new long[256];

        static {
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
                }
                TABLE[n] = c;
            }
        }

        static long update(long crc, byte[] buf, int len) {
            for (int i = 0; i < len; i++) {
                crc = TABLE[(int) ((crc ^ buf[i]) & 0xff)] ^ (crc >>> 8);
            }
            return crc;
        }
    }
}
