/*
 * Download client that moves no bytes: every block is served as an empty stream, the size is taken
 * from the file info rather than fetched, and validation always passes.
 */
package com.obdania.fontaine.sdk;

import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.ObjectContent;
import com.obdania.fontaine.core.download.DownloadClient;
import com.obdania.fontaine.service.entity.DownloadFileInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeroDownloadClient extends DownloadClient {

    private static final Logger log = LoggerFactory.getLogger(ZeroDownloadClient.class);

    public ZeroDownloadClient(DownloadFileInfo fileInfo) {
        super(fileInfo);
    }

    @Override
    public boolean validate() {
        return true;
    }

    protected boolean crcSupport() {
        return false;
    }

    @Override
    protected ObjectContent getRange(FileBlockAgent.BlockPart part) {
        // Each part yields a fresh empty ZeroObjectContent, whatever its range.
        part.consumeTo(0);
        return new ZeroObjectContent();
    }

    @Override
    public void refresh() {
    }

    @Override
    public long fetchMetaFileSize() {
        // Returns the recorded file size with no network request.
        return fileInfo.getSize();
    }

    @Override
    public boolean transferringCrcSupport() {
        return false;
    }

    @Override
    public void close() {
    }

    /**
     * Lazily creates one empty ByteArrayInputStream shared by later content calls; close does
     * nothing until content has run.
     */
    private static class ZeroObjectContent implements ObjectContent {

        private volatile InputStream stream;

        @Override
        public InputStream content() {
            if (stream == null) {
                synchronized (this) {
                    if (stream == null) {
                        stream = new ByteArrayInputStream(new byte[0]);
                    }
                }
            }
            return stream;
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
