/*
 * Holds one AWS credential object built from a StorageServeCredentials and returns it unchanged
 * from resolveCredentials until setCurrentCredentials replaces it. A null or empty STS token gives
 * basic key/secret credentials; any other token gives session credentials. Expiry is kept on the
 * wrapped StorageServeCredentials, so a provider with nothing set reports itself expired and not
 * v2-capable.
 */
package com.obdania.fontaine.sdk.s3;

import com.obdania.fontaine.transfer.StorageServeCredentials;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class CustomS3CredentialsProvider implements AwsCredentialsProvider {
    private volatile AwsCredentials currentCredential = null;

    private volatile StorageServeCredentials credentials;

    /**
     * With this constructor currentCredential stays null, so resolveCredentials returns null until
     * setCurrentCredentials is called.
     */
    public CustomS3CredentialsProvider() {

    }

    public CustomS3CredentialsProvider(StorageServeCredentials credentials) {
        setCurrentCredentials(credentials);
    }

    public void setCurrentCredentials(StorageServeCredentials credentials) {
        String accessKey = credentials.getAccessKey();
        String secretKey = credentials.getAccessSecret();
        String stsToken = credentials.getStsToken();
        this.credentials = credentials;
        if (stsToken == null || stsToken.isEmpty()) {
            currentCredential = AwsBasicCredentials.create(
                    accessKey, secretKey
            );
        } else {
            currentCredential = AwsSessionCredentials.create(
                    accessKey, secretKey, stsToken
            );
        }
    }

    public void expired() {
        if (this.credentials != null) {
            this.credentials.setExpired(true);
        }
    }

    public boolean isExpired() {
        if (credentials != null) {
            return credentials.isExpired();
        }
        return true;
    }

    public boolean isSupportV2() {
        if (credentials != null ) {
            return credentials.getServeType() != null && credentials.getServeType().isV2support();
        } else return false;
    }

    @Override
    public AwsCredentials resolveCredentials() {
        return currentCredential;
    }
}
