/*
 * Builds configured storage clients, an AWS SDK v2 S3Client and an Aliyun OSSClient, each with a
 * short overload that supplies a default region or endpoint. Both paths turn a bare host name into
 * a URI through toURI, which prefixes the configured protocol when none is given. The S3 side
 * takes a credentials provider directly, while the OSS side builds one from the access key, secret
 * and STS token in StorageServeCredentials.
 */
package com.obdania.fontaine.sdk;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.obdania.fontaine.constant.DownloadConstant;
import com.obdania.fontaine.constant.StorageConstant;
import com.obdania.fontaine.constant.SystemConstant;
import com.obdania.fontaine.sdk.s3.ModifyRequestTimeOffsetInterceptor;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.transfer.StorageServeCredentials;

import java.net.URI;
import java.time.Duration;

import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;

public class ObjectClients {

    public static S3Client createAwsClient(AwsCredentialsProvider credentialsProvider) {
        // DEF_S3_ENDPOINT goes in as the region, with no endpoint override and virtual-host style
        // access.
        return createAwsClient(credentialsProvider, StorageConstant.DEF_S3_ENDPOINT, null, false);
    }

    public static S3Client createAwsClient(AwsCredentialsProvider credentialsProvider, String region, String endpoint, boolean minioMode) {
        S3ClientBuilder builder = S3Client.builder();
        if (StringUtils.hasText(endpoint)) {
            builder.endpointOverride(toURI(endpoint));
        }
        // the client needs a region with an endpoint as well: the token's, else the default
        builder.region(Region.of(StringUtils.hasText(region) ? region : StorageConstant.DEF_S3_ENDPOINT));
        // Path-style access, used in minioMode, puts the bucket in the URL path instead of the
        // host name; checksum validation stays on for every client.
        return builder.credentialsProvider(credentialsProvider)
                .serviceConfiguration(S3Configuration.builder()
                        .checksumValidationEnabled(true)
                        .pathStyleAccessEnabled(minioMode)
                        .build())
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .addExecutionInterceptor(new ModifyRequestTimeOffsetInterceptor())
                        .apiCallTimeout(Duration.ofMillis(45000))
                        .apiCallAttemptTimeout(Duration.ofMillis(60000))
                        .build())
                .build();
    }

    public static OSSClient createAliyunClient(StorageServeCredentials credentials) {
        // Region null with the default endpoint, so the endpoint derivation below is skipped.
        return createAliyunClient(credentials, null, StorageConstant.DEF_OSS_ENDPOINT);
    }

    public static OSSClient createAliyunClient(StorageServeCredentials credentials, String region, String endpoint) {
        ClientConfiguration config = new ClientConfiguration();
        config.setConnectionRequestTimeout(DownloadConstant.REQUEST_TIMEOUT);
        config.setRequestTimeoutEnabled(true);
        config.setSocketTimeout(DownloadConstant.READ_TIMEOUT);
        config.setConnectionTimeout(DownloadConstant.CONNECTION_TIMEOUT);
        config.setCrcCheckEnabled(true);
        // CurrentSession.timestamp() is read once here, so the client keeps the offset it was
        // built with.
        config.setTickOffset(CurrentSession.timestamp());
        // An explicit endpoint wins; only a blank endpoint with a region triggers derivation, e.g.
        // region "oss-cn-hangzhou.aliyuncs.com" is used as is because it already contains
        // ".aliyuncs.".
        if (!StringUtils.hasText(endpoint) && StringUtils.hasText(region)) {
            if (region.contains(".aliyuncs.")) {
                endpoint = region;
            } else { // region=oss-cn-beijing, endpoint=oss-cn-beijing.aliyuncs.com
                endpoint = region + ".aliyuncs.com";
            }
        }
        // With both endpoint and region blank, DEF_OSS_ENDPOINT is used.
        endpoint = StringUtils.hasText(endpoint) ? endpoint : StorageConstant.DEF_OSS_ENDPOINT;
        URI endpointUri = toURI(endpoint);
        DefaultCredentialProvider credentialProvider = new DefaultCredentialProvider(
                credentials.getAccessKey(),
                credentials.getAccessSecret(),
                credentials.getStsToken()
        );
        // The endpoint goes through toURI only to gain a protocol; the client receives it back as
        // a string.
        return new OSSClient(endpointUri.toString(), credentialProvider, config);
    }

    /**
     * "oss-cn-beijing.aliyuncs.com" becomes the configured protocol plus "://" plus that host; a
     * string already holding "://" is kept, and URI.create throws IllegalArgumentException on
     * invalid syntax.
     */
    private static URI toURI(String endpoint) {
        if (!endpoint.contains("://")) {
            endpoint = SystemConstant.ENDPOINT_PROTOCOL + "://" + endpoint;
        }
        return URI.create(endpoint);
    }
}
