// Stands in for the GENEAN service (REST API of users, projects, files, storage tokens and client versions) and,
// through ObjectStorage and S3MockProcess, for its object storage. Mail is stood in for by an outbox and the log.
package com.obdania.fontaine.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubServer implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(StubServer.class);

    // ret codes of the client's constant/RetCodes and constant/RequestRetCodes
    static final int RET_REQ_TOKEN_EXPIRED = 102011001;
    static final int RET_USER_UNLOGIN = 100510101;
    static final int RET_LOGIN_FAIL_LIMIT = 102011002;
    static final int RET_USER_BANNED = 100540104;
    static final int RET_LOGIN_CODE_ERROR = 102011020;
    static final int RET_LOGIN_CODE_REQUIRED = 102011022;
    static final int NO_PERMISSION = 201001003;
    // any other refusal (the client names none)
    static final int RET_FAIL = 1;

    static final Duration TOKEN_LIFETIME = Duration.ofHours(12);
    static final Duration STS_LIFETIME = Duration.ofHours(1);

    // a mail the service "sent": a login code or a password reset
    public record Mail(String to, String subject, String text, String code) {
    }

    private record Session(int userId, String email, String token, String refreshToken, long expireTime) {
    }

    private record Call(HttpExchange ex, Matcher path, Map<String, String> query, Map<String, Object> body,
                        Session session) {
        String param(String name) {
            return query.get(name);
        }
    }

    private interface Api {
        Object call(Call c) throws ApiException;
    }

    private record Route(String method, Pattern path, boolean auth, Api api) {
    }

    private static class ApiException extends Exception {
        final int code;

        ApiException(int code, String info) {
            super(info);
            this.code = code;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final StubData data;
    private final String host;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ObjectStorage storage = new ObjectStorage();
    private final S3MockProcess s3mock;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> mailCodes = new ConcurrentHashMap<>();
    // the files each user downloaded: a file counts once in the user's downloaded total
    private final Map<Integer, Set<StubData.StubFile>> downloadedFiles = new ConcurrentHashMap<>();
    private final List<Mail> outbox = new CopyOnWriteArrayList<>();

    private StubServer(String host, int port, Path dataDir) throws IOException {
        this.data = new StubData(dataDir);
        this.host = host;
        this.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        List<StubData.Project> minio = data.projects.stream().filter(p -> StubData.MINIO.equals(p.storage()))
                .collect(Collectors.toList());
        this.s3mock = minio.isEmpty() ? null : S3MockProcess.start(host, minio);
        data.projects.stream().filter(p -> StubData.OSS.equals(p.storage()) || s3mock == null).forEach(storage::serve);
        routes();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        log.info("GENEAN stand-in at {} from {} ({} users, {} projects), MinIO at {}", baseUrl(), dataDir.toAbsolutePath(),
                data.users.size(), data.projects.size(), minioEndpoint());
    }

    public static StubServer start(String host, int port, Path dataDir) throws IOException {
        return new StubServer(host, port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        Path dataDir = Paths.get(args.length > 2 ? args[2] : "data");
        StubServer server = start(host, port, dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + host + ":" + port();
    }

    /**
     * Where the tokens of MinIO projects point: s3mock, or this server when s3mock is not running.
     */
    public String minioEndpoint() {
        return s3mock != null ? s3mock.endpoint() : baseUrl();
    }

    public List<Mail> outbox() {
        return Collections.unmodifiableList(outbox);
    }

    // the last login code mailed to this address, or null
    public String lastMailCode(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Mail mail = outbox.get(i);
            if (mail.code() != null && mail.to().equalsIgnoreCase(email)) {
                return mail.code();
            }
        }
        return null;
    }

    // as after a restart of the service: every session is gone (for tests)
    public void forgetSessions() {
        sessions.clear();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
        if (s3mock != null) {
            s3mock.close();
        }
    }

    private void routes() {
        route("GET", "/api/common/common/time", false, c -> Map.of("time", System.currentTimeMillis(),
                "checkApiEnable", Boolean.parseBoolean(data.version.getProperty("checkApiEnable", "false"))));
        route("GET", "/api/common/common/version", false, this::version);
        route("POST", "/api/user/user/login", false, this::login);
        route("POST", "/api/user/user/mail/code", false, this::mailCode);
        route("POST", "/api/user/user/password/forgot", false, this::forgotPassword);
        route("POST", "/api/user/user/logout", true, c -> {
            sessions.remove(c.session.token);
            return null;
        });
        route("GET", "/api/user/user/info", true, c -> Map.of("userId", c.session.userId, "email", c.session.email,
                "name", c.session.email.substring(0, c.session.email.indexOf('@')), "roles", List.of(), "deliveryUser", true));
        route("GET", "/api/user/user/token/check", true, c -> userToken(c.session));
        route("GET", "/api/project/project/delivery/list", true, this::projects);
        route("GET", "/api/project/project/list", true, this::projects);
        route("GET", "/api/project/project/delivery/(\\d+)", true, c -> projectItem(project(c, 1)));
        route("GET", "/api/file/file/(\\d+)/delivery/list", true, c -> {
            StubData.Project p = project(c, 1);
            return p.files().stream().map(f -> fileItem(p, f)).collect(Collectors.toList());
        });
        route("GET", "/api/file/file/delivery/sum", true, c -> {
            int userId = c.param("userId") != null ? Integer.parseInt(c.param("userId")) : c.session.userId;
            long delivered = data.projects.stream().mapToLong(StubData.Project::size).sum();
            return Map.of("deliveredFileSize", delivered,
                    "downloadFileSize", downloadedFiles.getOrDefault(userId, Set.of()).stream().mapToLong(f -> f.size).sum());
        });
        route("GET", "/api/file/file/(\\d+)/getDownloadToken/([\\d,]+)", true, this::downloadToken);
        route("PUT", "/api/file/file/(\\d+)/download/callback", true, this::downloadCallback);
    }

    private void route(String method, String path, boolean auth, Api api) {
        routes.add(new Route(method, Pattern.compile(path), auth, api));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
            } else if (!path.startsWith("/api/") && storage.hasBucket(path)) {
                storage.handle(ex);
            } else {
                api(ex, path);
            }
        } catch (Exception e) {
            log.error("{} {} failed", ex.getRequestMethod(), ex.getRequestURI(), e);
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches()) {
                continue;
            }
            if (!route.method.equals(ex.getRequestMethod())) {
                send(ex, 405, Map.of("retCode", RET_FAIL, "retInfo", "Method not allowed"));
                return;
            }
            Map<String, Object> res = new LinkedHashMap<>();
            try {
                Session session = route.auth ? session(ex) : null;
                byte[] raw = ex.getRequestBody().readAllBytes();
                @SuppressWarnings("unchecked")
                Map<String, Object> body = raw.length == 0 ? Map.of() : mapper.readValue(raw, Map.class);
                Object result = route.api.call(new Call(ex, m, query(ex), body, session));
                res.put("retCode", 0);
                res.put("retInfo", "success");
                res.put("result", result);
            } catch (ApiException e) {
                res.put("retCode", e.code);
                res.put("retInfo", e.getMessage());
                res.put("result", null);
            }
            log.info("{} {} -> {} {}", ex.getRequestMethod(), ex.getRequestURI(), res.get("retCode"), res.get("retInfo"));
            send(ex, 200, res);
            return;
        }
        log.info("{} {} -> 404", ex.getRequestMethod(), ex.getRequestURI());
        send(ex, 404, Map.of("retCode", RET_FAIL, "retInfo", "No such api: " + path));
    }

    private Session session(HttpExchange ex) throws ApiException {
        String auth = ex.getRequestHeaders().getFirst("Auth");
        Map<String, String> parts = new HashMap<>();
        if (auth != null) {
            try {
                parse(new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8), parts);
            } catch (IllegalArgumentException e) {
                parts.clear();
            }
        }
        Session session = parts.get("token") == null ? null : sessions.get(parts.get("token"));
        if (session == null || !String.valueOf(session.userId).equals(parts.get("userId"))) {
            throw new ApiException(RET_USER_UNLOGIN, "Not logged in");
        }
        if (session.expireTime < System.currentTimeMillis()) {
            sessions.remove(session.token);
            throw new ApiException(RET_REQ_TOKEN_EXPIRED, "Token expired");
        }
        return session;
    }

    private Object version(Call c) {
        String header = c.ex.getRequestHeaders().getFirst("Client-Version");
        String digits = header == null ? "" : header.replaceAll("\\D", "");
        long clientBuild = digits.isEmpty() ? 0 : Long.parseLong(digits);
        if (clientBuild >= data.build()) {
            return null;
        }
        String patchUrl = baseUrl() + "/download/" + data.patchFile().getFileName();
        return Map.of("tag", data.version.getProperty("tag"), "build", data.build(), "timestamp", data.buildTimestamp(),
                "log", data.version.getProperty("log", ""),
                "force", Boolean.parseBoolean(data.version.getProperty("force", "false")),
                "autoUpdate", Boolean.parseBoolean(data.version.getProperty("autoUpdate", "true")),
                "fullPackageUrl", patchUrl, "patchUrl", patchUrl, "serverTime", System.currentTimeMillis());
    }

    private StubData.User checkPassword(Call c) throws ApiException {
        String email = String.valueOf(c.body.get("email"));
        StubData.User user = data.users.get(email.toLowerCase());
        if (user == null || !user.password().equals(c.body.get("password"))) {
            throw new ApiException(RET_LOGIN_FAIL_LIMIT, "Wrong email or password");
        }
        if (user.banned()) {
            throw new ApiException(RET_USER_BANNED, "The account is locked");
        }
        return user;
    }

    private Object login(Call c) throws ApiException {
        StubData.User user = checkPassword(c);
        if (user.codeRequired()) {
            Object code = c.body.get("mailCode");
            if (code == null || String.valueOf(code).isBlank()) {
                // like the GENEAN service, the first login of such a user mails the code (the client's dialog counts down)
                sendCode(user);
                throw new ApiException(RET_LOGIN_CODE_REQUIRED, "A mail code is required");
            }
            if (!String.valueOf(code).trim().equals(mailCodes.get(user.email().toLowerCase()))) {
                throw new ApiException(RET_LOGIN_CODE_ERROR, "Wrong mail code");
            }
            mailCodes.remove(user.email().toLowerCase());
        }
        Session session = new Session(user.id(), user.email(), UUID.randomUUID().toString().replace("-", ""),
                UUID.randomUUID().toString().replace("-", ""), System.currentTimeMillis() + TOKEN_LIFETIME.toMillis());
        sessions.put(session.token, session);
        return userToken(session);
    }

    private Object mailCode(Call c) throws ApiException {
        sendCode(checkPassword(c));
        return null;
    }

    private void sendCode(StubData.User user) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        mailCodes.put(user.email().toLowerCase(), code);
        mail(new Mail(user.email(), "GENEAN login code", "Your login code is " + code, code));
    }

    private Object forgotPassword(Call c) throws ApiException {
        StubData.User user = data.users.get(String.valueOf(c.body.get("email")).toLowerCase());
        if (user == null) {
            throw new ApiException(RET_FAIL, "Unknown email");
        }
        mail(new Mail(user.email(), "GENEAN password reset", "Reset your password at " + baseUrl()
                + "/reset?key=" + UUID.randomUUID(), null));
        return null;
    }

    private void mail(Mail mail) {
        outbox.add(mail);
        log.info("[mail] to={} subject='{}' text='{}'", mail.to(), mail.subject(), mail.text());
    }

    private Object projects(Call c) {
        String q = c.param("query") == null ? "" : c.param("query").toLowerCase();
        int page = Math.max(1, c.param("page") == null ? 1 : Integer.parseInt(c.param("page")));
        int pageSize = Math.max(1, c.param("pageSize") == null ? 20 : Integer.parseInt(c.param("pageSize")));
        List<StubData.Project> found = data.projects.stream().filter(p -> p.name().toLowerCase().contains(q))
                .collect(Collectors.toList());
        return Map.of("list", found.stream().skip((long) (page - 1) * pageSize).limit(pageSize).map(this::projectItem)
                .collect(Collectors.toList()), "total", found.size(), "page", page, "pageSize", pageSize);
    }

    private StubData.Project project(Call c, int group) throws ApiException {
        StubData.Project p = data.project(Integer.parseInt(c.path.group(group)));
        if (p == null) {
            throw new ApiException(NO_PERMISSION, "No such project");
        }
        return p;
    }

    private Map<String, Object> projectItem(StubData.Project p) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("projectId", p.id());
        item.put("projectName", p.name());
        item.put("projectNo", p.no());
        item.put("description", p.description());
        item.put("createUser", p.creator());
        item.put("type", 10);
        item.put("status", p.status());
        item.put("sampleOrFileCount", p.files().stream().filter(f -> !f.dir).count());
        item.put("storageSizeHot", p.size());
        item.put("storageSizeFreeze", 0L);
        item.put("createTime", p.files().stream().mapToLong(f -> f.mtime).min().orElse(0));
        item.put("updateTime", p.files().stream().mapToLong(f -> f.mtime).max().orElse(0));
        return item;
    }

    private Map<String, Object> fileItem(StubData.Project p, StubData.StubFile f) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("fileId", f.id);
        item.put("name", f.name);
        item.put("key", f.key);
        item.put("storageType", f.dir ? 4 : 1);
        item.put("fileSize", f.size);
        item.put("path", f.path);
        item.put("projectId", p.id());
        item.put("parentId", f.parentId);
        item.put("suffix", f.dir || !f.name.contains(".") ? "" : f.name.substring(f.name.lastIndexOf('.') + 1));
        item.put("downloadCount", f.downloads.get());
        item.put("status", 10);
        item.put("createTime", f.mtime);
        item.put("updateTime", f.mtime);
        item.put("deliveryId", deliveryId(p));
        return item;
    }

    private static String deliveryId(StubData.Project p) {
        return "DL" + p.id();
    }

    private Object downloadToken(Call c) throws ApiException {
        StubData.Project p = project(c, 1);
        List<Object> tokens = new ArrayList<>();
        for (String id : c.path.group(2).split(",")) {
            StubData.StubFile f = id.isEmpty() ? null : p.file(Long.parseLong(id));
            if (f == null || f.dir) {
                // the client reads a success without a result as "server file not exist"
                return null;
            }
            // The STS key id, secret and token are made up anew on each call. They go only into
            // this reply and are stored nowhere else, so nothing in this server can later check a
            // signature made with them. Real OSS, by contrast, rejects requests signed with keys
            // that its STS never issued.
            tokens.add(Map.of("objectKey", f.key,
                    "stsExpirationMillisSec", System.currentTimeMillis() + STS_LIFETIME.toMillis(),
                    "stsAccessKeyId", "STS.stub" + c.session.userId, "stsAccessKeySecret", UUID.randomUUID().toString(),
                    "stsToken", UUID.randomUUID().toString(), "bucket", p.bucket(),
                    "endpoint", StubData.OSS.equals(p.storage()) ? baseUrl() : minioEndpoint(),
                    "region", "us-east-1", "mediaType", p.storage()));
        }
        return tokens;
    }

    @SuppressWarnings("unchecked")
    private Object downloadCallback(Call c) throws ApiException {
        StubData.Project p = project(c, 1);
        List<StubData.StubFile> files = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) c.body.getOrDefault("fileList", List.of())) {
            Object id = entry.get("fileId");
            StubData.StubFile f = id == null ? null : p.file(Long.parseLong(String.valueOf(id)));
            if (f == null || f.dir) {
                throw new ApiException(NO_PERMISSION, "No such file: " + id);
            }
            files.add(f);
        }
        for (StubData.StubFile f : files) {
            f.downloads.incrementAndGet();
            downloadedFiles.computeIfAbsent(c.session.userId, k -> ConcurrentHashMap.newKeySet()).add(f);
            log.info("user {} downloaded {} ({} bytes), count {}", c.session.userId, f.key, f.size, f.downloads.get());
        }
        return null;
    }

    private Object userToken(Session s) {
        return Map.of("userId", s.userId, "token", s.token, "refreshToken", s.refreshToken, "email", s.email,
                "devMode", false, "expireTime", s.expireTime);
    }

    private void download(HttpExchange ex, String name) throws IOException {
        Path patch = data.patchFile();
        if (!"GET".equals(ex.getRequestMethod()) || !patch.getFileName().toString().equals(name)) {
            log.info("{} {} -> 404", ex.getRequestMethod(), ex.getRequestURI());
            ex.sendResponseHeaders(404, -1);
            return;
        }
        log.info("GET {} -> 200 ({} bytes)", ex.getRequestURI(), Files.size(patch));
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, Files.size(patch));
        try (InputStream in = Files.newInputStream(patch); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            parse(ex.getRequestURI().getRawQuery(), map);
        }
        return map;
    }

    private static void parse(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
