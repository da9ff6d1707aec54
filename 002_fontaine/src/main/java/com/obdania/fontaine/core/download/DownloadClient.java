package com.obdania.fontaine.core.download;

import com.obdania.fontaine.core.Client;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.ObjectContent;
import com.obdania.fontaine.service.entity.DownloadFileInfo;

public abstract class DownloadClient implements Client {

    protected final DownloadFileInfo fileInfo;

    protected DownloadClient(DownloadFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public DownloadFileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * verify the downloaded local file against the remote object
     *
     * @return true if the local file is valid
     */
    public abstract boolean validate();

    /**
     * open the bytes [head + reads, tail] of the block part
     *
     * @param part the block part
     * @return the content
     */
    protected abstract ObjectContent getRange(FileBlockAgent.BlockPart part);
}
