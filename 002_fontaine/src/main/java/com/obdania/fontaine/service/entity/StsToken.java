package com.obdania.fontaine.service.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Temporary credentials of an object storage (oss, minio, s3, obs) for one object.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class StsToken {
    private String objectKey;
    private long stsExpirationMillisSec;
    private String stsAccessKeyId;
    @ToString.Exclude
    private String stsAccessKeySecret;
    @ToString.Exclude
    private String stsToken;
    private String bucket;
    private String endpoint;
    private String region;
    private String mediaType;
}
