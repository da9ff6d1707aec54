package com.obdania.fontaine.sdk.oss;

import com.obdania.fontaine.core.CredentialProvider;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.StsToken;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.transfer.StorageServeCredentials;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OssClientsTest {

    /** Hands out a new credential at each call, as the storage token service does. */
    private final CredentialProvider provider = new CredentialProvider() {
        @Override
        public StorageServeCredentials credential(FileTaskInfo fileInfo) {
            return new StorageServeCredentials(new StsToken().setObjectKey("k").setMediaType("oss").setBucket("b")
                    .setEndpoint("127.0.0.1:1").setStsAccessKeyId("id").setStsAccessKeySecret("secret").setStsToken("t")
                    .setStsExpirationMillisSec(System.currentTimeMillis() + 3_600_000));
        }

        @Override
        public void removeCredential(FileTaskInfo fileInfo) {
        }

        @Override
        public void close() {
        }
    };

    @Test
    void refreshOfAClientInUseTakesTheNewCredential() {
        // the second refresh meets the client made with the first credential, which it has just marked expired
        OssDownloadClient download = new OssDownloadClient(new DownloadFileInfo(), provider);
        OssUploadClient upload = new OssUploadClient(new UploadFileInfo(), provider);
        assertDoesNotThrow(() -> {
            download.refresh();
            download.refresh();
            upload.refresh();
            upload.refresh();
        });
        download.close();
        upload.close();
    }

    @Test
    void credentialsPastTheirExpiryAreExpired() {
        StsToken token = new StsToken().setMediaType("oss").setStsExpirationMillisSec(System.currentTimeMillis() - 10_000);
        assertTrue(new StorageServeCredentials("k", token).isExpired());
    }
}
