/*
 * Serves the current user's file operations against a remote file API through a RestTemplate:
 * listing and paging a project's delivery files, collecting download targets, fetching upload and
 * download tokens, creating upload tasks and reporting finished transfers back. Delivery file
 * lists are loaded once per project into a Guava cache. Every listing, search and download
 * collection then works on that in-memory list rather than calling the server again. The user's
 * delivery summary is held for two seconds in two instance fields. Finished downloads and uploads
 * are grouped by project or task, sent with retries, and marked synced only when the server
 * reports success.
 */
package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.constant.FileStorageType;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.FileService;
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
import com.obdania.fontaine.utils.Retry;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DefaultFileService extends BaseService implements FileService {
    private static final Logger log = LoggerFactory.getLogger(DefaultFileService.class);
    private final RestTemplate restTemplate;
    /**
     * Per-project delivery file lists keyed by project id. They are read through
     * readProjectDeliveryFilesFromCache and emptied wholesale by clearCache or by a failed
     * download-token call.
     */
    private final Cache<Integer, List<DeliveryFileItem>> deliveryFileCache;
    /**
     * Last successful summary response, served again while it is less than two seconds old
     * according to summaryCachedTime.
     */
    private RetResultEntity<UserDeliverSummary> cachedSummary;
    /**
     * Millisecond timestamp of when cachedSummary was stored; it is zero until the first
     * successful query.
     */
    private volatile long summaryCachedTime = 0;

    public DefaultFileService(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
        // Holds at most 1024 projects and drops each list two minutes after it was loaded, so
        // server-side changes show up within that window even without clearCache.
        this.deliveryFileCache = CacheBuilder.newBuilder().maximumSize(1024)
                .expireAfterWrite(2, TimeUnit.MINUTES)
                .concurrencyLevel(10).build();
    }

    /**
     * 获取用户最新的文件列表
     *
     * @param projectId 项目编号
     * @param query     查询条件
     * @param parentId  0 表示在根目录
     * @param page      当前页数
     * @param pageSize  每页个数
     */
    @Override
    public RetResultEntity<PageResult<DeliveryFileItem>> deliveryFileList(int projectId, String query, Long parentId, int page, int pageSize) {
        // Works entirely on the cached project list; the filtering and paging below never call the
        // server.
        List<DeliveryFileItem> list = readProjectDeliveryFilesFromCache(projectId);
        // 如果直接用0访问/查询根目录时，直接查询项目默认的根目录
        Long newParentId = parentId;
        // A parent of 0 is swapped for the id of the first directory found at root level (parent
        // 0). If no such directory exists, 0 is kept and items directly at root are listed.
        if (parentId != null && parentId == 0L) {
            Optional<DeliveryFileItem> first = list.stream().filter(file -> file.getParentId() == 0)
                    .filter(file -> file.getStorageType() == FileStorageType.TYPE_DIR).findFirst();
            if (first.isPresent()) {
                newParentId = first.get().getFileId();
            }
        }
        Long finalParent = newParentId;
        // A null parent keeps every item of the project. Otherwise only direct children of the
        // resolved parent are kept, files and directories alike.
        List<DeliveryFileItem> dirs = list.stream()
                .filter(file -> finalParent == null || file.getParentId() == finalParent)
                .collect(Collectors.toList());
        // With a query, the search reaches below the current directory: the ids of the direct
        // children seed a set that is widened in one pass over the list.
        if (StringUtils.hasText(query)) {
            Set<Long> dirIds = new HashSet<>();
            for (DeliveryFileItem dir : dirs) {
                dirIds.add(dir.getFileId());
            }
            // add all children of dirs
            list.forEach(item -> {
                // Single pass in list order: an item joins the set when its parent is already in
                // it, so a grandchild is picked up only when its parent appears earlier in the
                // list.
                if (dirIds.contains(item.getFileId()) || dirIds.contains(item.getParentId())) {
                    dirIds.add(item.getFileId());
                }
            });
            // Keeps only non-directory items inside the collected set whose name contains the
            // query, case-sensitively. Directories serve only to reach deeper files.
            list = list.stream().filter(item -> dirIds.contains(item.getFileId())
                            || dirIds.contains(item.getParentId()))
                    .filter(item ->
                            // must not be a directory && name matched
                            item.getStorageType() != FileStorageType.TYPE_DIR && item.getName().contains(query))
                    .collect(Collectors.toList());
        } else {
            // no query, only about current directory
            list = dirs;
        }
        // Total counts all matches before paging, so callers can work out the number of pages.
        int total = list.size();
        PageResult<DeliveryFileItem> result = new PageResult<>();
        // Pages are 1-based: page 3 with pageSize 20 skips 40 items and keeps up to 20. Page 0
        // gives a negative skip, which Stream.skip rejects with IllegalArgumentException. The long
        // cast keeps the product from overflowing int.
        result.setList(list.stream().skip(((long) pageSize * (page - 1))).limit(pageSize)
                        .collect(Collectors.toList()))
                .setTotal(total)
                .setPage(page)
                .setPageSize(pageSize);
        // Always reported with code 0, even when the page is empty.
        return new RetResultEntity<PageResult<DeliveryFileItem>>().setRetCode(0).setResult(result);
    }

    @Override
    public List<DownloadFileInfo> queryDeliveryDownloadFiles(int projectId, String recordId, Long parentId, String targetDir) {
        // Uses the same cached list as the listing; a cache miss triggers a remote load.
        List<DeliveryFileItem> list = readProjectDeliveryFilesFromCache(projectId);
        List<DownloadFileInfo> files = getFiles(list, parentId, targetDir);
        // Every collected file is tagged with the caller's record id, which doSyncDownload later
        // groups on when reporting completion.
        files.forEach(f -> f.setBatchId(recordId));
        return files;
    }

    @Override
    public RetResultEntity<List<UserFileItem>> queryUserFiles(String projectNo, String path, Integer depth,
                                                              String fuzzy, List<Integer> storageTypes) {
        String api = "/api/file/upload/file/path/list";
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromPath(api);
        // Optional filters are added only when given.
        if (null != depth) {
            uriBuilder.queryParam("depth", depth);
        }
        if (null != fuzzy) {
            uriBuilder.queryParam("fuzzy", fuzzy);
        }
        // An empty storageTypes list is left out rather than sent as an empty parameter.
        if (null != storageTypes && !storageTypes.isEmpty()) {
            uriBuilder.queryParam("types", storageTypes);
        }
        // projectNo and path are always sent, after any optional parameters.
        UriComponents url = uriBuilder
                .queryParam("projectNo", projectNo)
                .queryParam("path", path)
                .build();
        try {
            ResponseEntity<RetResultEntity<List<UserFileItem>>> exchange = restTemplate.exchange(url.toString(),
                    HttpMethod.GET, null,
                    new ParameterizedTypeReference<RetResultEntity<List<UserFileItem>>>() {
                    });
            return exchange.getBody();
        } catch (Exception e) {
            // The error is handed to the handler inherited from BaseService and then rethrown
            // unchanged to the caller.
            defaultHandleApiError(url.toString(), e);
            throw e;
        }
    }

    @Override
    public RetResultEntity<List<StsToken>> downloadToken(int projectId, Collection<Long> fileIds) {
        String api = "/api/file/file/{projectId}/getDownloadToken/{fileId}";
        Map<String, Object> requestBody = new LinkedHashMap<>();
        requestBody.put("projectId", projectId);
        // All ids fill the single {fileId} variable, joined by commas: project 3 with ids 5 and 9
        // expands to /api/file/file/3/getDownloadToken/5,9.
        requestBody.put("fileId", fileIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        // Variables are expanded by name from the map, so the map's insertion order does not
        // affect the URL.
        URI url = restTemplate.getUriTemplateHandler().expand(api, requestBody);
        try {
            ResponseEntity<RetResultEntity<List<StsToken>>> exchange = restTemplate
                    .exchange(url, HttpMethod.GET, null,
                            new ParameterizedTypeReference<RetResultEntity<List<StsToken>>>() {
                            });
            RetResultEntity<List<StsToken>> res = exchange.getBody();
            // A missing or unsuccessful token reply clears every cached delivery list, so the next
            // read reloads file data from the server.
            if (res == null || !res.isSuccess()) {
                deliveryFileCache.invalidateAll();
            }
            return res;
        } catch (Exception e) {
            defaultHandleApiError(url.toString(), e);
            throw e;
        }
    }

    @Override
    public RetResultEntity<StsToken> uploadToken(int projectId, Long fileId) {
        String api = "/api/file/file/{projectId}/getUploadToken/{fileId}";
        // Expanded by position: projectId fills the first variable and fileId the second.
        URI url = restTemplate.getUriTemplateHandler().expand(api, projectId, fileId);
        try {
            ResponseEntity<RetResultEntity<List<StsToken>>> exchange = restTemplate
                    .exchange(url, HttpMethod.GET, null,
                            new ParameterizedTypeReference<RetResultEntity<List<StsToken>>>() {
                            });
            RetResultEntity<List<StsToken>> body = exchange.getBody();
            // The server answers with a list; only its first token is returned, with the server's
            // code and message carried over.
            if (body != null && !CollectionUtils.isEmpty(body.getResult())) {
                List<StsToken> result = body.getResult();
                return new RetResultEntity<StsToken>()
                        .setResult(result.get(0))
                        .setRetCode(body.getRetCode())
                        .setRetInfo(body.getRetInfo());
            } else if (body == null) {
                // A missing body yields null rather than an entity.
                return null;
            } else {
                // An empty token list keeps the server's code and message but carries no result.
                return new RetResultEntity<StsToken>()
                        .setRetCode(body.getRetCode())
                        .setRetInfo(body.getRetInfo());
            }
        } catch (Exception e) {
            defaultHandleApiError(url.toString(), e);
            throw e;
        }
    }

    /**
     * 从缓存中读取项目的交付文件列表，缓存中没有时从远程加载
     *
     * @param projectId 项目编号
     * @return 文件列表
     */
    @Override
    public List<DeliveryFileItem> readProjectDeliveryFilesFromCache(int projectId) {
        List<DeliveryFileItem> list;
        try {
            // Guava runs this loader only on a miss, and concurrent readers of the same project
            // wait for that one load instead of each calling the server.
            list = deliveryFileCache.get(projectId, () -> {
                RetResultEntity<List<DeliveryFileItem>> resultEntity = doLoadProjectDeliveryFiles(projectId);
                // Failed, null or empty replies are stored as an empty list, which is invalidated
                // right after the lookup below.
                if (null == resultEntity || !resultEntity.isSuccess() || resultEntity.getResult() == null || resultEntity.getResult().isEmpty()) {
                    return Collections.emptyList();
                }
                // Only items with status 10 are cached; all others are dropped before any listing
                // or download code sees them.
                return resultEntity.getResult().stream()
                        .filter(f -> f.getStatus() == 10)
                        .collect(Collectors.toList());
            });
        } catch (ExecutionException e) {
            // Checked loader failures arrive wrapped in ExecutionException and are rethrown
            // unchecked with the same message.
            throw new RuntimeException(e.getMessage(), e);
        }
        // An empty result must not stay cached for two minutes, so it is removed and the next call
        // asks the server again. Callers still get an empty, unmodifiable list.
        if (list.isEmpty()) {
            list = Collections.emptyList();
            // 从远程查不到数据，清空本地缓存，这样可以下次查询最新的
            deliveryFileCache.invalidate(projectId);
        }
        return list;
    }

    @Override
    public UserDeliverSummary queryUserDeliverSummary() {
        // Without a login, no request is made and null is returned.
        if (CurrentSession.isLogin()) {
            long now = System.currentTimeMillis();
            // Reuses the last answer for under 2000 ms: if it was stored at t=10000, a call at
            // t=11500 is served from the field, while one at t=12000 goes to the server.
            if (cachedSummary != null && now - summaryCachedTime < Duration.ofSeconds(2).toMillis()) {
                return cachedSummary.getResult();
            }
            RetResultEntity<UserDeliverSummary> entity = doQueryUserDelivery(CurrentSession.getToken().getUserId());
            // Only successful replies refresh the cache. A failed one returns null and leaves the
            // older value in place, which is again not served once it is two seconds old.
            if (entity != null && entity.isSuccess()) {
                cachedSummary = entity;
                summaryCachedTime = now;
                return entity.getResult();
            }
        }
        return null;
    }

    @Override
    public void clearCache() {
        // Drops only the delivery file lists; the summary in cachedSummary is untouched.
        deliveryFileCache.invalidateAll();
    }

    @Override
    public void syncDownload(List<DownloadFileInfo> files) {
        // Downloads are grouped by project id and reported per project.
        groupByProjectAndDoSync(files, FileTaskInfo::getProjectId, this::doSyncDownload, "download");
    }

    @Override
    public void syncUpload(List<UploadFileInfo> files) {
        // Uploads are grouped by task id rather than project, and the task id becomes the second
        // argument of doSyncUpload.
        groupByProjectAndDoSync(files, UploadFileInfo::getTaskId, this::doSyncUpload, "upload");
    }

    @Override
    public RetResultEntity<CloudFileCreateResponse> createUploadFile(Integer projectId, Collection<SampleCloudFile> files, Boolean override) {
        String api = "/api/file/upload/task/{projectId}/create";
        URI url = restTemplate.getUriTemplateHandler().expand(api, projectId);
        try {
            // The body carries the project id, the override flag and the file collection as given;
            // the project id is also expanded into the path.
            Map<String, Object> requestBody = new LinkedHashMap<>();
            requestBody.put("projectId", projectId);
            requestBody.put("override", override);
            requestBody.put("fileList", files);
            HttpEntity<?> entity = new HttpEntity<>(requestBody);
            ResponseEntity<RetResultEntity<CloudFileCreateResponse>> exchange = restTemplate
                    .exchange(url, HttpMethod.PUT, entity,
                            new ParameterizedTypeReference<RetResultEntity<CloudFileCreateResponse>>() {
                            });
            return exchange.getBody();
        } catch (Exception e) {
            // Only the path part of the URL is passed to the error handler.
            defaultHandleApiError(url.getPath(), e);
            throw e;
        }
    }

    private <V extends FileTaskInfo, X> void groupByProjectAndDoSync(List<V> files, Function<V, X> identify, BiFunction<List<V>, X, RetResultEntity<?>> syncOp, String opType) {
        // Builds one list per key, and each list is sent separately, so one failing group does not
        // stop the others.
        Map<X, List<V>> map = files.stream().collect(Collectors.groupingBy(identify));
        for (Map.Entry<X, List<V>> entry : map.entrySet()) {
            X pid = entry.getKey();
            List<V> list = entry.getValue();
            if (pid != null && !list.isEmpty()) {
                try {
                    // Each group's call is wrapped in Retry with at most 2 retries within 300 ms.
                    // The fail handler logs the error and returns a new, empty entity.
                    RetResultEntity<?> result = Retry.of(() -> syncOp.apply(list, pid)).withMaxRetries(2)
                            .withMaxRetryDuration(Duration.ofMillis(300))
                            .withFailHandler(e -> {
                                log.error("Error callback {} files. ", opType, e);
                                return new RetResultEntity<>();
                            })
                            .build()
                            .call();
                    // Files are marked synced only on a successful reply; on any other outcome
                    // their flag is left as it was.
                    if (result != null && result.isSuccess()) {
                        list.forEach(FileTaskInfo::setFlagSynced);
                        log.info("Sync {} success, projectId={}, files={}", opType,
                                pid, list.stream().map(FileTaskInfo::getFileId).collect(Collectors.toList()));
                    } else {
                        log.warn("Sync {} failed by: {}, projectId={}, files={}", opType,
                                result, pid,
                                list.stream().map(FileTaskInfo::getFileId).collect(Collectors.toList()));
                    }
                } catch (Exception e) {
                    // Any exception that still escapes is logged with the file ids and swallowed,
                    // so the loop goes on to the next group.
                    log.error("Sync {} failed, projectId={}, files={}", opType, pid,
                            list.stream().map(FileTaskInfo::getFileId).collect(Collectors.toList()), e);
                }
            }
        }
    }

    /**
     * Loader behind the delivery cache. Unlike doQueryUserDelivery, it rethrows request errors
     * after reporting them.
     */
    private RetResultEntity<List<DeliveryFileItem>> doLoadProjectDeliveryFiles(int projectId) {
        String api = "/api/file/file/{projectId}/delivery/list";
        URI url = restTemplate.getUriTemplateHandler().expand(api, projectId);
        RetResultEntity<List<DeliveryFileItem>> value = null;
        try {
            ResponseEntity<RetResultEntity<List<DeliveryFileItem>>> exchange = restTemplate
                    .exchange(url, HttpMethod.GET, null,
                            new ParameterizedTypeReference<RetResultEntity<List<DeliveryFileItem>>>() {
                            });
            value = exchange.getBody();
            // The reply is passed to the base class success handler together with the request
            // path.
            defaultHandleApiSuccess(url.getPath(), value, null);
        } catch (Exception e) {
            defaultHandleApiError(url.getPath(), e);
            throw e;
        }
        return value;
    }

    private RetResultEntity<UserDeliverSummary> doQueryUserDelivery(int userId) {
        String api = "/api/file/file/delivery/sum";
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromPath(api);
        uriBuilder.queryParam("userId", userId);
        // userId goes into the query string: userId 42 gives
        // /api/file/file/delivery/sum?userId=42.
        URI url = uriBuilder.build().toUri();
        RetResultEntity<UserDeliverSummary> value = null;
        try {
            ResponseEntity<RetResultEntity<UserDeliverSummary>> exchange = restTemplate.exchange(url.toString(),
                    HttpMethod.GET, null,
                    new ParameterizedTypeReference<RetResultEntity<UserDeliverSummary>>() {
                    });
            value = exchange.getBody();
            defaultHandleApiSuccess(url.getPath(), value, null);
        } catch (Exception e) {
            // Errors are reported and swallowed here, so the method returns null and
            // queryUserDeliverSummary falls through to null.
            defaultHandleApiError(url.getPath(), e);
        }
        return value;
    }

    private RetResultEntity<?> doSyncDownload(List<DownloadFileInfo> files, int projectId) {
        RetResultEntity<?> result = null;
        // A single file skips batch grouping and is sent directly.
        if (files.size() == 1) {
            return doSyncDownload0(files, projectId);
        }
        // Several files are split by the batch id set in queryDeliveryDownloadFiles, with one
        // callback per batch.
        Map<String, List<DownloadFileInfo>> batchTaskFiles = files.stream()
                .collect(Collectors.groupingBy(DownloadFileInfo::getBatchId));
        for (Map.Entry<String, List<DownloadFileInfo>> entry : batchTaskFiles.entrySet()) {
            List<DownloadFileInfo> list = entry.getValue();
            result = doSyncDownload0(list, projectId);
            // Stops at the first failed batch and returns its result, so later batches are not
            // sent. When all succeed, the last batch's result is returned.
            if (result == null || !result.isSuccess()) {
                break;
            }
        }
        return result;
    }

    private RetResultEntity<?> doSyncDownload0(List<DownloadFileInfo> files, int projectId) {
        String api = "/api/file/file/{projectId}/download/callback";
        // The project id is expanded by name into the callback path.
        URI url = restTemplate.getUriTemplateHandler().expand(api,
                Collections.singletonMap("projectId", projectId));
        Map<String, Object> requestBody = new LinkedHashMap<>();
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody);
        // Each file is reported with its delivery id, its file id and its finish time as
        // downloadTime, in input order.
        List<Map<String, Object>> list = files.stream().map(f -> {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("deliveryId", f.getDeliveryId());
                    info.put("fileId", f.getFileId());
                    info.put("downloadTime", f.getFinishedTime());
                    return info;
                })
                .collect(Collectors.toList());
        requestBody.put("fileList", list);
        ResponseEntity<RetResultEntity<?>> exchange = restTemplate
                .exchange(url, HttpMethod.PUT, entity,
                        new ParameterizedTypeReference<RetResultEntity<?>>() {
                        });
        return exchange.getBody();
    }

    private RetResultEntity<?> doSyncUpload(List<UploadFileInfo> files, String taskId) {
        // The path has no variables; the task id travels in the body instead.
        String api = "/api/file/upload/file/callback";
        Map<String, Object> requestBody = new LinkedHashMap<>();
        requestBody.put("uploadTaskId", taskId);
        // Sends a fixed uploadStatus of 3 and the current time as endTime, once for all files of
        // the task.
        requestBody.put("uploadStatus", 3);
        requestBody.put("endTime", System.currentTimeMillis());
        List<Long> list = files.stream()
                .map(FileTaskInfo::getFileId)
                .collect(Collectors.toList());
        requestBody.put("fileIdList", list);
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody);
        ResponseEntity<RetResultEntity<?>> exchange = restTemplate
                .exchange(api, HttpMethod.PUT, entity,
                        new ParameterizedTypeReference<RetResultEntity<?>>() {
                        });
        return exchange.getBody();
    }

    /**
     * Collects downloadable files under parentId by recursion over the flat list. A null parentId
     * visits every item once and skips directories; otherwise each child directory is expanded by
     * calling this method again with its id.
     */
    private List<DownloadFileInfo> getFiles(List<DeliveryFileItem> allFiles, Long parentId, String rootPath) {
        List<DownloadFileInfo> downloadingFiles = new ArrayList<>();
        // Keeps the parent itself and its direct children. Because the parent matches itself, a
        // file id passed as parentId is downloaded on its own.
        allFiles.stream().filter(file -> parentId == null
                        || file.getFileId() == parentId
                        || file.getParentId() == parentId)
                .forEach(file -> {
                    if (file.getStorageType() == FileStorageType.TYPE_DIR) {
                        // A directory is expanded only when it is a child and not the parent
                        // itself; expanding the parent would recurse on the same id without end.
                        if (parentId != null && file.getFileId() != parentId) {
                            // 文件夹跳过自己解析
                            downloadingFiles.addAll(getFiles(allFiles, file.getFileId(), rootPath));
                        }
                    } else {
                        if (file.getStorageType() == FileStorageType.TYPE_HOT_FILE || file.getStorageType() == FileStorageType.TYPE_FREEZE_FILE) {
                            // only storage types 1 and 2 are downloaded, any other is ignored.
                            String serverPath = file.getPath();
                            // The leading slash is dropped so resolve treats the server path as
                            // relative; an absolute path would replace the base.
                            if (serverPath.startsWith("/")) {
                                serverPath = serverPath.substring(1);
                            }
                            Path base;
                            // A null or empty target directory resolves against the working
                            // directory.
                            if (rootPath == null || rootPath.isEmpty()) {
                                base = Paths.get("");
                            } else {
                                base = Paths.get(rootPath);
                            }
                            // For target /data, server path /a/b/ and name x.txt, the client path
                            // is /data/a/b/x.txt.
                            Path path = base.resolve(serverPath).resolve(file.getName());
                            Path normalizedBase = base.toAbsolutePath().normalize();
                            // Normalizing removes any .. segments before the check, so a path or
                            // name that climbs out of the base is logged and left out.
                            if (!path.toAbsolutePath().normalize().startsWith(normalizedBase)) {
                                log.warn("Skip file outside download directory, fileId={}, path={}, name={}",
                                        file.getFileId(), file.getPath(), file.getName());
                                // The return ends only this item's lambda; the remaining files are
                                // still processed.
                                return;
                            }
                            DownloadFileInfo df = new DownloadFileInfo();
                            // The client path is stored as absolute. The server path joins the raw
                            // path and the name with no separator added, so /a/b/ and x.txt give
                            // /a/b/x.txt.
                            df.setDeliveryId(file.getDeliveryId())
                                    .setKey(file.getKey())
                                    .setProjectId(file.getProjectId())
                                    .setSize(file.getFileSize())
                                    .setClientPath(path.toFile().getAbsolutePath())
                                    .setServerPath(file.getPath() + file.getName());
                            df.setFileId(file.getFileId());
                            downloadingFiles.add(df);
                        }
                    }
                });
        return downloadingFiles;
    }

}
