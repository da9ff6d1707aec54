/*
 * Holds the token data from a successful login, which DefaultUserService stores in CurrentSession;
 * Lombok generates getters and setters that return this.
 */
package com.obdania.fontaine.service.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UserToken {
    private int userId;
    private String token;
    private String refreshToken;
    private String email;
    private boolean devMode;
    private long expireTime;
}
