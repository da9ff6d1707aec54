/*
 * Wraps an InputStream so reads stop at the end of a block part, and records each byte read on the
 * part through consume. The first byte read is held back: it is not consumed until close(), and
 * available() subtracts it while it is held. Until the stream is closed, the part's consumed count
 * therefore lags the bytes read by one.
 */
package com.obdania.fontaine.core.impl;

import com.obdania.fontaine.core.FileBlockAgent;

import java.io.IOException;
import java.io.InputStream;

/**
 * block part input stream
 *
 */
public class BlockPartInputStream extends InputStream {

    /**
     * block part
     */
    private final FileBlockAgent.BlockPart part;

    /**
     * read stream
     */
    private final InputStream stream;

    /**
     * read position byte
     */
    private boolean readByte;

    public BlockPartInputStream(FileBlockAgent.BlockPart part, InputStream stream) {
        this.readByte = false;
        this.part = part;
        this.stream = stream;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int sz = available();
        if (sz < 1) {
            return -1;
        }
        // Caps the request at the part's remaining bytes. For example, with size 10 and nothing
        // consumed, a read of 4 consumes 3 and holds one back, leaving available() = 10 - 3 - 1 =
        // 6.
        len = Math.min(len, available());
        int count = stream.read(b, off, len);
        if (count > 0) {
            if (!readByte) {
                readByte = true;
                int toConsume = count - 1;

                if (toConsume > 0) {
                    this.part.consume(toConsume);
                }
            } else {
                this.part.consume(count);
            }
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        int sz = available();
        if (sz < 1) {
            return -1;
        }
        int data = stream.read();
        // The wrapped stream ended before the part did. consumeTo is called with size - 1, which
        // leaves the held byte for close(); a zero-size part sets nothing and leaves readByte
        // false.
        if (data == -1) {
            int size = (int) part.size();
            if (!readByte) {
                readByte = size > 0;
                size -= 1;
                if (size > 0) {
                    part.consumeTo(size);
                }
            } else {
                part.consumeTo(size - 1);
            }
        } else {
            if (!readByte) {
                readByte = true;
            } else {
                part.consume(1);
            }
        }
        return data;
    }

    /**
     * block part available read size
     *
     * @return {@link FileBlockAgent.BlockPart#size()} - {@link FileBlockAgent.BlockPart#getConsumed()}, minus one
     * if a byte has been read but not yet consumed
     */
    @Override
    public int available() {
        return (int) (part.size() - part.getConsumed()) - (this.readByte ? 1 : 0);
    }

    @Override
    public void close() throws IOException {
        if (!this.readByte) {
            return;
        }
        this.part.consume(1);
    }
}
