/*
 * Download client that reads a file from a plain URL. Each block request opens a fresh stream of
 * the whole URL through URLObjectContent, and the file size comes from the response
 * Content-Length. validate can compare a server CRC64 header against per-block CRCs combined from
 * the file's agent, but only when crcSupport returns true, which it does not here. refresh and
 * close do nothing; the only state is the URL.
 */
package com.obdania.fontaine.sdk;

import com.aliyun.oss.common.utils.CRC64;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.ObjectContent;
import com.obdania.fontaine.core.download.DownloadClient;
import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.service.entity.DownloadFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLDownloadClient extends DownloadClient {

    private static final Logger log = LoggerFactory.getLogger(URLDownloadClient.class);
    private final URL url;

    public URLDownloadClient(DownloadFileInfo fileInfo) {
        super(fileInfo);
        try {
            this.url = new URL(fileInfo.getUrl());
        } catch (MalformedURLException e) {
            // A malformed URL fails construction with a BGIRuntimeException that has no message,
            // code or cause.
            throw new BGIRuntimeException();
        }
    }

    @Override
    public boolean validate() {
        boolean serverSupport = false;
        // With crcSupport false, as here, the whole check is skipped and validate returns true.
        boolean crcSupport = crcSupport();
        if (crcSupport) {
            try {
                long crc64 = 0;
                URLConnection connection = url.openConnection();
                connection.connect();
                // Only the header is used: the connection is dropped right after connecting and
                // the body is not read.
                String crc64Header = connection.getHeaderField("x-oss-hash-crc64ecma");
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                if (crc64Header != null) {
                    // BigInteger parses the unsigned decimal header and longValue keeps the low 64
                    // bits, so 18446744073709551615 becomes -1, the signed form CRC64.combine
                    // works with; a non-numeric header throws NumberFormatException, which the
                    // IOException handler does not catch.
                    BigInteger bi = new BigInteger(crc64Header);
                    crc64 = bi.longValue();
                }
                // A missing or zero header leaves crc64 at 0, which falls through to the skip log
                // and returns true.
                if (crc64 != 0) {
                    serverSupport = true;
                    FileBlockAgent agent = fileInfo.getAgent();
                    if (agent != null) {
                        // Blocks are folded in list order, each with its own length, and CRC
                        // combination depends on that order, so the list must follow file order.
                        List<FileBlockAgent.BlockPart> consuming = new ArrayList<>(agent.getConsuming());
                        if (!consuming.isEmpty()) {
                            // Combine the per-block CRC64 values into one for the whole file
                            FileBlockAgent.BlockPart first = consuming.get(0);
                            long crc = first.getCrc64();
                            for (int i = 1; i < consuming.size(); i++) {
                                FileBlockAgent.BlockPart part = consuming.get(i);
                                crc = CRC64.combine(crc, part.getCrc64(), part.size());
                            }
                            boolean c = crc64 == crc;
                            log.info("Download url file crc64 check: {}, client: [{}], server: [{}].", c, crc, crc64);
                            return c;
                        }
                    }
                    log.error("Download url file crc64 check failed by unknown agent.");
                    // Server CRC present but no agent or no consumed blocks leaves nothing to
                    // compare, so validation fails.
                    return false;
                }
            } catch (IOException e) {
                // An IOException is only logged; control reaches the skip log and validation
                // returns true.
                log.error("Error verify url content. ", e);
            }
        }
        log.info("Download url file check skipped by: support={}, server={}", crcSupport, serverSupport);
        return true;
    }

    /**
     * Returning true from an override enables the CRC check in validate.
     */
    protected boolean crcSupport() {
        return false;
    }

    @Override
    protected ObjectContent getRange(FileBlockAgent.BlockPart part) {
        // Every part gets the whole resource from its first byte, not a byte range of it.
        part.consumeTo(0);
        return new URLObjectContent(url);
    }

    @Override
    public void refresh() {
    }

    @Override
    public long fetchMetaFileSize() {
        try {
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLengthLong returns -1 when the server sends no length; an IOException is
            // rethrown unchecked.
            long size = connection.getContentLengthLong();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            return size;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean transferringCrcSupport() {
        return false;
    }

    @Override
    public void close() {
    }

    /**
     * Opens its stream lazily on the first content call; double-checked locking on a volatile
     * field gives concurrent callers one shared stream.
     */
    private static class URLObjectContent implements ObjectContent {

        private volatile InputStream stream;
        private final URL url;

        public URLObjectContent(URL url) {
            this.url = url;
        }

        @Override
        public InputStream content() {
            if (stream == null) {
                synchronized (this) {
                    if (stream == null) {
                        try {
                            stream = url.openStream();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
            return stream;
        }

        @Override
        public void close() throws IOException {
            // Closing before content was ever called opens nothing and does nothing.
            if (stream != null) {
                stream.close();
            }
        }
    }
}
