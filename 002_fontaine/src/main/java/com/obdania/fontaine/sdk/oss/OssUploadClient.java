/*
 * Uploads a local file to Aliyun OSS, either as a single PutObject or as a multipart upload.
 * upload() chooses between them by comparing each block's size with the file size. For multipart,
 * buildUpload starts the upload and stores its id on the file info. upload() sends each block and
 * records "etag;crc" on it. complete() turns those records into part tags and finishes the upload,
 * or resets the bad blocks and returns false. The client is created lazily and its credential
 * refreshed as in client(). ossRequest adds a flag that decides whether a call is retried after an
 * "Expired" error.
 */
package com.obdania.fontaine.sdk.oss;

import com.aliyun.oss.InconsistentException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.auth.DefaultCredentials;
import com.aliyun.oss.common.utils.CRC64;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListPartsRequest;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PartListing;
import com.aliyun.oss.model.PartSummary;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.obdania.fontaine.core.CredentialProvider;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.IFileBlockCreator;
import com.obdania.fontaine.core.upload.UploadClient;
import com.obdania.fontaine.exceptions.ClientException;
import com.obdania.fontaine.sdk.ObjectClients;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.transfer.StorageServeCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.zip.CheckedInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 上传OSS对象
 */
public class OssUploadClient extends UploadClient {
    private static final Logger log = LoggerFactory.getLogger(OssUploadClient.class);

    private final CredentialProvider provider;
    /**
     * Volatile for the double-checked creation in client(). Null before the first request and
     * after close().
     */
    private volatile OSSClient client;
    private String bucket;
    /**
     * Its expired flag makes client() call refresh().
     */
    private StorageServeCredentials currentCredential;
    private String endpointOverride;

    public OssUploadClient(UploadFileInfo fileInfo, CredentialProvider provider) {
        super(fileInfo);
        this.provider = provider;
    }

    /**
     * 设置代理
     *
     * @param endpointOverride 代理Endpoint
     * @return Client
     */
    public OssUploadClient withEndpointOverride(String endpointOverride) {
        // Read only when client() first builds the client. A blank value means the credential's
        // token endpoint is used.
        this.endpointOverride = endpointOverride;
        return this;
    }

    @Override
    public boolean complete() {
        UploadFileInfo fileInfo = this.getFileInfo();
        List<FileBlockAgent.BlockPart> parts = fileInfo.getAgent().getConsuming();
        // With one block, upload() sent the file with PutObject, so there is nothing to complete.
        // An empty file also needs no completion.
        if (parts.size() == 1 || fileInfo.getSize() < 1L) {
            // no need part upload, skip.
            return true;
        }

        List<PartETag> partETags = new ArrayList<>();
        boolean unFinished = false;
        for (FileBlockAgent.BlockPart block : parts) {
            String combined = block.getEtag();
            // Holds "etag;crc" as written by upload(): "ABC;123" splits into etag "ABC" and CRC
            // 123. An empty value has fewer than two pieces.
            String[] split = combined.split(";");
            if (split.length < 2) {
                // 【块不存在，重新上传】
                log.error("Error oss upload part: {}, validParts={}", block, partETags.size());
                unFinished = true;
                // Resets the block so it is sent again. The loop keeps going so that every bad
                // block is found in one pass.
                block.reset();
                continue;
            }
            String etag = split[0];
            String crcString = split[1];

            Long crc = Long.valueOf(crcString);
            // The part size and CRC go into each tag alongside the etag.
            PartETag partETag = new PartETag(block.getIndex(), etag, block.size(), crc);
            partETags.add(partETag);
        }
        // Syncs the agent's transferred state after the resets and returns false without
        // contacting OSS.
        if (unFinished) {
            // sync checkpoint.
            getFileInfo().getAgent().syncTransferred();
            // part not match.
            return false;
        }

        client();
        CompleteMultipartUploadRequest completeMultipartUploadRequest =
                new CompleteMultipartUploadRequest(bucket, fileInfo.getKey(), fileInfo.getUploadId(), partETags);
        try {
            CompleteMultipartUploadResult result =
                    ossRequest(oss -> oss.completeMultipartUpload(completeMultipartUploadRequest), true);
            log.info("Oss object [{}] uploaded at: {} ({}), crc={}/{}",
                    fileInfo.getRecordId(), fileInfo.getServerPath(),
                    result.getKey(),
                    result.getClientCRC(), result.getServerCRC());
            return true;
        } catch (InconsistentException e) {
            return false;
        }
    }


    @Override
    protected void upload(InputStream content, FileBlockAgent.BlockPart part) {
        client();
        UploadFileInfo fileInfo = this.getFileInfo();
        // A block smaller than the whole file is one part of a multipart upload. For example, a 5
        // MB block of a 10 MB file is sent with uploadPart, while a block the size of the file is
        // sent with PutObject.
        boolean isPart = part.size() < fileInfo.getSize();
        String eTag;
        Long crc;
        if (!isPart) {
            // single upload.
            PutObjectRequest request = new PutObjectRequest(bucket, fileInfo.getKey(), content);
            // Passed false, so any failure throws at once. An "Expired" error still marks the
            // credential for refresh on the next call.
            PutObjectResult result = ossRequest(oss -> oss.putObject(request), false);
            eTag = result.getETag();
            crc = result.getClientCRC();
        } else {
            UploadPartRequest uploadPartRequest = new UploadPartRequest();
            uploadPartRequest.setBucketName(bucket);
            uploadPartRequest.setKey(fileInfo.getKey());
            uploadPartRequest.setUploadId(fileInfo.getUploadId());
            uploadPartRequest.setInputStream(content);
            uploadPartRequest.setPartSize(part.size());
            uploadPartRequest.setPartNumber(part.getIndex());

            UploadPartResult result = ossRequest(oss -> oss.uploadPart(uploadPartRequest), false);
            eTag = result.getETag();
            crc = result.getClientCRC();
        }
        // complete() later splits this value on ";".
        part.setEtag(eTag + ";" + crc);
        try {
            // 关闭原始流
            content.close();
        } catch (IOException e) {
            // ignore
        }

        // If the block was not fully consumed, its etag is cleared so complete() treats it as
        // missing, and the upload fails.
        if (!part.consumed()) {
            part.setEtag("");
            String kind = isPart ? "part" : "file";
            log.warn("Oss {} upload unfinished: {}", kind, part);
            throw new ClientException(kind + " upload aborted");
        }
    }


    @Override
    protected void buildUpload(UploadFileInfo fileInfo) {
        client();
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, fileInfo.getKey());
        // The upload id stored below is used by every part upload, by complete() and by
        // listUploadedParts().
        InitiateMultipartUploadResult result = ossRequest(oss -> oss.initiateMultipartUpload(request), true);
        String uploadId = result.getUploadId();
        fileInfo.setUploadId(uploadId);
        if (log.isDebugEnabled()) {
            log.debug("[File] Build File upload id: {} ({})", uploadId, fileInfo.getRecordId());
        }
    }

    @Override
    public synchronized void refresh() {
        if (currentCredential != null) {
            // Marks the old credential expired before a new one is requested.
            currentCredential.setExpired(true);
        }
        StorageServeCredentials credentials = requestCredential();
        // Must be set before client() is called, or client() would see the expired credential and
        // call refresh() again.
        this.currentCredential = credentials;
        OSSClient oss = client();
        oss.switchCredentials(new DefaultCredentials(credentials.getAccessKey(), credentials.getAccessSecret(),
                credentials.getStsToken()));
        this.bucket = credentials.getBucket();
        this.currentCredential = credentials;
    }

    /**
     * 申请上传凭证
     *
     * @return 上传凭证
     */
    protected StorageServeCredentials requestCredential() {
        // Each new client and each refresh asks the provider for a credential for this file.
        return provider.credential(getFileInfo());
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            client.shutdown();
            // Setting the field to null lets a later client() call build a new client.
            client = null;
        }
        // Also releases the provider's credential for this file.
        provider.removeCredential(getFileInfo());
    }

    /**
     * Creation is checked twice, outside and inside the lock. The expiry check after it runs on
     * every call.
     */
    private OSSClient client() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    StorageServeCredentials credentials = requestCredential();
                    OSSClient ossClient = ObjectClients.createAliyunClient(credentials,
                            credentials.getRegion(),
                            StringUtils.hasText(endpointOverride) ? endpointOverride : credentials.getTokenEndPoint());
                    this.bucket = credentials.getBucket();
                    client = ossClient;
                    // init credentials
                    currentCredential = credentials;
                }
            }
        }
        if (currentCredential.isExpired()) {
            synchronized (this) {
                if (currentCredential.isExpired()) {
                    // refresh() is synchronized on this object, so calling it here re-enters the
                    // lock the thread already holds.
                    refresh();
                }
            }
        }
        return client;
    }


    @Override
    public long fetchMetaFileSize() {
        // The size comes from the local file, not from OSS. A missing file raises a
        // RuntimeException.
        String path = this.getFileInfo().getClientPath();
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        }
        throw new RuntimeException("file not exist: " + path);
    }

    /**
     * The first "Expired" error marks the credential expired. If retryable is true the loop runs
     * again, and client() refreshes first. A non-retryable call throws at once. Any other error,
     * or a second expiry, throws through throwOssError.
     */
    private <T> T ossRequest(Function<OSSClient, T> action, boolean retryable) {
        boolean tried = false;
        while (true) {
            try {
                return action.apply(client());
            } catch (OSSException e) {
                if (!tried && e.getErrorCode() != null && e.getErrorCode().contains("Expired")) {
                    currentCredential.setExpired(true);
                    tried = true;
                } else {
                    throwOssError(e);
                }
                if (!retryable) {
                    throwOssError(e);
                }
            }
        }
    }

    private void throwOssError(OSSException e) {
        String error = e.getRawResponseError();
        try {
            // "<Message>" has nine characters, so st + 9 is where the text begins:
            // "<Message>Denied</Message>" gives "Denied".
            if (StringUtils.hasText(error) && error.contains("<Message>")) {
                int st = error.indexOf("<Message>");
                int et = error.indexOf("</Message>");
                error = error.substring(st + 9, et);
            } else if (error == null || error.isEmpty()) {
                String msg = e.getErrorMessage();
                // Without a raw body, this uses "message(code)", or just the code if there is no
                // message.
                error = StringUtils.hasText(msg) ? String.format("%s(%s)", msg, e.getErrorCode()) : e.getErrorCode();
            }
        } catch (Exception ignored) {
        }
        // Raises a ClientException if any text was found, and otherwise rethrows the original
        // exception.
        if (error != null && !error.isEmpty()) {
            throw new ClientException(error);
        }
        throw e;
    }

    private List<PartSummary> listUploadedParts() {
        UploadFileInfo fileInfo = getFileInfo();
        ListPartsRequest listPartsRequest =
                new ListPartsRequest(bucket, fileInfo.getKey(), fileInfo.getUploadId());
        List<PartSummary> parts = new ArrayList<>();
        PartListing partListing;
        // Pages through the part listing, setting the next part-number marker each time, until OSS
        // reports the listing is not truncated.
        do {
            client();
            partListing = ossRequest(oss -> oss.listParts(listPartsRequest), true);
            parts.addAll(partListing.getParts());
            listPartsRequest.setPartNumberMarker(partListing.getNextPartNumberMarker());
        } while (partListing.isTruncated());
        return parts;
    }

    /**
     * Computes the CRC-64 of the inclusive byte range head..tail. It returns null if the file is
     * missing or a read fails.
     */
    private static Long doCrc64(String filePath, IFileBlockCreator.Range range) {
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            log.info("Crc64 checksum skipped, file not exist or unavailable at: {}", filePath);
            return null;
        }
        try (InputStream stream = Files.newInputStream(file.toPath());
             CheckedInputStream checkedInputStream = new CheckedInputStream(stream, new CRC64())
        ) {
            // Skips on the raw stream, so the skipped bytes do not enter the checksum.
            long head = stream.skip(range.head);
            byte[] buffer = new byte[4096];
            // Each read is capped at the bytes left in the range. For head 100 and tail 199, one
            // read of 100 bytes moves head to 200 and ends the loop.
            for (int n; head <= range.tail
                    && (n = checkedInputStream.read(buffer, 0, (int) Math.min(buffer.length, range.tail - head + 1))) > 0; head += n) {
                // read until the range tail to update the checksum
            }
            return checkedInputStream.getChecksum().getValue();
        } catch (IOException e) {
            log.error("Crc64 checksum calculate error at: " + filePath, e);
            return null;
        }
    }
}
