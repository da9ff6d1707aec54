/*
 * Carries the reply to createUploadFile: an upload id plus a list of FileId entries. Each entry
 * pairs a fileId with an outUid, the same string field that SampleCloudFile assigns, so returned
 * ids can be matched by outUid to the files that were sent.
 */
package com.obdania.fontaine.service.entity;

import java.util.List;

public class CloudFileCreateResponse {
    private Integer uploadId;
    private List<CloudFileCreateResponse.FileId> fileList;

    /**
     * Both fields are boxed, so an entry may hold a null fileId or outUid.
     */
    public static class FileId {
        private Long fileId;
        private String outUid;

        public Long getFileId() {
            return fileId;
        }

        public CloudFileCreateResponse.FileId setFileId(Long fileId) {
            this.fileId = fileId;
            return this;
        }

        public String getOutUid() {
            return outUid;
        }

        public CloudFileCreateResponse.FileId setOutUid(String outUid) {
            this.outUid = outUid;
            return this;
        }
    }

    public Integer getUploadId() {
        return uploadId;
    }

    public CloudFileCreateResponse setUploadId(Integer uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public List<CloudFileCreateResponse.FileId> getFileList() {
        return fileList;
    }

    public CloudFileCreateResponse setFileList(List<CloudFileCreateResponse.FileId> fileList) {
        this.fileList = fileList;
        return this;
    }
}
