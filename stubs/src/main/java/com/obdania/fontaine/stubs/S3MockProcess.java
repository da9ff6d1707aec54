// Stands in for MinIO: starts Adobe's s3mock (com.adobe.testing:s3mock exec jar from Maven Central) as a separate
// process on 127.0.0.1 and fills it with the MinIO projects of the data folder.
package com.obdania.fontaine.stubs;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3MockProcess implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(S3MockProcess.class);
    /**
     * Path of the s3mock exec jar ("off" or any missing path: no s3mock); default target/s3mock/s3mock-exec.jar.
     */
    public static final String PROP_JAR = "fontaine.stubs.s3mock";
    private static final Duration START_TIMEOUT = Duration.ofSeconds(90);

    private final Process process;
    private final Path workDir;
    private final String endpoint;

    private S3MockProcess(Process process, Path workDir, String endpoint) {
        this.process = process;
        this.workDir = workDir;
        this.endpoint = endpoint;
    }

    public String endpoint() {
        return endpoint;
    }

    /**
     * Starts s3mock and puts the MinIO projects' files in; null when the jar is missing or s3mock does not come up.
     */
    static S3MockProcess start(String host, List<StubData.Project> projects) {
        Path jar = locateJar();
        if (jar == null) {
            return null;
        }
        Path workDir = null;
        Process process = null;
        try {
            workDir = Files.createTempDirectory("fontaine-s3mock");
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            // the main connector serves plain http on host:port; s3mock's own extra http connector takes a free port
            process = new ProcessBuilder(java, "-Xmx256m", "-XX:TieredStopAtLevel=1", "-jar", jar.toString(),
                    "--server.ssl.enabled=false", "--server.address=" + host, "--server.port=" + port,
                    "--com.adobe.testing.s3mock.httpPort=0",
                    "--com.adobe.testing.s3mock.domain.root=" + workDir.resolve("store"),
                    "--spring.main.banner-mode=off", "--logging.level.root=WARN")
                    .redirectErrorStream(true)
                    .redirectOutput(workDir.resolve("s3mock.log").toFile())
                    .start();
            S3MockProcess s3 = new S3MockProcess(process, workDir, "http://" + host + ":" + port);
            Runtime.getRuntime().addShutdownHook(new Thread(s3::close));
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
            if (!s3.awaitUp(http)) {
                log.warn("s3mock did not start within {}s, see {}", START_TIMEOUT.getSeconds(), workDir.resolve("s3mock.log"));
                s3.close();
                return null;
            }
            for (StubData.Project project : projects) {
                // These bucket and object PUTs carry no signature, and any reply other than 200 or
                // 409 throws. MinIO, by default, refuses unsigned writes that no policy opens to
                // anonymous users. This filling therefore works only because s3mock answers such
                // requests without checking credentials.
                s3.put(http, "/" + project.bucket(), HttpRequest.BodyPublishers.noBody());
                for (StubData.StubFile f : project.files()) {
                    if (!f.dir) {
                        s3.put(http, "/" + project.bucket() + "/" + encodeKey(f.key), HttpRequest.BodyPublishers.ofFile(f.file));
                    }
                }
                log.info("s3mock bucket {} filled from project {}", project.bucket(), project.no());
            }
            log.info("s3mock (MinIO stand-in) at {} from {}", s3.endpoint, jar);
            return s3;
        } catch (IOException | InterruptedException e) {
            log.warn("s3mock could not be started: {}", e.toString());
            if (process != null) {
                new S3MockProcess(process, workDir, null).close();
            }
            return null;
        }
    }

    private boolean awaitUp(HttpClient http) throws InterruptedException {
        long deadline = System.currentTimeMillis() + START_TIMEOUT.toMillis();
        while (System.currentTimeMillis() < deadline && process.isAlive()) {
            try {
                HttpResponse<Void> res = http.send(HttpRequest.newBuilder(URI.create(endpoint + "/")).GET().build(),
                        HttpResponse.BodyHandlers.discarding());
                if (res.statusCode() == 200) {
                    return true;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        return false;
    }

    private void put(HttpClient http, String path, HttpRequest.BodyPublisher body) throws IOException, InterruptedException {
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(endpoint + path))
                .header("Content-Type", "application/octet-stream").PUT(body).build(), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200 && res.statusCode() != 409) {
            throw new IOException("PUT " + path + " -> " + res.statusCode() + " " + res.body());
        }
    }

    private static String encodeKey(String key) {
        return Arrays.stream(key.split("/", -1))
                .map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"))
                .collect(Collectors.joining("/"));
    }

    private static Path locateJar() {
        String prop = System.getProperty(PROP_JAR);
        Path jar = null;
        try {
            // target/classes or target/fontaine-stubs-*.jar -> target/s3mock/s3mock-exec.jar
            jar = prop != null ? Paths.get(prop) : Paths.get(S3MockProcess.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getParent().resolve("s3mock/s3mock-exec.jar");
        } catch (Exception e) {
            log.debug("Code source not readable: {}", e.toString());
        }
        if (jar == null || !Files.isRegularFile(jar)) {
            log.warn("s3mock jar {} not found, MinIO objects are answered by the stand-in itself", jar);
            return null;
        }
        return jar;
    }

    @Override
    public void close() {
        if (process.isAlive()) {
            process.destroy();
            try {
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        if (workDir != null && Files.isDirectory(workDir)) {
            try (Stream<Path> walk = Files.walk(workDir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                log.debug("Could not remove {}: {}", workDir, e.toString());
            }
        }
    }
}
