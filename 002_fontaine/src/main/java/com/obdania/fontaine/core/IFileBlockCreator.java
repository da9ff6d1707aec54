package com.obdania.fontaine.core;

/**
 * Block partition strategy of a file.
 */
public interface IFileBlockCreator {

    /**
     * zero bytes range
     */
    Range EMPTY = new Range(0, -1);

    /**
     * @param index    index of the block, starts at 1
     * @param preRange range of the previous block, {@link #EMPTY} for the first one
     * @param size     file size
     * @return range of the block, an empty range when no data remains
     */
    Range blockPart(int index, Range preRange, long size);

    int currentBlockSize();

    /**
     * byte range, head and tail inclusive
     */
    class Range {
        public final long head;
        public final long tail;

        public Range(long head, long tail) {
            this.head = head;
            this.tail = tail;
        }

        public boolean empty() {
            return tail < 0 || head > tail;
        }

        @Override
        public String toString() {
            return "(" + head + ", " + tail + ")";
        }
    }

    interface FileBlockAgentAware {
        void setFileBlockAgent(FileBlockAgent agent);
    }
}
