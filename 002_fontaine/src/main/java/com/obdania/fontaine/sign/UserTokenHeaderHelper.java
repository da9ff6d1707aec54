/*
 * Encodes and decodes the Auth header value, which is the Base64 form of
 * "userId=<id>&token=<token>" in DigestUtils.CHARSET. For example, encode(7, "abc") gives the
 * Base64 of "userId=7&token=abc". SignHelper uses decode to put both fields into the request
 * signature.
 */
package com.obdania.fontaine.sign;

import java.util.AbstractMap;
import java.util.Base64;
import java.util.Map;

public class UserTokenHeaderHelper {
    public static final String HEADER_NAME_AUTH = "Auth";
    public static final String HEADER_NAME_REFRESH = "R-Auth";
    public static final String NAME_USER_ID = "userId";
    public static final String NAME_TOKEN = "token";


    public static String encode(Integer userId, String token) {
        String content = new StringBuilder()
                .append(NAME_USER_ID).append("=").append(userId)
                .append("&").append(NAME_TOKEN).append("=").append(token)
                .toString();
        byte[] data = content.getBytes(DigestUtils.CHARSET);
        return new String(Base64.getEncoder().encode(data), DigestUtils.CHARSET);
    }

    public static Map.Entry<Integer, String> decode(String authHeader) {
        // Base64.Decoder throws IllegalArgumentException on input that is not valid Base64.
        byte[] data = Base64.getDecoder().decode(authHeader.getBytes(DigestUtils.CHARSET));
        String content = new String(data, DigestUtils.CHARSET);

        String[] parts = content.split("&");
        Integer userId = null;
        String token = null;
        for (String part : parts) {
            int pos = part.indexOf("=");
            String key = part.substring(0, pos);
            String value = part.substring(pos + 1);
            // Keys match case-insensitively, and a later repeat of a key overwrites the earlier
            // one; a non-numeric userId raises NumberFormatException.
            if (NAME_USER_ID.equalsIgnoreCase(key)) {
                userId = Integer.parseInt(value);
            } else if (NAME_TOKEN.equalsIgnoreCase(key)) {
                token = value;
            }
        }
        // A null return means one of the two fields was absent, which SignHelper reports as a bad
        // header format.
        if (null == userId || null == token)
            return null;

        return new AbstractMap.SimpleImmutableEntry<>(userId, token);
    }
}
