/*
 * Describes one project as returned by ProjectService: its identity, people and contact emails,
 * counters, storage sizes, task counts, status and times. All fields are boxed types that stay
 * null when unset, and every setter returns this for chaining. isDeliveryType and canDownload turn
 * the type and status codes into yes/no answers, and toString prints only the id and name.
 */
package com.obdania.fontaine.service.entity;

import com.obdania.fontaine.constant.ProjectTypes;

public class ProjectItem {
    /**
     * projectId is the Integer id that the id-based service calls take. projectNo is a String, the
     * same type as the projectNo of queryUserFiles and the sourceProjectNo of
     * createDeliveryProject.
     */
    private Integer projectId;
    private String projectName;
    private String projectNo;
    private String parentNo;
    private String parentName;
    /**
     * noticeUser/noticeEmail, createUser/createEmail and infoUser/infoEmail are stored as three
     * separate name-and-email pairs, and nothing here checks them against each other.
     */
    private String noticeUser;
    private String noticeEmail;
    private String createUser;
    private String createEmail;
    private String infoUser;
    private String infoEmail;
    private String source;
    private String description;
    /**
     * isDeliveryType compares type against ProjectTypes.TYPE_TRANSFER_DELIVERY, and a null type is
     * never a delivery type.
     */
    private Integer type;
    /**
     * sampleOrFileCount, uploadedCount and userCount are boxed, so a project read without them
     * reports null, not 0.
     */
    private Integer sampleOrFileCount;
    private Integer uploadedCount;
    private Integer userCount;
    /**
     * storageSizeFreeze and storageSizeHot are raw Long values; this class does no unit conversion
     * and no summing.
     */
    private Long storageSizeFreeze;
    private Long storageSizeHot;
    /**
     * The three task counters are independent Integers, and nothing here keeps them consistent
     * with each other or with sampleOrFileCount.
     */
    private Integer taskAnalyzing;
    private Integer taskComplete;
    private Integer taskFailed;
    /**
     * status drives canDownload, and a null status means download is not allowed.
     */
    private Integer status;
    /**
     * createTime and updateTime are boxed Long values stored as given.
     */
    private Long createTime;
    private Long updateTime;

    public Integer getProjectId() {
        return projectId;
    }


    /**
     * Setters return this so a caller can chain them, as in new
     * ProjectItem().setProjectId(5).setProjectName("a").
     */
    public ProjectItem setProjectId(Integer projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public ProjectItem setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public String getProjectNo() {
        return projectNo;
    }

    public ProjectItem setProjectNo(String projectNo) {
        this.projectNo = projectNo;
        return this;
    }

    public String getParentNo() {
        return parentNo;
    }

    public ProjectItem setParentNo(String parentNo) {
        this.parentNo = parentNo;
        return this;
    }

    public String getParentName() {
        return parentName;
    }

    public ProjectItem setParentName(String parentName) {
        this.parentName = parentName;
        return this;
    }

    public String getNoticeUser() {
        return noticeUser;
    }

    public ProjectItem setNoticeUser(String noticeUser) {
        this.noticeUser = noticeUser;
        return this;
    }

    public String getNoticeEmail() {
        return noticeEmail;
    }

    public ProjectItem setNoticeEmail(String noticeEmail) {
        this.noticeEmail = noticeEmail;
        return this;
    }

    public String getCreateUser() {
        return createUser;
    }

    public ProjectItem setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    public String getCreateEmail() {
        return createEmail;
    }

    public ProjectItem setCreateEmail(String createEmail) {
        this.createEmail = createEmail;
        return this;
    }

    public String getInfoUser() {
        return infoUser;
    }

    public ProjectItem setInfoUser(String infoUser) {
        this.infoUser = infoUser;
        return this;
    }

    public String getInfoEmail() {
        return infoEmail;
    }

    public ProjectItem setInfoEmail(String infoEmail) {
        this.infoEmail = infoEmail;
        return this;
    }

    public String getSource() {
        return source;
    }

    public ProjectItem setSource(String source) {
        this.source = source;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ProjectItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public Integer getType() {
        return type;
    }

    public ProjectItem setType(Integer type) {
        this.type = type;
        return this;
    }

    public Integer getSampleOrFileCount() {
        return sampleOrFileCount;
    }

    public ProjectItem setSampleOrFileCount(Integer sampleOrFileCount) {
        this.sampleOrFileCount = sampleOrFileCount;
        return this;
    }

    public Integer getUploadedCount() {
        return uploadedCount;
    }

    public ProjectItem setUploadedCount(Integer uploadedCount) {
        this.uploadedCount = uploadedCount;
        return this;
    }

    public Integer getUserCount() {
        return userCount;
    }

    public ProjectItem setUserCount(Integer userCount) {
        this.userCount = userCount;
        return this;
    }

    public Long getStorageSizeFreeze() {
        return storageSizeFreeze;
    }

    public ProjectItem setStorageSizeFreeze(Long storageSizeFreeze) {
        this.storageSizeFreeze = storageSizeFreeze;
        return this;
    }

    public Long getStorageSizeHot() {
        return storageSizeHot;
    }

    public ProjectItem setStorageSizeHot(Long storageSizeHot) {
        this.storageSizeHot = storageSizeHot;
        return this;
    }

    public Integer getTaskAnalyzing() {
        return taskAnalyzing;
    }

    public ProjectItem setTaskAnalyzing(Integer taskAnalyzing) {
        this.taskAnalyzing = taskAnalyzing;
        return this;
    }

    public Integer getTaskComplete() {
        return taskComplete;
    }

    public ProjectItem setTaskComplete(Integer taskComplete) {
        this.taskComplete = taskComplete;
        return this;
    }

    public Integer getTaskFailed() {
        return taskFailed;
    }

    public ProjectItem setTaskFailed(Integer taskFailed) {
        this.taskFailed = taskFailed;
        return this;
    }

    public Integer getStatus() {
        return status;
    }

    public ProjectItem setStatus(Integer status) {
        this.status = status;
        return this;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public ProjectItem setCreateTime(Long createTime) {
        this.createTime = createTime;
        return this;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public ProjectItem setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    /**
     * type is checked for null first, so a missing type answers false. A type equal to
     * TYPE_TRANSFER_DELIVERY gives true, and any other value gives false.
     */
    public boolean isDeliveryType() {
        return type != null && type == ProjectTypes.TYPE_TRANSFER_DELIVERY;
    }

    /**
     * A null status answers false. Otherwise any status below 60 answers true, so 59 allows
     * download and 60 or above does not.
     */
    public boolean canDownload() {
        return status == null ? false : status < 60;
    }

    /**
     * Only projectId and projectName appear, as in Project{Id=5, Name='a'}; a null name prints as
     * 'null'.
     */
    @Override
    public String toString() {
        return "Project{" +
                "Id=" + projectId +
                ", Name='" + projectName + '\'' +
                '}';
    }
}
