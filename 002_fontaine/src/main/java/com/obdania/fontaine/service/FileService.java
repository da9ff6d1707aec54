/*
 * Declares the client's file operations. They list a project's delivery files a page at a time,
 * turn them into DownloadFileInfo tasks under a target directory, list user files, fetch StsToken
 * objects for file ids, and create upload entries from SampleCloudFile items. Most calls wrap
 * their payload in RetResultEntity, so callers test isSuccess before reading getResult. The
 * list-returning and void methods hand back data directly.
 */
package com.obdania.fontaine.service;

import com.obdania.fontaine.service.entity.CloudFileCreateResponse;
import com.obdania.fontaine.service.entity.DeliveryFileItem;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.PageResult;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.SampleCloudFile;
import com.obdania.fontaine.service.entity.StsToken;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.service.entity.UserDeliverSummary;
import com.obdania.fontaine.service.entity.UserFileItem;

import java.util.Collection;
import java.util.List;

public interface FileService {

    /**
     * page and pageSize pick one slice of the listing. parentId is a boxed Long, unlike the int
     * arguments.
     */
    RetResultEntity<PageResult<DeliveryFileItem>> deliveryFileList(int projectId, String query, Long parentId, int page, int pageSize);

    List<DownloadFileInfo> queryDeliveryDownloadFiles(int projectId, String recordId, Long parentId, String targetDir);

    RetResultEntity<List<UserFileItem>> queryUserFiles(String projectNo, String path, Integer depth, String fuzzy, List<Integer> storageTypes);

    /**
     * Takes a whole collection of file ids and returns a list of tokens, whereas uploadToken
     * returns one token for one file id.
     */
    RetResultEntity<List<StsToken>> downloadToken(int projectId, Collection<Long> fileIds);

    RetResultEntity<StsToken> uploadToken(int projectId, Long fileId);

    List<DeliveryFileItem> readProjectDeliveryFilesFromCache(int projectId);

    UserDeliverSummary queryUserDeliverSummary();

    void clearCache();

    void syncDownload(List<DownloadFileInfo> files);

    void syncUpload(List<UploadFileInfo> files);

    RetResultEntity<CloudFileCreateResponse> createUploadFile(Integer projectId, Collection<SampleCloudFile> files, Boolean override);
}
