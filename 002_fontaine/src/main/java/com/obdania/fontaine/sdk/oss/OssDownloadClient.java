/*
 * Downloads one object from Aliyun OSS for a file record: it reports the object's size, fetches
 * byte ranges for block downloads, and checks the finished local file against the server's CRC-64.
 * client() builds the OSSClient lazily from a credential supplied by the provider, which also
 * supplies the bucket. Each SDK call goes through ossRequest, which on an "Expired" error code
 * marks the credential expired so that the next client() call runs refresh() and the call is made
 * once more. withEndpointOverride has effect only if it is called before the first request,
 * because the endpoint is read only when the client is created.
 */
package com.obdania.fontaine.sdk.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.auth.DefaultCredentials;
import com.aliyun.oss.common.utils.CRC64;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.obdania.fontaine.core.CredentialProvider;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.ObjectContent;
import com.obdania.fontaine.core.download.DownloadClient;
import com.obdania.fontaine.exceptions.ClientException;
import com.obdania.fontaine.exceptions.WrapRuntimeException;
import com.obdania.fontaine.sdk.ObjectClients;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.transfer.StorageServeCredentials;
import com.obdania.fontaine.utils.FormatUtils;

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
 * 下载OSS对象
 */
public class OssDownloadClient extends DownloadClient {
    private static final Logger log = LoggerFactory.getLogger(OssDownloadClient.class);

    private final CredentialProvider provider;
    /**
     * Volatile for the double-checked creation in client(). It is null before the first request
     * and again after close().
     */
    private volatile OSSClient client;
    private String bucket;
    /**
     * Its expired flag is what client() checks to decide whether to call refresh().
     */
    private StorageServeCredentials currentCredential;
    private String endpointOverride;
    /**
     * When true, validate() first tries to build the file CRC from the CRCs recorded on each block
     * and reads the whole file only if that fails.
     */
    private boolean cachedCrc;

    public OssDownloadClient(DownloadFileInfo fileInfo, CredentialProvider provider) {
        super(fileInfo);
        this.provider = provider;
    }

    /**
     * 设置代理
     *
     * @param endpointOverride 代理Endpoint
     * @return Client
     */
    public OssDownloadClient withEndpointOverride(String endpointOverride) {
        this.endpointOverride = endpointOverride;
        return this;
    }

    /**
     * 使用CRC缓存
     *
     * @param cachedCrc 启用缓存
     * @return Client
     */
    public OssDownloadClient useCachedCrc(boolean cachedCrc) {
        this.cachedCrc = cachedCrc;
        return this;
    }

    @Override
    public long fetchMetaFileSize() {
        // Creates the client and sets the bucket before the metadata lookup.
        client();
        return ossRequest(oss -> {
            ObjectMetadata objectMetadata = oss.getObjectMetadata(bucket, fileInfo.getKey());
            return objectMetadata.getContentLength();
        });
    }

    @Override
    public boolean validate() {
        String localFile = fileInfo.getClientPath();
        long start = System.currentTimeMillis();
        client();
        // The server CRC can be null, and then validation fails whatever the client value is.
        ObjectMetadata objectMetadata = ossRequest(oss -> oss.getObjectMetadata(bucket, fileInfo.getKey()));
        Long crc64 = objectMetadata.getServerCRC();
        Long clientCrc64 = null;
        boolean cached = false;
        FileBlockAgent agent = fileInfo.getAgent();
        if (cachedCrc && agent != null) {
            // Works on a copy, so the loop reads one fixed list of blocks.
            List<FileBlockAgent.BlockPart> consuming = new ArrayList<>(agent.getConsuming());
            if (!consuming.isEmpty()) {
                FileBlockAgent.BlockPart first = consuming.get(0);
                long crc = first.getCrc64();
                for (int i = 1; i < consuming.size(); i++) {
                    FileBlockAgent.BlockPart part = consuming.get(i);
                    // CRC64.combine(a, b, lenB) gives the CRC of A followed by B. Folding the
                    // blocks in order therefore yields the whole-file CRC, which matches only if
                    // the consuming list is in file order.
                    crc = CRC64.combine(crc, part.getCrc64(), part.size());
                }
                // Zero is treated as "no cached value", and the file is then read from disk.
                if (crc != 0L) {
                    clientCrc64 = crc;
                    cached = true;
                }
            }
        }
        if (clientCrc64 == null) {
            // doCrc64 returns null for a missing file, which makes the check below fail.
            clientCrc64 = doCrc64(localFile);
        }
        // For example, server 42 and client 42 pass, while a null on either side fails.
        boolean valid = crc64 != null && crc64.equals(clientCrc64);
        log.info("[Check]({}ms/{}) Crc64 check {} of file[{}]({}). client={} ({}), server={}.",
                System.currentTimeMillis() - start,
                FormatUtils.humanReadableSize(fileInfo.getSize()),
                valid ? "Passed" : "Failed",
                fileInfo.getRecordId(), localFile,
                clientCrc64, cached ? "Cached" : "Calculated", crc64);
        return valid;
    }


    @Override
    public ObjectContent getRange(FileBlockAgent.BlockPart part) {
        // A finished part yields empty content, and no request is sent.
        if (part.finished()) {
            return new ObjectContent.EmptyObjectContent();
        }
        client();
        // Resumes after the bytes already read: head 1048576 with 4096 reads starts at 1052672. A
        // negative head counts as 0.
        long startOffset = Math.max(part.getHead(), 0L) + part.getReads();
        // A negative tail means no end is set, so the request has no range and returns the whole
        // object from the start.
        long endOffset = part.getTail(false);
        GetObjectRequest request = new GetObjectRequest(bucket, fileInfo.getKey());
        if (endOffset >= 0L) {
            request.setRange(startOffset, endOffset);
        }
        OSSObject object = ossRequest(oss -> oss.getObject(request));
        // The wrapper lets the caller read the CRC of the bytes it has consumed.
        return new OssObjectContent(object);
    }

    @Override
    public synchronized void refresh() {
        if (currentCredential != null) {
            // Marks the old credential expired before a new one is fetched.
            currentCredential.setExpired(true);
        }
        StorageServeCredentials credentials = requestCredential();
        // Must be set before client() is called, because client() would otherwise still see the
        // expired credential and call refresh() again.
        this.currentCredential = credentials;
        OSSClient oss = client();
        oss.switchCredentials(new DefaultCredentials(credentials.getAccessKey(), credentials.getAccessSecret(),
                credentials.getStsToken()));
        // Sets the client's signing time offset from the session timestamp.
        oss.getClientConfiguration().setTickOffset(CurrentSession.timestamp());
        this.bucket = credentials.getBucket();
        this.currentCredential = credentials;
    }

    /**
     * 申请凭证
     *
     * @return 凭证
     */
    protected StorageServeCredentials requestCredential() {
        // Each new client and each refresh asks the provider for a credential for this file.
        return provider.credential(fileInfo);
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            // Setting the field to null means a later client() call builds a new client.
            client.shutdown();
            client = null;
        }
        // Also releases the provider's credential for this file.
        provider.removeCredential(fileInfo);
    }

    /**
     * Loops until the action returns or an exception is thrown. The first "Expired" error marks
     * the credential expired so that the next pass refreshes and retries. A second such error, or
     * any other error, goes to throwOssError, which always throws.
     */
    private <T> T ossRequest(Function<OSSClient, T> action) {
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
            }
        }
    }

    private void throwOssError(OSSException e) {
        String error = e.getRawResponseError();
        try {
            // "<Message>" is nine characters long, so st + 9 is where the text starts:
            // "<Error><Message>Denied</Message></Error>" gives "Denied".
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


    /**
     * Creation is checked twice, outside and inside the lock, so that only one thread builds the
     * client. The expiry check after it runs on every call.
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
                // refresh() is synchronized on this same object, so calling it here re-enters the
                // lock the thread already holds.
                if (currentCredential.isExpired()) {
                    refresh();
                }
            }
        }
        return client;
    }

    /**
     * Wraps the object stream in a CRC-64 CheckedInputStream, so the checksum covers whatever the
     * reader has pulled through it.
     */
    private static class OssObjectContent implements ObjectContent, ObjectContent.Crc64Content {
        private final OSSObject object;
        private CheckedInputStream inputStream;

        private OssObjectContent(OSSObject object) {
            this.object = object;
        }

        @Override
        public InputStream content() {
            // Built once, so repeat calls share one stream and one running checksum.
            if (inputStream == null) {
                InputStream content = object.getObjectContent();
                // An SDK stream that is already checked is reused as it is, with its own checksum.
                if (content instanceof CheckedInputStream) {
                    inputStream = (CheckedInputStream) content;
                } else {
                    inputStream = new CheckedInputStream(content, new CRC64());
                }
            }
            return inputStream;
        }

        @Override
        public void close() throws IOException {
            object.forcedClose();
        }

        @Override
        public Long getCrc() {
            // Null until content() has been called. The value covers only the bytes read so far.
            if (inputStream != null) {
                return inputStream.getChecksum().getValue();
            }
            return null;
        }
    }

    /**
     * Returns null for a missing path or a path that is not a regular file. I/O errors are wrapped
     * and rethrown.
     */
    private static Long doCrc64(String filePath) {
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            log.info("Crc64 checksum skipped, file not exist or unavailable at: {}", filePath);
            return null;
        }
        try (InputStream stream = Files.newInputStream(file.toPath());
             CheckedInputStream checkedInputStream = new CheckedInputStream(stream, new CRC64())
        ) {
            byte[] buffer = new byte[4096];
            // read() on a non-empty buffer returns more than 0 until end of file, so this loop
            // drains the whole file.
            while (checkedInputStream.read(buffer) > 0) {
                // read to the end to update the checksum
            }
            return checkedInputStream.getChecksum().getValue();
        } catch (IOException e) {
            log.error("Crc64 checksum calculate error at: " + filePath, e);
            throw new WrapRuntimeException(e, true);
        }
    }
}
