/*
 * Downloads byte ranges of one object through an S3Client that is built on first use, then checks
 * the finished local file against server checksums. client() fetches credentials from the
 * CredentialProvider, builds the client with a CustomS3CredentialsProvider, and refreshes the
 * credentials whenever they report expiry. Every S3 call goes through s3Request, which retries
 * once on status 410 after marking the credentials expired. validate uses a CRC32 built from the
 * object attributes when one is available, and otherwise compares size and ETag from a HEAD
 * request. close releases the client and removes this file's credential from the provider.
 */
package com.obdania.fontaine.sdk.s3;

import com.obdania.fontaine.constant.StorageConstant;
import com.obdania.fontaine.core.CredentialProvider;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.ObjectContent;
import com.obdania.fontaine.core.download.DownloadClient;
import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.exceptions.WrapRuntimeException;
import com.obdania.fontaine.sdk.ObjectClients;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.sign.DigestUtils;
import com.obdania.fontaine.transfer.StorageServeCredentials;
import com.obdania.fontaine.utils.CRCCombiner;
import com.obdania.fontaine.utils.FormatUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.checksums.Algorithm;
import software.amazon.awssdk.core.checksums.Md5Checksum;
import software.amazon.awssdk.core.checksums.SdkChecksum;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Checksum;
import software.amazon.awssdk.services.s3.model.GetObjectAttributesParts;
import software.amazon.awssdk.services.s3.model.GetObjectAttributesRequest;
import software.amazon.awssdk.services.s3.model.GetObjectAttributesResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ObjectAttributes;
import software.amazon.awssdk.services.s3.model.ObjectPart;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class S3DownloadClient extends DownloadClient {

    private final static Logger log = LoggerFactory.getLogger(S3DownloadClient.class);

    private final CredentialProvider provider;


    /**
     * Built in client() under a lock on this; it is volatile so the unlocked null check there sees
     * a fully published instance. close() sets it back to null, so the next request builds a new
     * one.
     */
    private volatile S3Client client;

    /**
     * Taken from the credentials when the client is built and used by every request.
     */
    private String bucket;

    /**
     * A new instance replaces it each time the client is built, while refresh() updates the
     * existing instance in place.
     */
    private CustomS3CredentialsProvider credentialsProvider;

    /**
     * This is read only while the client is being built, so setting it after the first request
     * takes effect only after close().
     */
    private String endpointOverride;

    public S3DownloadClient(DownloadFileInfo fileInfo, CredentialProvider provider) {
        super(fileInfo);
        this.provider = provider;
    }

    public S3DownloadClient withEndpointOverride(String value) {
        this.endpointOverride = value;
        return this;
    }

    @Override
    public boolean validate() {
        final long start = System.currentTimeMillis();
        // Called first so that credentialsProvider exists before isSupportV2 is read.
        client();
        GetObjectAttributesResponse attributes = null;
        Long objectSize = null;
        // object attributes (checksums) are only requested from v2-capable serves
        if (credentialsProvider.isSupportV2()) {
            try {
                // Parts, size and checksum are requested in one call because combineCheckSum needs
                // the per-part CRCs.
                attributes = s3Request(s3 -> s3.getObjectAttributes(GetObjectAttributesRequest.builder()
                        .bucket(bucket).key(fileInfo.getKey())
                        .objectAttributes(ObjectAttributes.OBJECT_PARTS, ObjectAttributes.OBJECT_SIZE, ObjectAttributes.CHECKSUM)
                        .build()));
                objectSize = attributes.objectSize();
            } catch (S3Exception e) {
                // Only a 403 is logged, but the exception is dropped for every status, so
                // attributes stays null and the ETag path below is used.
                if (e.statusCode() == 403) {
                    log.error("S3 object attributes access denied. skip checkSum validation...");
                    // bypass checksum as cannot get attributes.
                }
            }
        }
        // This is null when the attributes are missing or carry no CRC32, and a null value selects
        // the ETag check.
        Long serverCrc32 = combineCheckSum(attributes);

        final File localFile = new File(fileInfo.getClientPath());
        // calculate client crc32
        final boolean valid;
        if (serverCrc32 != null) {
            Long clientCrc32;
            try {
                // The file is read one byte at a time through a buffered stream, and each byte is
                // fed into the CRC32.
                SdkChecksum checksum = SdkChecksum.forAlgorithm(Algorithm.CRC32);
                try (BufferedInputStream is = new BufferedInputStream(Files.newInputStream(localFile.toPath()))) {
                    int b;
                    while ((b = is.read()) != -1) {
                        checksum.update(b);
                    }
                }
                clientCrc32 = checksum.getValue();
            } catch (Exception e) {
                log.error("[Check] Crc32 hash calculate error at file: " + localFile + ", server checksum=[" + serverCrc32 + "]", e);
                // A read failure is wrapped and thrown, so validate fails with an exception rather
                // than returning false.
                throw new WrapRuntimeException(e, true);
            }

            valid = Objects.equals(clientCrc32, serverCrc32);
            log.info("[Check]({}ms/{}) crc32 check {} of file[{}]({}). client={}, server={}.",
                    System.currentTimeMillis() - start,
                    FormatUtils.humanReadableSize(fileInfo.getSize()),
                    valid ? "Passed" : "Failed",
                    fileInfo.getRecordId(), localFile, clientCrc32, serverCrc32);
        } else {
            // calculate client etag
            valid  = validByEtag(localFile, start);
        }
        return valid;
    }

    @Override
    protected ObjectContent getRange(FileBlockAgent.BlockPart part) {
        // A finished part has no bytes left, so no request is made.
        if (part.finished()) return new ObjectContent.EmptyObjectContent();
        // Resumes after the bytes already read, treating a negative head as 0; for example, head
        // 1000 with 200 reads starts at byte 1200.
        long startOffset = Math.max(part.getHead(), 0L) + part.getReads();
        long endOffset = part.getTail(true);
        client();
        GetObjectRequest.Builder builder = GetObjectRequest.builder().bucket(bucket)
                .key(fileInfo.getKey());
        if (startOffset >= 0) {
            // HTTP byte ranges include the end offset, so bytes=1200-2047 asks for 848 bytes.
            builder.range(String.format("bytes=%d-%d", startOffset, endOffset));
        }
        GetObjectRequest request = builder.build();
        ResponseInputStream<GetObjectResponse> s3Object = s3Request(s3 -> s3.getObject(request));
        // The response stream is passed on open; closing the returned content aborts it.
        return new S3ObjectContent(s3Object);
    }

    @Override
    public synchronized void refresh() {
        if (credentialsProvider != null) {
            // The old credentials are marked expired before the new ones are fetched.
            credentialsProvider.expired();
        }
        final StorageServeCredentials credentials = requestCredential();
        // credentialsProvider is used without a null check, so client() must have run before
        // refresh is called directly.
        credentialsProvider.setCurrentCredentials(credentials);
    }

    @Override
    public long fetchMetaFileSize() {
        client();
        HeadObjectResponse response = s3Request(s3 -> s3.headObject(HeadObjectRequest.builder().bucket(bucket).key(fileInfo.getKey()).build()));
        // A missing Content-Length is treated as an error rather than as a size of zero.
        if (response.contentLength() == null) {
            log.error("Unable to read aws s3 object header content length. ");
            throw new BGIRuntimeException();
        }
        return response.contentLength();
    }

    @Override
    public boolean transferringCrcSupport() {
        return false;
    }

    protected StorageServeCredentials requestCredential() {
        return provider.credential(fileInfo);
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
        // This file's credential is removed from the provider even when no client was ever built.
        provider.removeCredential(fileInfo);
    }

    private <T> T s3Request(Function<S3Client, T> action) {
        // tried allows one retry per call, so a second 410, or any other status, is rethrown to
        // the caller.
        boolean tried = false;
        while (true) {
            try {
                return action.apply(client());
            } catch (S3Exception e) {
                // on 410 expire the credential and retry once with a refreshed one
                if (!tried && e.statusCode() == 410) {
                    // Marking the credentials expired makes the client() call in the retry refresh
                    // them first.
                    credentialsProvider.expired();
                    tried = true;
                    continue;
                }
                throw e;
            }
        }
    }

    private S3Client client() {
        // Double-checked locking: the volatile field is tested without the lock and tested again
        // inside it, so only one thread builds the client.
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    final StorageServeCredentials credentials = requestCredential();
                    // An old provider exists here only when close() has cleared the client; it is
                    // expired so anything still holding it sees stale credentials.
                    if (credentialsProvider != null) {
                        credentialsProvider.expired();
                    }
                    credentialsProvider = new CustomS3CredentialsProvider();
                    credentialsProvider.setCurrentCredentials(credentials);
                    // endpointOverride is used when it has text; otherwise the credentials' token
                    // endpoint is used.
                    final S3Client s3Client = ObjectClients.createAwsClient(credentialsProvider,
                            credentials.getRegion(),
                            StringUtils.hasText(endpointOverride) ? endpointOverride : credentials.getTokenEndPoint(),
                            credentials.isMinIOMode()
                    );
                    bucket = credentials.getBucket();
                    // client is assigned after bucket, so a thread that reads a non-null client
                    // from the volatile field also sees bucket set.
                    client = s3Client;
                }
            }
        }

        // This check runs on every call, so credentials expired by s3Request, or flagged on the
        // credentials object itself, are refreshed before the client is returned.
        if (credentialsProvider.isExpired()) {
            synchronized (this) {
                // The check is repeated under the lock so that concurrent callers refresh only
                // once.
                if (credentialsProvider.isExpired()) {
                    refresh();
                }
            }
        }
        return client;
    }

    private Long combineCheckSum(GetObjectAttributesResponse attributes) {
        if (attributes == null) return null;
        long crc32 = 0L;
        boolean checkSumEnabled = true;
        GetObjectAttributesParts parts = attributes.objectParts();
        Checksum checksum = attributes.checksum();
        String partSumCrc32Str = checksum != null ? checksum.checksumCRC32() : null;
        if (partSumCrc32Str == null || partSumCrc32Str.isEmpty()) {
            // no crc32 checksum available for this object.
            checkSumEnabled = false;
        } else {
            // With parts, the object-level value only selects this branch, and the result comes
            // from combining each part's decoded CRC32 in order, using that part's size.
            if ( parts != null && parts.hasParts()) {
                for (ObjectPart part : parts.parts()) {
                    // iterate calculate crc32.
                    String crc32Str = part.checksumCRC32();
                    byte[] bytes =  Base64.getDecoder().decode(crc32Str);
                    long  partCrc32 = CRCCombiner.bytesToLong(bytes);
                    // The running value starts at 0, and while it is still 0 a part's CRC is taken
                    // as-is rather than combined.
                    if (crc32 == 0L) {
                        crc32 = partCrc32;
                    } else {
                        crc32 = CRCCombiner.combineCrc32(crc32, partCrc32, part.size().intValue());
                    }
                }
            } else {
                // Without parts, the object-level Base64 value is decoded and used directly.
                byte[] bytes =  Base64.getDecoder().decode(partSumCrc32Str);
                crc32 = CRCCombiner.bytesToLong(bytes);
            }
        }
        if (checkSumEnabled) {
            return crc32;
        } else {
            return null;
        }
    }

    private boolean validByEtag(File localFile, long startTime) {
        client();
        HeadObjectResponse response = s3Request(s3 -> s3.headObject(HeadObjectRequest.builder().bucket(bucket).key(fileInfo.getKey()).build()));
        long objectSize = 0;
        if (response.contentLength() == null) {
            log.error("Unable to read aws s3 object header content length. file=" + fileInfo.getRecordId());
            throw new BGIRuntimeException();
        }
        objectSize = response.contentLength();
        long length = localFile.length();
        // A size mismatch fails the check at once, without hashing the file.
        if (length != objectSize) {
            log.info("[Check]({}ms/{}) File size check {} of file[{}]({}). client={}, server={}.",
                    System.currentTimeMillis() - startTime,
                    FormatUtils.humanReadableSize(fileInfo.getSize()),
                    "Failed",
                    fileInfo.getRecordId(), localFile, length, objectSize);
            return false;
        }
        String serverEtag = response.eTag();
        if (!StringUtils.hasText(serverEtag)) {
            log.error("Unable to read aws s3 object header etag. file=" + fileInfo.getRecordId());
            throw new BGIRuntimeException();
        }
        // The etag may or may not be wrapped in double quotes; strip them.
        serverEtag = StringUtils.trimLeadingCharacter(
                StringUtils.trimTrailingCharacter(
                        serverEtag, '"'), '"');

        // Extract the value of partCount
        int parts = 1;
        byte[] etagBytes;
        Md5Checksum checksum = new Md5Checksum();
        // A dash marks a multipart ETag: the number after it becomes the part count, and the hex
        // before it is kept for comparison, so a suffix of -3 sets parts to 3.
        if (serverEtag.contains("-")) {
            try {
                String[] split = serverEtag.split("-");
                parts = Integer.parseInt(split[1]);
                serverEtag = split[0];
            } catch (RuntimeException e) {
                log.error("Unable to read aws s3 object server etag. value='{}', file={}",
                        serverEtag, fileInfo.getRecordId());
                throw e;
            }
        }

        // 1. calculate upload part
        // 2. calculate their md5 (16 bytes)
        ByteBuffer buffer = ByteBuffer.allocate(StorageConstant.READ_BUFFER_SIZE);
        // An ETag with a part count of 1 is handled the same way as one without a suffix.
        if (parts < 2) {
            // single part: the etag is the md5 of the whole file
            try (FileInputStream is = new FileInputStream(localFile)) {
                final FileChannel channel = is.getChannel();
                int read = 0;
                // flip and compact let the one buffer be reused for every read, and the loop ends
                // only at end of file.
                while ((read = channel.read(buffer)) >= 0) {
                    buffer.flip();
                    checksum.update(buffer);
                    buffer.compact();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            etagBytes = checksum.getChecksumBytes();
        } else {
            // multipart: the etag is the md5 of the concatenated md5 of every part
            try (FileInputStream is = new FileInputStream(localFile)) {
                final FileChannel channel = is.getChannel();
                int read = 0;
                // Holds one 16-byte MD5 digest per part, in part order.
                byte[] appendBytes = new byte[parts * 16];
                for(int i = 0 ; i < parts; i ++) {
                    // by part
                    // load part length
                    final int idx = i + 1;
                    // Each part's length comes from a HEAD request with that part number, so
                    // hashing follows the boundaries the object was uploaded with.
                    HeadObjectResponse head = s3Request(s3 -> s3.headObject(HeadObjectRequest.builder().bucket(bucket)
                            .key(fileInfo.getKey()).partNumber(idx).build()));
                    long size = head.contentLength();
                    // When the part is smaller than the buffer, the limit stops the read at the
                    // part boundary so no bytes of the next part enter this digest.
                    if (buffer.capacity() > size) {
                        buffer.limit((int) size);
                    }
                    while ((read = channel.read(buffer)) >= 0) {
                        buffer.flip();
                        checksum.update(buffer);
                        buffer.compact();
                        // size counts down the bytes still owed to this part, and the part ends
                        // once it reaches zero or below.
                        size -= read;
                        if (size <= 0 ) break;
                        if (buffer.capacity() > size) {
                            buffer.limit((int) size);
                        }
                    }

                    final byte[] partChecksum = checksum.getChecksumBytes();
                    // The checksum is reset after each part's digest is taken so that the next
                    // part starts a fresh MD5.
                    checksum.reset();
                    // concat md5 value at part bytes array.
                    System.arraycopy(partChecksum, 0, appendBytes, i * 16, 16);
                }
                // calculate appended bytes.
                checksum.update(appendBytes);
                // The MD5 of the concatenated part digests is what gets compared with the hex
                // before the dash.
                etagBytes = checksum.getChecksumBytes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        String clientEtag = DigestUtils.bytesToHexString(etagBytes);
        // The comparison ignores case, so upper- or lower-case hex from the server both match.
        final boolean valid = serverEtag.equalsIgnoreCase(clientEtag);
        log.info("[Check]({}ms/{}) etag check {} of file[{}]({}). client={}, server={}, parts={}.",
                System.currentTimeMillis() - startTime,
                FormatUtils.humanReadableSize(fileInfo.getSize()),
                valid ? "Passed" : "Failed",
                fileInfo.getRecordId(), localFile, clientEtag, serverEtag, parts);
        return valid;
    }

    /**
     * Wraps the GetObject response, and content() returns that same stream.
     */
    private static class S3ObjectContent implements ObjectContent {
        private final ResponseInputStream<?> object;
        private S3ObjectContent(ResponseInputStream<?> object) {
            this.object = object;
        }

        @Override
        public InputStream content() {
            return object;
        }

        @Override
        public void close() {
            // abort() drops the underlying connection instead of draining the remaining bytes, so
            // closing a partly read range does not read the rest of it.
            object.abort();
        }

    }
}
