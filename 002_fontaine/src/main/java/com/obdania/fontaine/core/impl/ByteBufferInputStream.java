/*
 * Exposes the bytes between a ByteBuffer's position and limit as an InputStream, and records each
 * byte read on a block part. It holds the first byte back until close(), the same way
 * BlockPartInputStream does. The part's consumed count and the buffer position at construction are
 * the base that mark and reset rewind to.
 */
package com.obdania.fontaine.core.impl;

import com.obdania.fontaine.core.FileBlockAgent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <p>
 * read {@link ByteBuffer} data to {@link InputStream}
 *
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer                  buf;
    private final FileBlockAgent.BlockPart    part;
    private       boolean                     readByte;
    private final int                         consumed;
    private final int                         startPosition;
    private final int                         size;
    private       int                         mark;

    public ByteBufferInputStream(ByteBuffer buf, FileBlockAgent.BlockPart part) {
        this.readByte = false;
        this.buf = buf;
        this.part = part;
        this.buf.mark();
        this.consumed = part.getConsumed();
        this.startPosition = this.buf.position();
        this.size = buf.limit();
        this.mark = this.startPosition;
    }

    @Override
    public int read() {
        if (!this.buf.hasRemaining()) {
            return -1;
        }
        if (!readByte) {
            this.readByte = true;
        } else {
            this.part.consume(1);
        }
        // Masking turns the signed byte into 0..255, so a data byte is never confused with the -1
        // end marker.
        return buf.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (!this.buf.hasRemaining()) {
            return -1;
        }
        len = Math.min(len, this.buf.remaining());
        if (len > 0) {
            this.buf.get(bytes, off, len);
            if (!this.readByte) {
                this.readByte = true;
                int toConsume = len - 1;
                if (toConsume > 0) {
                    this.part.consume(toConsume);
                }
            } else {
                this.part.consume(len);
            }
        }
        return len;
    }

    @Override
    public void reset() {
        this.buf.position(this.mark);
        // Rewinds the buffer and the part together. For example, 100 consumed at construction,
        // start 0 and mark 20 give consumeTo(120). readByte is cleared so the next read again
        // holds one byte back.
        this.part.consumeTo(this.consumed + this.mark - this.startPosition);
        this.readByte = false;
    }

    @Override
    public void close() throws IOException {
        if (!this.readByte) {
            return;
        }
        this.part.consume(1);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        this.mark = buf.position();
    }

    /**
     * Formats start/limit-at-construction -> position/limit (capacity), showing how far the buffer
     * has been read.
     */
    public String bufferConsumeInfo() {
        return String.format("%d/%d -> %d/%d (%d)", this.startPosition, this.size < 0 ? this.buf.capacity() : this.size,
                this.buf.position(), this.buf.limit(), this.buf.capacity());
    }
}
