/*
 * Declares the user calls: the mail-code, login, password and user-info calls return
 * RetResultEntity, while the role checks return plain booleans.
 */
package com.obdania.fontaine.service;

import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.UserInfo;
import com.obdania.fontaine.service.entity.UserToken;

public interface UserService {

    RetResultEntity<?> sendMailCode(String email, String password);

    RetResultEntity<UserToken> login(String email, String password, String mailCode);

    void logout();

    RetResultEntity<?> forgotPassword(String email);

    RetResultEntity<UserInfo> userInfo();

    void checkRefresh();

    void setOnRefreshCheck(Action onRefreshCheck);

    boolean notDeliveryUser();

    boolean isDeliveryUser();

    /**
     * Role ids are varargs, so one or several can be checked in a single call.
     */
    boolean hasUserRoleAuth(int... roleIds);
}
