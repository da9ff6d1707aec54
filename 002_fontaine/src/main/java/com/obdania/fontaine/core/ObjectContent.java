package com.obdania.fontaine.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ranged response body from object storage.
 */
public interface ObjectContent extends Closeable {

    InputStream content();

    interface Crc64Content {
        /**
         * @return crc64 of the content read so far, null if not available
         */
        Long getCrc();
    }

    class EmptyObjectContent implements ObjectContent {
        private final InputStream stream = InputStream.nullInputStream();

        @Override
        public InputStream content() {
            return stream;
        }

        @Override
        public void close() throws IOException {
            stream.close();
        }
    }
}
