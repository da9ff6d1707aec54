package com.obdania.fontaine.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LoginUtilTest {

    @Test
    void encodedLoginDecodesBack() {
        String encoded = LoginUtil.encode("someone@obdania.com", "p&ss=w0rd 中");
        assertEquals(encoded, LoginUtil.encode("someone@obdania.com", "p&ss=w0rd 中"));
        Map.Entry<String, String> login = LoginUtil.decode(encoded);
        assertEquals("someone@obdania.com", login.getKey());
        assertEquals("p&ss=w0rd 中", login.getValue());
    }

    @Test
    void badValueGivesNull() {
        assertNull(LoginUtil.decode("not base64!"));
        assertNull(LoginUtil.decode(Base64.getEncoder().encodeToString("email=a%ZZ&password=b".getBytes(StandardCharsets.UTF_8))));
        assertNull(LoginUtil.decode(Base64.getEncoder().encodeToString("email=only".getBytes(StandardCharsets.UTF_8))));
        assertNull(LoginUtil.decode(null));
    }
}
