/*
 * Describes one part as an inclusive byte range from head to tail with an index, counts how many
 * of its bytes have been consumed, and carries an etag and a CRC-64 value. The six-argument
 * constructor lets Jackson rebuild every field from JSON.
 */
package com.obdania.fontaine.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * the block part entity
 *
 */
public class BlockPartEntity {

    protected int index;
    protected long head;
    protected long tail;
    protected volatile int consumed;

    /**
     * Starts empty; emptyEtag treats empty and null alike.
     */
    protected volatile String etag = "";
    protected volatile long crc64 = 0;

    public BlockPartEntity() {
    }

    public BlockPartEntity(int index, long head, long tail) {
        this.index = index;
        this.head = head;
        this.tail = tail;
    }

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public BlockPartEntity(@JsonProperty("index") int index,
                           @JsonProperty("head") long head,
                           @JsonProperty("tail") long tail,
                           @JsonProperty("consumed") int consumed,
                           @JsonProperty("etag") String etag,
                           @JsonProperty("crc64") long crc64) {
        this.index = index;
        this.head = head;
        this.tail = tail;
        this.consumed = consumed;
        this.etag = etag;
        this.crc64 = crc64;
    }

    public int getIndex() {
        return index;
    }

    public long getHead() {
        return head;
    }

    /**
     * With tailExclude the value is one past the last position, so head 0 and tail 99 give 100.
     */
    public long getTail(boolean tailExclude) {
        return tailExclude ? tail + 1 : tail;
    }

    public long getTail() {
        return tail;
    }

    public int getConsumed() {
        return this.consumed;
    }

    /**
     * Adds size, then caps at the range length: with size() 100 and consumed 90, consume(20)
     * leaves 100. Synchronized so concurrent additions are not lost.
     */
    public synchronized void consume(int size) {
        consumed += size;
        int limit = (int) size();
        if (consumed > limit) consumed = limit;

    }

    /**
     * Sets an absolute count with the same cap.
     */
    public synchronized void consumeTo(int size) {
        consumed = size;
        int limit = (int) size();
        if (consumed > limit) consumed = limit;
    }

    public long size() {
        return tail - head + 1;
    }

    /**
     * True once consumed reaches size(): head 0, tail 99, consumed 100 gives 0 + 100 > 99.
     */
    public boolean finished() {
        return head + consumed > tail;
    }

    public void reset() {
        consumed = 0;
    }

    /**
     * Same test as finished.
     */
    public boolean transferred() {
        return head + consumed > tail;
    }

    public String getEtag() {
        return etag;
    }

    public boolean emptyEtag() {
        return etag == null || etag.isEmpty();
    }

    public BlockPartEntity setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public long getCrc64() {
        return crc64;
    }

    public BlockPartEntity setCrc64(long crc64) {
        this.crc64 = crc64;
        return this;
    }

    @Override
    public String toString() {
        // Prints [index](head, tail, consumed/size), adding {etag} when set and <crc64> when
        // nonzero.
        return "[" + index + "](" + head + ", " + tail + ", " + consumed + '/' + size() + (etag != null && !etag.isEmpty() ? " {" + etag + '}' : "") + (crc64 != 0 ? " <" + crc64 + '>' : "") + ')';
    }
}
