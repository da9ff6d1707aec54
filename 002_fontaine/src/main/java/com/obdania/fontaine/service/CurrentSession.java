package com.obdania.fontaine.service;

import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.utils.FileUtils;

import java.io.File;

/**
 * The state of the running client: its version, the logged-in user and the server time offset.
 */
public final class CurrentSession {
    private static final String APP_DIR = "genean";
    private static final String DATA_DIR_NAME = "data";

    private static volatile String versionTag;
    private static volatile String versionMc;
    private static volatile long clientVersion;
    private static volatile UserToken token;
    private static volatile String email;
    private static volatile long timeOffset;

    private CurrentSession() {
    }

    public static String getAppDir() {
        return APP_DIR;
    }

    public static String getDataDirName() {
        return DATA_DIR_NAME;
    }

    public static String getVersionTag() {
        return versionTag;
    }

    public static void setVersionTag(String versionTag) {
        CurrentSession.versionTag = versionTag;
    }

    public static String getVersionMc() {
        return versionMc;
    }

    public static void setVersionMc(String versionMc) {
        CurrentSession.versionMc = versionMc;
    }

    public static long getClientVersion() {
        return clientVersion;
    }

    public static void setClientVersion(long clientVersion) {
        CurrentSession.clientVersion = clientVersion;
    }

    public static UserToken getToken() {
        return token;
    }

    public static void setToken(UserToken token) {
        CurrentSession.token = token;
    }

    public static boolean isLogin() {
        return token != null;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        CurrentSession.email = email;
    }

    /**
     * @return server time minus local time, in milliseconds.
     */
    public static long getTimeOffset() {
        return timeOffset;
    }

    public static void setTimeOffset(long timeOffset) {
        CurrentSession.timeOffset = timeOffset;
    }

    /**
     * @return the current server time in milliseconds.
     */
    public static long timestamp() {
        return System.currentTimeMillis() + timeOffset;
    }

    /**
     * @return the id of the logged-in user's data folder, null without a session.
     */
    public static String getUserDataId() {
        UserToken current = token;
        return current == null ? null : String.valueOf(current.getUserId());
    }

    /**
     * @param relativePath a path under the user's data folder.
     * @return the file, its parent folder created.
     */
    public static File getUserDataFile(String relativePath) {
        return FileUtils.createUserFile(relativePath);
    }
}
