/*
 * Integer return codes for login and request failures, such as expired tokens, banned users,
 * failed-login limits, outdated clients and bad request times. The values share no single range,
 * so each one must be matched exactly.
 */
package com.obdania.fontaine.constant;

public class RetCodes {
    public static final int RET_REQ_TOKEN_EXPIRED = 102011001;
    public static final int RET_USER_UNLOGIN = 100510101;

    public static final int RET_USER_DENIED_LOGIN = 200011002;
    public static final int RET_LOGIN_FAIL_LIMIT = 102011002;
    public static final int RET_CLIENT_OLD_VERSION = 200011017;
    public static final int RET_REQ_TIME_ERROR = 200011006;
    public static final int RET_USER_BANNED = 100540104;
    public static final int RET_LOGIN_CODE_ERROR = 102011020;
    public static final int RET_LOGIN_CODE_REQUIRED = 102011022;
    public static final int RET_LOGIN_CODE_SEND_LIMITED = 102011021;
    public static final int RET_LOGIN_PASSWORD_EXPIRED = 102011019;
}
