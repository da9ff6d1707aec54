/*
 * Holds the user-editable client settings as fields with built-in defaults, plus a runtime-visible
 * Comment annotation that attaches description lines and hidden/readonly flags to each field.
 * Numeric and Duration setters pass input through the private range helpers, so values set through
 * them always land inside fixed bounds, while field defaults are assigned directly and never
 * clamped. Most setters return this for chaining; three return void. Writing the settings out and
 * converting them to Properties are handed to SettingsStore, and hasEmpty reports whether the two
 * fields needing text, the node and the language, are still blank.
 */
package com.obdania.fontaine.config;

import com.obdania.fontaine.config.store.SettingsStore;
import com.obdania.fontaine.constant.StorageConstant;
import com.obdania.fontaine.constant.SystemConstant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.Duration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class CurrentSettings {
    private static final Logger log = LoggerFactory.getLogger(CurrentSettings.class);

    /**
     * Public and non-final, so any caller can reassign it; it is a relative path, so if used as a
     * file path its location depends on the process working directory.
     */
    public static String DEFAULT_FILE = "./settings.properties";

    @Comment("System language, support: en/zh")
    private String language = "zh";

    @Comment("The url of GeneAn server")
    private String visitNode;

    @Comment("The number of files parallel downloaded in a task")
    private int maxDownloadFiles = 5;

    @Comment("The number of files parallel uploaded in a task")
    private int maxUploadFiles = 3;

    @Comment({
            "",
            "Number of fetcher threads to download a single file.",
            "when the network bandwidth is small, please set it to 1, that is, single thread; ",
            "at the same time, reducing this value will reduce system resource usage"
    })
    private int eachFileDownloadThreads = StorageConstant.DEF_MAX_DOWNLOAD_THREADS;

    @Comment({
            "",
            "Number of sender threads to upload a single file.",
            "reducing this value will reduce system resource usage"
    })
    private int eachFileUploadThreads = StorageConstant.DEF_MAX_DOWNLOAD_THREADS;

    @Comment({
            "",
            "The factor of multi-threaded download file block size (def: 8MB).",
            "if the network environment is good, this value can be appropriately increased, but it will increase memory consumption at the same time",
            "this modification will take effect when creating a new task"
    })
    private int downloadBlockSizeFactor = 1;

    @Comment({
            "",
            "The factor of multi-threaded upload file block size (def: 8MB).",
            "if the network environment is good, this value can be appropriately increased, but it will increase memory consumption at the same time",
            "this modification will take effect when creating a new task"
    })
    private int uploadBlockSizeFactor = 1;

    /**
     * Carries no Comment annotation, unlike the annotated fields; setRequestThreads clamps to
     * 10..30, so passing 6 stores 10.
     */
    private int requestThreads = 6;

    /**
     * The setter clamps to 1..6, so 0 becomes 1 and 9 becomes 6.
     */
    private int parallelRecords = 1;

    @Comment(hidden = true)
    private String login = "";

    @Comment(hidden = true)
    private boolean enableTaskSettings = false;

    @Comment(hidden = true)
    private boolean enableThreadSettings = false;

    /**
     * The SystemConstant default is stored as is; only setConnectionTimeout applies the 10 to 600
     * second clamp.
     */
    @Comment(hidden = true)
    private Duration connectionTimeout = SystemConstant.TIMEOUT_CONNECT;

    @Comment(hidden = true)
    private Duration readTimeout = SystemConstant.TIMEOUT_READ;

    @Comment("Specifies the OSS access endpoint. If not specified, the system-assigned value is used.")
    private String overrideOssEndpoint = "";

    @Comment("Specifies the S3 access endpoint. If not specified, the system-assigned value is used.")
    private String overrideS3Endpoint = "";

    @Comment(hidden = true)
    private boolean preventSleep = true;

    /**
     * No Comment annotation, and its setter returns void, so it cannot be chained.
     */
    private boolean skipDownloadFileVerification = false;

    private boolean downloadTransferringVerification = true;

    @Comment({
            "",
            "Specifies whether multi-threaded downloads are written to disk sequentially. ",
            "turning it on when the network throughput is large can greatly reduce the system disk pressure"
    })
    private boolean downloadSequencing = false;

    /**
     * No Comment annotation.
     */
    private boolean skipVersion = false;

    /**
     * The setter allows 0 as its lower bound, range 0..6.
     */
    @Comment(hidden = true)
    private int taskRetries = 1;

    @Comment("Whether to use system proxy")
    private boolean useSystemProxy = false;

    @Comment(hidden = true)
    private boolean trustAllCerts = false;

    @Comment(hidden = true)
    private boolean requestLog = false;

    @Comment({
            "",
            "The working directory, logs, records and other relevant information will be stored here, please ensure that you have full access rights.",
            "The default is the user's home directory."
    })
    private String workPath;

    @Comment(hidden = true)
    private boolean endpointSsl = false;

    public String getLanguage() {
        return this.language;
    }

    public CurrentSettings setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getVisitNode() {
        return this.visitNode;
    }

    public CurrentSettings setVisitNode(String visitNode) {
        this.visitNode = visitNode;
        return this;
    }

    public int getMaxDownloadFiles() {
        return this.maxDownloadFiles;
    }

    public CurrentSettings setMaxDownloadFiles(int maxDownloadFiles) {
        // Clamped to 1..20: 0 becomes 1, 25 becomes 20, 7 stays 7.
        this.maxDownloadFiles = range(maxDownloadFiles, 1, 20);
        return this;
    }

    public int getRequestThreads() {
        return this.requestThreads;
    }

    public CurrentSettings setRequestThreads(int requestThreads) {
        // Clamped to 10..30, so any value under 10, such as 6, is stored as 10.
        this.requestThreads = range(requestThreads, 10, 30);
        return this;
    }

    public int getParallelRecords() {
        return this.parallelRecords;
    }

    public CurrentSettings setParallelRecords(int parallelRecords) {
        this.parallelRecords = range(parallelRecords, 1, 6);
        return this;
    }

    public String getLogin() {
        return this.login;
    }

    public CurrentSettings setLogin(String login) {
        this.login = login;
        return this;
    }

    public boolean isEnableTaskSettings() {
        return this.enableTaskSettings;
    }

    public CurrentSettings setEnableTaskSettings(boolean enableTaskSettings) {
        this.enableTaskSettings = enableTaskSettings;
        return this;
    }

    public boolean isEnableThreadSettings() {
        return this.enableThreadSettings;
    }

    public CurrentSettings setEnableThreadSettings(boolean enableThreadSettings) {
        this.enableThreadSettings = enableThreadSettings;
        return this;
    }

    public Duration getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public CurrentSettings setConnectionTimeout(Duration connectionTimeout) {
        // Compared in milliseconds against 10 s and 600 s; Duration.ofSeconds(5) stores 10 s and
        // 15 minutes stores 600 s. A null argument throws NullPointerException when range calls
        // toMillis.
        this.connectionTimeout = range(connectionTimeout, Duration.ofSeconds(10), Duration.ofSeconds(600));
        return this;
    }

    public Duration getReadTimeout() {
        return this.readTimeout;
    }

    public CurrentSettings setReadTimeout(Duration readTimeout) {
        // Same 10 to 600 second clamp and null behaviour as the connection timeout.
        this.readTimeout = range(readTimeout, Duration.ofSeconds(10), Duration.ofSeconds(600));
        return this;
    }

    public String getOverrideOssEndpoint() {
        return this.overrideOssEndpoint;
    }

    public CurrentSettings setOverrideOssEndpoint(String overrideOssEndpoint) {
        this.overrideOssEndpoint = overrideOssEndpoint;
        return this;
    }

    public String getOverrideS3Endpoint() {
        return this.overrideS3Endpoint;
    }

    public CurrentSettings setOverrideS3Endpoint(String overrideS3Endpoint) {
        this.overrideS3Endpoint = overrideS3Endpoint;
        return this;
    }

    public boolean isPreventSleep() {
        return this.preventSleep;
    }

    public CurrentSettings setPreventSleep(boolean preventSleep) {
        this.preventSleep = preventSleep;
        return this;
    }

    public boolean isSkipDownloadFileVerification() {
        return this.skipDownloadFileVerification;
    }

    /**
     * Returns void, unlike most setters here, so it cannot be chained.
     */
    public void setSkipDownloadFileVerification(boolean skipDownloadFileVerification) {
        this.skipDownloadFileVerification = skipDownloadFileVerification;
    }

    public boolean isSkipVersion() {
        return this.skipVersion;
    }

    public CurrentSettings setSkipVersion(boolean skipVersion) {
        this.skipVersion = skipVersion;
        return this;
    }

    public int getMaxUploadFiles() {
        return this.maxUploadFiles;
    }

    public CurrentSettings setMaxUploadFiles(int maxUploadFiles) {
        this.maxUploadFiles = range(maxUploadFiles, 1, 20);
        return this;
    }

    public int getEachFileDownloadThreads() {
        return eachFileDownloadThreads;
    }

    public CurrentSettings setEachFileDownloadThreads(int eachFileDownloadThreads) {
        // Clamped to 1..8, so a request for 16 fetcher threads stores 8.
        this.eachFileDownloadThreads = range(eachFileDownloadThreads, 1, 8);
        return this;
    }

    public int getEachFileUploadThreads() {
        return eachFileUploadThreads;
    }

    public CurrentSettings setEachFileUploadThreads(int eachFileUploadThreads) {
        this.eachFileUploadThreads = range(eachFileUploadThreads, 1, 8);
        return this;
    }

    public int getDownloadBlockSizeFactor() {
        return downloadBlockSizeFactor;
    }

    public CurrentSettings setDownloadBlockSizeFactor(int downloadBlockSizeFactor) {
        // Clamped to 1..32, so 0 becomes 1 and 64 becomes 32.
        this.downloadBlockSizeFactor = range(downloadBlockSizeFactor, 1, 32);
        return this;
    }

    public int getUploadBlockSizeFactor() {
        return uploadBlockSizeFactor;
    }

    public CurrentSettings setUploadBlockSizeFactor(int uploadBlockSizeFactor) {
        this.uploadBlockSizeFactor = range(uploadBlockSizeFactor, 1, 32);
        return this;
    }

    public boolean isDownloadTransferringVerification() {
        return downloadTransferringVerification;
    }

    public CurrentSettings setDownloadTransferringVerification(boolean downloadTransferringVerification) {
        this.downloadTransferringVerification = downloadTransferringVerification;
        return this;
    }

    public boolean isDownloadSequencing() {
        return downloadSequencing;
    }

    /**
     * Returns void, so it cannot be chained.
     */
    public void setDownloadSequencing(boolean downloadSequencing) {
        this.downloadSequencing = downloadSequencing;
    }

    public int getTaskRetries() {
        return taskRetries;
    }

    public void setTaskRetries(int taskRetries) {
        // Clamped to 0..6; -1 becomes 0, 10 becomes 6. Returns void.
        this.taskRetries = range(taskRetries, 0, 6);
    }

    public boolean isUseSystemProxy() {
        return useSystemProxy;
    }

    public CurrentSettings setUseSystemProxy(boolean useSystemProxy) {
        this.useSystemProxy = useSystemProxy;
        return this;
    }

    public boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    public CurrentSettings setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
        return this;
    }

    public boolean isRequestLog() {
        return requestLog;
    }

    public CurrentSettings setRequestLog(boolean requestLog) {
        this.requestLog = requestLog;
        return this;
    }

    public String getWorkPath() {
        return workPath;
    }

    public CurrentSettings setWorkPath(String workPath) {
        this.workPath = workPath;
        return this;
    }

    public boolean isEndpointSsl() {
        return endpointSsl;
    }

    public CurrentSettings setEndpointSsl(boolean endpointSsl) {
        this.endpointSsl = endpointSsl;
        return this;
    }
    /**
     * StringUtils.hasText is false for null, "" or whitespace only, so this is true when either
     * field is unset or blank, including the null default of visitNode.
     */
    public boolean hasEmpty() {
        return !StringUtils.hasText(this.visitNode) || !StringUtils.hasText(this.language);
    }

    /**
     * Static and takes the instance explicitly; the actual write is done by SettingsStore.store.
     */
    public static void save(CurrentSettings settings) {
        SettingsStore.store(settings);
    }

    public Properties toProperties() {
        return SettingsStore.toProperties(this);
    }

    /**
     * Clamps val into [min, max]: below min returns min, above max returns max, otherwise val; for
     * example range(25, 1, 20) returns 20.
     */
    private static int range(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        return val > max ? max : val;
    }

    private static long range(long val, long min, long max) {
        if (val < min) {
            return min;
        }
        return val > max ? max : val;
    }

    /**
     * Compares whole milliseconds, so sub-millisecond parts are dropped before comparing; when out
     * of bounds it returns the min or max object itself, otherwise the original val.
     */
    private static Duration range(Duration val, Duration min, Duration max) {
        long val_m = val.toMillis();
        long min_m = min.toMillis();
        long max_m = max.toMillis();
        if (val_m < min_m) {
            return min;
        }
        return val_m > max_m ? max : val;
    }

    /**
     * RUNTIME retention on fields lets the annotation be read by reflection while the program
     * runs.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Comment {
        /**
         * Description text, one array element per line; empty by default.
         */
        String[] value() default {};

        /**
         * Defaults to false; several fields above set it to true.
         */
        boolean hidden() default false;

        /**
         * Defaults to false and no field here sets it.
         */
        boolean readonly() default false;
    }
}
