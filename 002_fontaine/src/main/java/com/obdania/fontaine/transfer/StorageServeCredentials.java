/*
 * Wraps an StsToken together with an object key and a storage type taken from the token's media
 * type string, and exposes the token's fields through getters. isExpired reports true when the
 * flag was set or when less than 30 seconds remain before the token's expiry time. isEmpty reports
 * a missing token, access key, secret or bucket, or an unrecognised type. copy builds a new
 * instance for another object key that shares the same token.
 */
package com.obdania.fontaine.transfer;

import com.obdania.fontaine.enums.StorageServeType;
import com.obdania.fontaine.service.entity.StsToken;

import org.springframework.util.StringUtils;

/**
 * 对象存储临时授权Token
 *
 */
public class StorageServeCredentials {

    private final StsToken token;

    public boolean isMinIOMode() {
        return serveType == StorageServeType.MinIO;
    }

    /**
     * 对象存储的路径
     */
    private final String key;

    private StorageServeType serveType;

    /**
     * Volatile so that setExpired called on one thread is seen by isExpired on another.
     */
    private volatile boolean expired;

    /**
     * Both constructors read the token's media type in resolveServeType, so the token and its
     * media type must be non-null.
     */
    public StorageServeCredentials(StsToken token) {
        this.token = token;
        this.key = token.getObjectKey();
        resolveServeType();
    }

    public StorageServeCredentials(String objectKey, StsToken token) {
        this.token = token;
        this.key = objectKey;
        resolveServeType();
    }

    /**
     * 是否无效
     *
     * @return 是否
     */
    public boolean isExpired() {
        // Treats the token as expired 30 s early. For example, with an expiry of 1,000,000 ms,
        // this returns true once the clock passes 970,000 ms.
        return this.expired || (this.token != null && (this.token.getStsExpirationMillisSec() - 30000L) < System.currentTimeMillis());
    }

    public StorageServeCredentials setExpired(boolean expired) {
        this.expired = expired;
        return this;
    }

    public String getAccessKey() {
        return token.getStsAccessKeyId();
    }

    public String getAccessSecret() {
        return token.getStsAccessKeySecret();
    }

    public String getStsToken() {
        return token.getStsToken();
    }

    public String getKey() {
        return key;
    }

    public String getBucket() {
        return token.getBucket();
    }

    public String getTokenEndPoint() {
        return token.getEndpoint();
    }

    public String getRegion() {
        return token.getRegion();
    }

    public long getExpireTimeMs() {
        return token.getStsExpirationMillisSec();
    }

    public String getServeTypeString() {
        return token.getMediaType();
    }

    public StorageServeType getServeType() {
        return serveType;
    }

    public StsToken getOrigin() {
        return this.token;
    }

    @Override
    public String toString() {
        return "StorageCredentials{" +
                "token=" + token +
                ", key='" + key + '\'' +
                ", serveType=" + serveType +
                '}';
    }

    public boolean isEmpty() {
        // A null serveType, left by an unrecognised media type, also counts as empty.
        return this.token == null || StringUtils.isEmpty(token.getStsAccessKeyId()) || StringUtils.isEmpty(token.getStsAccessKeySecret())
                || StringUtils.isEmpty(token.getBucket()) || this.serveType == null;
    }

    /**
     * Matches the media type without regard to case. Any other value leaves serveType null, which
     * makes isEmpty true and isMinIOMode false.
     */
    private void resolveServeType() {
        switch (token.getMediaType().toLowerCase()) {
            case "oss":
                serveType = StorageServeType.AliyunOSS;
                break;
            case "s3":
                serveType = StorageServeType.AmazonS3;
                break;
            case "minio":
                serveType = StorageServeType.MinIO;
                break;
            case "obs":
                serveType = StorageServeType.OBS;
                break;
            default:
                break;
        }
    }

    /**
     * The copy starts with expired false, even if this instance was marked expired.
     */
    public StorageServeCredentials copy(String objectKey) {
        return new StorageServeCredentials(objectKey, token);
    }
}
