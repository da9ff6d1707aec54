/*
 * Turns an email and password into one Base64 string of url-encoded form fields, and back again.
 * Decoding accepts the fields in any order, ignores unknown names, and answers null for anything
 * it cannot read.
 */
package com.obdania.fontaine.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.Map;

/**
 * Encodes the saved login (email and password) for the settings file, the way
 * {@link com.obdania.fontaine.sign.UserTokenHeaderHelper} encodes the auth header.
 */
public class LoginUtil {
    private static final String NAME_EMAIL = "email";
    private static final String NAME_PASSWORD = "password";

    public static String encode(String email, String password) {
        String content = NAME_EMAIL + "=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                + "&" + NAME_PASSWORD + "=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return (email, password), or null when the value is not an encoded login.
     */
    public static Map.Entry<String, String> decode(String login) {
        try {
            String content = new String(Base64.getDecoder().decode(login), StandardCharsets.UTF_8);
            String email = null;
            String password = null;
            for (String part : content.split("&")) {
                // A field without '=' rejects the whole value, and a repeated name keeps its last
                // value.
                int pos = part.indexOf('=');
                if (pos < 0) {
                    return null;
                }
                String value = URLDecoder.decode(part.substring(pos + 1), StandardCharsets.UTF_8);
                if (NAME_EMAIL.equals(part.substring(0, pos))) {
                    email = value;
                } else if (NAME_PASSWORD.equals(part.substring(0, pos))) {
                    password = value;
                }
            }
            // Both fields must be present; an empty value still counts.
            if (email == null || password == null) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(email, password);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
