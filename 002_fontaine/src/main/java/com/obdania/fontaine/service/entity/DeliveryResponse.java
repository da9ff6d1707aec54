/*
 * Holds the result of createUserDelivery. It has the same fields and defaults as DeliveryRequest,
 * plus authExpireTime and errorMsg. Its setters chain, and setEmail derives userType in the same
 * way as in the request.
 */
package com.obdania.fontaine.service.entity;

import java.util.List;

public class DeliveryResponse {
    private Integer projectId;
    private String name;
    /**
     * type and auth default to 3 and 1, so a response whose setters for them are never called
     * still reports those values.
     */
    private Integer type = 3;
    private List<Long> fileIdList;
    private String email;
    private String noticeEmail;
    private Integer auth = 1;
    /**
     * userType is null until setEmail or setUserType runs.
     */
    private Integer userType;
    private Integer authorizeDays;
    /**
     * authExpireTime is a raw Long with no unit conversion here, and it stays null when never set.
     */
    private Long authExpireTime;
    /**
     * errorMsg is a separate field from the retInfo of the RetResultEntity that wraps this object.
     */
    private String errorMsg;

    public Integer getProjectId() {
        return projectId;
    }

    public DeliveryResponse setProjectId(Integer projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getName() {
        return name;
    }

    public DeliveryResponse setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getType() {
        return type;
    }

    public DeliveryResponse setType(Integer type) {
        this.type = type;
        return this;
    }

    public List<Long> getFileIdList() {
        return fileIdList;
    }

    public DeliveryResponse setFileIdList(List<Long> fileIdList) {
        this.fileIdList = fileIdList;
        return this;
    }

    public String getEmail() {
        return email;
    }

    /**
     * A null or empty email gives userType 2, otherwise 1. A later setUserType call overrides
     * this, and a later setEmail overrides that in turn.
     */
    public DeliveryResponse setEmail(String email) {
        this.email = email;
        if (null == email || email.isEmpty()) this.userType = 2;
        else this.userType = 1;
        return this;
    }

    public String getNoticeEmail() {
        return noticeEmail;
    }

    public DeliveryResponse setNoticeEmail(String noticeEmail) {
        this.noticeEmail = noticeEmail;
        return this;
    }

    public Integer getAuth() {
        return auth;
    }

    public DeliveryResponse setAuth(Integer auth) {
        this.auth = auth;
        return this;
    }

    public Integer getUserType() {
        return userType;
    }

    public DeliveryResponse setUserType(Integer userType) {
        this.userType = userType;
        return this;
    }

    public Integer getAuthorizeDays() {
        return authorizeDays;
    }

    public DeliveryResponse setAuthorizeDays(Integer authorizeDays) {
        this.authorizeDays = authorizeDays;
        return this;
    }

    public Long getAuthExpireTime() {
        return authExpireTime;
    }

    public DeliveryResponse setAuthExpireTime(Long authExpireTime) {
        this.authExpireTime = authExpireTime;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public DeliveryResponse setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }
}
