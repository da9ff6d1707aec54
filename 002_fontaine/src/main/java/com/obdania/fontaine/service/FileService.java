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

    RetResultEntity<PageResult<DeliveryFileItem>> deliveryFileList(int deliveryId, String token, Long parentId, int pageNum, int pageSize);

    List<DownloadFileInfo> queryDeliveryDownloadFiles(int deliveryId, String token, Long parentId, String keyword);

    RetResultEntity<List<UserFileItem>> queryUserFiles(String parentNo, String parentPath, Integer parentId, String keyword, List<Integer> fileType);

    RetResultEntity<List<StsToken>> downloadToken(int deliveryId, Collection<Long> files);

    RetResultEntity<StsToken> uploadToken(int projectId, Long target);

    List<DeliveryFileItem> readProjectDeliveryFilesFromCache(int deliveryId);

    UserDeliverSummary queryUserDeliverSummary();

    void clearCache();

    void syncDownload(List<DownloadFileInfo> downLoadFile);

    void syncUpload(List<UploadFileInfo> uploadFile);

    RetResultEntity<CloudFileCreateResponse> createUploadFile(Integer projectId, Collection<SampleCloudFile> allCloudFile, Boolean coverFile);
}
