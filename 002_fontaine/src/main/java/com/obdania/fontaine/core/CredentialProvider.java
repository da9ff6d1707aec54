package com.obdania.fontaine.core;

import com.obdania.fontaine.transfer.StorageServeCredentials;

import java.io.Closeable;

/**
 * Credential Provider
 *
 */
public interface CredentialProvider extends Closeable {

    //get credential
    StorageServeCredentials credential(FileTaskInfo fileInfo);

    //clear cached credential
    void removeCredential(FileTaskInfo fileInfo);

}
