/*
 * Checks that ByteStreams.toByteArray keeps reading to the end of the stream when each read hands
 * back at most 1000 bytes, so all 30000 bytes come back in order.
 */
package app.streams;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ByteStreamsTest {
    @Test public void readsAStreamLongerThanOneBufferWhole() throws Exception {
        byte[] data = new byte[30000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        // Hands out at most 1000 bytes a read, as sockets and pipes do.
        InputStream in = new ByteArrayInputStream(data) {
            @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1000)); }
        };
        // At least 30 reads are needed, so reading once would return just the first 1000 bytes.
        assertArrayEquals(data, ByteStreams.toByteArray(in));
    }
}
