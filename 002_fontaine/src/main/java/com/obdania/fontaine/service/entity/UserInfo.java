/*
 * Holds the user profile from the user info api; DefaultUserService caches it and reads its roles
 * and delivery flag for permission checks.
 */
package com.obdania.fontaine.service.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UserInfo {
    private int userId;
    private String email;
    private String name;
    private List<Integer> roles;
    private boolean deliveryUser;
}
