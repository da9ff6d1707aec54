/*
 * Base for storage-specific upload clients that keeps the upload record and wraps two subclass
 * hooks: buildUpload, which starts the remote upload, and upload, which sends one block. Callers
 * first use prepareUpload, then upload for each block.
 */
package com.obdania.fontaine.core.upload;

import com.obdania.fontaine.core.Client;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.service.entity.UploadFileInfo;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class UploadClient implements Client {

    private static final Logger log = LoggerFactory.getLogger(UploadClient.class);

    private final UploadFileInfo fileInfo;

    protected UploadClient(UploadFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public UploadFileInfo getFileInfo() {
        return fileInfo;
    }

    public abstract boolean complete();

    /**
     * Checks the upload id twice, once without and once under the instance lock, so that
     * concurrent workers calling this do not both run buildUpload.
     */
    public void prepareUpload() {
        UploadFileInfo fileInfo = getFileInfo();
        if (!StringUtils.hasText(fileInfo.getUploadId())) {
            synchronized (this) {
                if (!StringUtils.hasText(fileInfo.getUploadId())) {
                    buildUpload(fileInfo);
                }
            }
        }
    }

    /**
     * The stream is closed in finally, whether the subclass upload returns or throws; a failure
     * while closing is ignored.
     */
    public void upload(FileBlockAgent.BlockPart part, InputStream content) {
        try {
            upload(content, part);
        }
        finally {
            try {
                content.close();
            } catch (IOException ignored) {
            }
        }
    }

    abstract protected void buildUpload(UploadFileInfo fileInfo);

    abstract protected void upload(InputStream content, FileBlockAgent.BlockPart part);
}
