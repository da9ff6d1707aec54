/*
 * Holds one file transfer task's identity, paths, status, counters and timing, with chained
 * setters. Most setters pass the old and new values to beforePropertyUpdate, which raises a dirty
 * flag on the first real change until clearDirty is called; the add methods set it directly. When
 * a FileBlockAgent is attached, the progress and speed getters read from it, and setAgent links
 * the agent back to this info. Flags form a bitmask, and equality and hashing use the record id
 * derived from fileId.
 */
package com.obdania.fontaine.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Objects;

import org.springframework.util.StringUtils;

/**
 * 用来描述一个文件作业相关的信息;
 *
 * transport task
 * finished or err status
 */
public class FileTaskInfo {
    /**
     * 批次号
     */
    private String batchId;
    private String projectName;
    private Integer projectId;

    /**
     * 文件信息ID
     */
    private Long fileId;
    /**
     * 文件 key
     */
    private String key;
    /**
     * 客户端本地文件路径
     */
    private String clientPath;

    /**
     * 服务端文件路径
     */
    private String serverPath;

    /**
     * fileBlockAgent
     * 可能为空
     */
    private transient FileBlockAgent agent;
    /**
     * 文件大小
     */
    private long size;
    /**
     * 已传输字节大小
     */
    private long transferred;
    /**
     * 当前状态值
     */
    private volatile int status;
    /**
     * 创建时间
     */
    private long createTime;
    /**
     * 完成时间
     */
    private long finishedTime;

    /**
     * Set once: after a positive value, setStartTime ignores later calls.
     */
    private long startTime;

    /**
     * 标记位: 1 removing, 2 syncing, 4 synced
     */
    private volatile int flags;

    /**
     * Current error; a non-blank value is also copied to lastErrMsg.
     */
    private String errMsg;
    /**
     * 实时传输速度
     */
    private volatile long transferSpeed;

    /**
     * 运行时间
     */
    private volatile long runningTime;

    private volatile int errorTimes;
    /**
     * 提交次数
     */
    private volatile int submitTimes;
    /**
     * Keeps the last non-blank error even after errMsg is cleared.
     */
    private String lastErrMsg;

    /**
     * Raised on the first changed property and kept until clearDirty; volatile so other threads
     * see it.
     */
    private transient volatile boolean dirty;
    private transient boolean skipRecovery = false;

    public String getBatchId() {
        return batchId;
    }

    public FileTaskInfo setBatchId(String batchId) {
        this.batchId = batchId;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public FileTaskInfo setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public FileTaskInfo setProjectId(Integer projectId) {
        this.projectId = projectId;
        return this;
    }

    public Long getFileId() {
        return fileId;
    }

    public FileTaskInfo setFileId(Long fileId) {
        this.fileId = fileId;
        return this;
    }

    public String getKey() {
        return key;
    }

    public FileTaskInfo setKey(String key) {
        beforePropertyUpdate(this.key, key);
        this.key = key;
        return this;
    }

    public String getClientPath() {
        return clientPath;
    }

    public FileTaskInfo setClientPath(String clientPath) {
        beforePropertyUpdate(this.clientPath, clientPath);
        this.clientPath = clientPath;
        return this;
    }

    public String getServerPath() {
        return serverPath;
    }

    public FileTaskInfo setServerPath(String serverPath) {
        beforePropertyUpdate(this.serverPath, serverPath);
        this.serverPath = serverPath;
        return this;
    }

    public FileBlockAgent getAgent() {
        return agent;
    }

    /**
     * Package-private; links the agent back to this info so agent-side code can reach its record
     * id. A null agent just detaches it.
     */
    FileTaskInfo setAgent(FileBlockAgent agent) {
        this.agent = agent;
        if (agent != null) {
            agent.setInfo(this);
        }
        return this;
    }

    public long getSize() {
        return size;
    }

    public FileTaskInfo setSize(long size) {
        beforePropertyUpdate(this.size, size);
        this.size = size;
        return this;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Synchronized so it cannot interleave with the read-then-write in setStatusIfLessThen.
     */
    public synchronized FileTaskInfo setStatus(int status) {
        beforePropertyUpdate(this.status, status);
        this.status = status;
        return this;
    }

    /**
     * 获取已经传输成功的数据
     * 每次调用的时候从 agent 进行一次刷新;
     */
    public long getTransferred() {
        // Pulls the agent's count and stores it only when it differs, so a read marks the info
        // dirty only when progress has moved.
        if (agent != null) {
            long t = agent.getTransferred();
            if (transferred != t) {
                setTransferred(t);
            }
        }
        return transferred;
    }

    public FileTaskInfo setTransferred(long transferred) {
        beforePropertyUpdate(this.transferred, transferred);
        this.transferred = transferred;
        return this;
    }

    /**
     * 获取传输任务已申请 size
     * @return agent 的已申请大小, 无 agent 时为已传输大小
     */
    public long getPrepared() {
        if (agent != null) {
            return agent.getPrepared();
        }
        return transferred;
    }

    public float getTransferredPercent() {
        if (agent != null) {
           return agent.getTransferredPercent();
        }
        return 0;
    }

    public long getTransferSpeed() {
        if (agent != null) {
            // Caches the agent's speed, so the last value is still returned after the agent is
            // detached.
            transferSpeed = agent.getSpeed();
        }
        return transferSpeed;
    }

    public FileTaskInfo setTransferSpeed(long transferSpeed) {
        this.transferSpeed = transferSpeed;
        return this;
    }

    @JsonIgnore
    public long getTransferAvgSpeed() {
        if (agent != null) {
            return agent.getAvgSpeed();
        }
        return 0;
    }

    @JsonIgnore
    public int getRemainTransferSeconds() {
        if (agent != null) {
            return agent.getRemainSecondsForCurrentSpeed();
        }
        return 0;
    }

    /**
     * 设置文件状态, 仅当当前状态值小于预期时才将修改为 target status
     * @param minStatusExclude 最小状态排除下限.
     * @param targetStatus target
     */
    public synchronized boolean setStatusIfLessThen(int minStatusExclude, int targetStatus) {
        // 已经结束不可再修改状态
        int status = this.status;
        // Returns true only when the status was changed. A status at or above FINISHED is final.
        // Otherwise the target is applied only while the current status is below minStatusExclude:
        // with minStatusExclude 3, current 1 is changed but current 3 is left alone.
        if (status >= FileTaskStatus.FINISHED) return false;
        else if (status < minStatusExclude) {
            setStatus(targetStatus);
            return true;
        }
        return false;
    }

    public long getCreateTime() {
        return createTime;
    }

    public FileTaskInfo setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public FileTaskInfo setStartTime(long startTime) {
        // Only the first positive start time is kept; later calls return with no change.
        if (this.startTime > 0) return this;
        beforePropertyUpdate(this.startTime, startTime);
        this.startTime = startTime;
        return this;
    }

    public long getFinishedTime() {
        return finishedTime;
    }

    public FileTaskInfo setFinishedTime(long finishedTime) {
        this.finishedTime = finishedTime;
        return this;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    protected void beforePropertyUpdate(Object old, Object value) {
        // Once dirty, it stays dirty. Objects.equals on boxed values treats equal numbers as
        // unchanged, so setSize(100) when the size is already 100 leaves dirty false.
        if (dirty) return;
        dirty = !Objects.equals(old, value);
    }

    public int getFlags() {
        return flags;
    }

    public synchronized FileTaskInfo setFlags(int flags) {
        beforePropertyUpdate(this.flags, flags);
        this.flags = flags;
        return this;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public FileTaskInfo setErrMsg(String errMsg) {
        beforePropertyUpdate(this.errMsg, errMsg);
        this.errMsg = errMsg;
        if (StringUtils.hasText(errMsg)) {
            // Clearing errMsg leaves lastErrMsg as it was.
            setLastErrMsg(errMsg);
        }
        return this;
    }

    public long getRunningTime() {
        return runningTime;
    }

    public FileTaskInfo setRunningTime(long runningTime) {
        beforePropertyUpdate(this.runningTime, runningTime);
        this.runningTime = runningTime;
        return this;
    }

    public synchronized FileTaskInfo addRunningTime(long runningTime) {
        // Non-positive amounts are ignored; positive ones mark dirty directly without any
        // comparison, as in the other add methods.
        if (runningTime > 0) {
            this.dirty = true;
            this.runningTime += runningTime;
        }
        return this;
    }

    public int getErrorTimes() {
        return errorTimes;
    }

    public FileTaskInfo setErrorTimes(int errorTimes) {
        beforePropertyUpdate(this.errorTimes, errorTimes);
        this.errorTimes = errorTimes;
        return this;
    }

    public synchronized FileTaskInfo addErrorTimes(int time) {
        if (time > 0) {
            this.dirty = true;
            this.errorTimes += time;
        }
        return this;
    }

    public int getSubmitTimes() {
        return submitTimes;
    }

    public FileTaskInfo setSubmitTimes(int submitTimes) {
        beforePropertyUpdate(this.submitTimes, submitTimes);
        this.submitTimes = submitTimes;
        return this;
    }

    public synchronized FileTaskInfo addSubmitTimes(int time) {
        if (time > 0) {
            this.dirty = true;
            this.submitTimes += time;
        }
        return this;
    }

    public String getLastErrMsg() {
        return lastErrMsg;
    }

    public FileTaskInfo setLastErrMsg(String lastErrMsg) {
        beforePropertyUpdate(this.lastErrMsg, lastErrMsg);
        this.lastErrMsg = lastErrMsg;
        return this;
    }

    public synchronized void setFlagSyncing() {
        // Synchronized so the read, OR and write of flags are not split by another synchronized
        // flag update.
        setFlags(getFlags() | DataFlags.FLAG_SYNCING);
    }

    public synchronized void setFlagRemoving() {
        setFlags(getFlags() | DataFlags.FLAG_REMOVING);
    }

    public synchronized void setFlagSynced() {
        setFlags(getFlags() | DataFlags.FLAG_SYNCED);
    }

    @JsonIgnore
    public boolean isFlagNothing() {
        // Exact match against FLAG_NORMAL, unlike the bit tests below.
        return getFlags() == DataFlags.FLAG_NORMAL;
    }

    @JsonIgnore
    public boolean isFlagRemoving() {
        // True when that bit is set, whatever other bits are set.
        return (getFlags() & DataFlags.FLAG_REMOVING) > 0;
    }

    @JsonIgnore
    public boolean isFlagSyncing() {
        return (getFlags() & DataFlags.FLAG_SYNCING) > 0;
    }

    @JsonIgnore
    public boolean isFlagSynced() {
        return (getFlags() & DataFlags.FLAG_SYNCED) > 0;
    }

    @JsonIgnore
    public File getInfoFile() {
        // Returns null in this class, so FileBlockManager.readAgent(FileTaskInfo) returns without
        // reading anything.
        return null;
    }

    public boolean isSkipRecovery() {
        return skipRecovery;
    }

    public FileTaskInfo setSkipRecovery(boolean skipRecovery) {
        this.skipRecovery = skipRecovery;
        return this;
    }

    @JsonIgnore
    public String getRecordId() {
        // String.valueOf on a null fileId gives "null", so infos without a fileId share one record
        // id and compare equal.
        return String.valueOf(getFileId());
    }

    /**
     * 停止当前任务；
     * 本方法仅给 backend 调用
     */
    public void backendStop() {
        // With an agent, stopping goes through markStop; without one, the status becomes CANCELED
        // here.
        if (getAgent() != null) {
            getAgent().markStop();
        } else {
            // 没有 agent 时直接标记状态
            setStatus(FileTaskStatus.CANCELED);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass match means an instance of this class never equals an instance of a
        // subclass.
        if (o == null || getClass() != o.getClass()) return false;
        FileTaskInfo that = (FileTaskInfo) o;
        return Objects.equals(getRecordId(), that.getRecordId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRecordId());
    }
}
