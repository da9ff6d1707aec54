/*
 * Builds the body of a user delivery for ProjectService.createUserDelivery. type and auth start at
 * 3 and 1 unless a setter changes them, and setEmail derives userType from the email each time it
 * runs.
 */
package com.obdania.fontaine.service.entity;

import java.util.List;

public class DeliveryRequest {
    private Integer projectId;
    private String name;
    private Integer type = 3;
    private List<Long> fileIdList;
    private String email;
    private String noticeEmail;
    private Integer auth = 1;
    /**
     * userType stays null until setEmail or setUserType is called.
     */
    private Integer userType;
    /**
     * authorizeDays is boxed and has no default, so it stays null unless set.
     */
    private Integer authorizeDays;

    public Integer getProjectId() {
        return projectId;
    }

    public DeliveryRequest setProjectId(Integer projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getName() {
        return name;
    }

    public DeliveryRequest setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getType() {
        return type;
    }

    public DeliveryRequest setType(Integer type) {
        this.type = type;
        return this;
    }

    public List<Long> getFileIdList() {
        return fileIdList;
    }

    public DeliveryRequest setFileIdList(List<Long> fileIdList) {
        this.fileIdList = fileIdList;
        return this;
    }

    public String getEmail() {
        return email;
    }

    /**
     * A null or empty email sets userType to 2 and any other email sets it to 1; for example,
     * setEmail("") gives 2. Because setEmail overwrites userType, any setUserType call must come
     * after it or it will be replaced.
     */
    public DeliveryRequest setEmail(String email) {
        this.email = email;
        if (null == email || email.isEmpty()) this.userType = 2;
        else this.userType = 1;
        return this;
    }

    public String getNoticeEmail() {
        return noticeEmail;
    }

    public DeliveryRequest setNoticeEmail(String noticeEmail) {
        this.noticeEmail = noticeEmail;
        return this;
    }

    public Integer getAuth() {
        return auth;
    }

    public DeliveryRequest setAuth(Integer auth) {
        this.auth = auth;
        return this;
    }

    public Integer getUserType() {
        return userType;
    }

    public DeliveryRequest setUserType(Integer userType) {
        this.userType = userType;
        return this;
    }

    public Integer getAuthorizeDays() {
        return authorizeDays;
    }

    public DeliveryRequest setAuthorizeDays(Integer authorizeDays) {
        this.authorizeDays = authorizeDays;
        return this;
    }
}
