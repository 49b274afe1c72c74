/*
 * Reads an input stream to its end into one exactly sized byte array, filling a queue of chunks
 * whose sizes double and joining them once the length is known. Total size is capped; a longer
 * stream ends in OutOfMemoryError, not a cut-off result.
 */
package app.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/** Reads a whole stream into a byte array. */
public abstract class ByteStreams {
    static {
        new NullOutputStream();
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        // A null stream fails here with NullPointerException before any buffer is allocated.
        input.getClass();
        ArrayDeque<byte[]> deque = new ArrayDeque<>(20);
        int bufferSize = 8192;
        int totalBytes = 0;
        while (totalBytes < 2147483639) {
            // Chunks go 8192, 16384, 32768 and so on, trimmed at the end so the running total can
            // reach the cap but never pass it.
            int chunk = Math.min(bufferSize, 2147483639 - totalBytes);
            byte[] buf = new byte[chunk];
            deque.add(buf);
            int offset = 0;
            while (offset < chunk) {
                int read = input.read(buf, offset, chunk - offset);
                // At end of stream the chunks are copied in order; only the last one can be partly
                // filled, hence the smaller of its length and what remains.
                if (read == -1) {
                    byte[] result = new byte[totalBytes];
                    int remaining = totalBytes;
                    while (remaining > 0) {
                        byte[] part = deque.removeFirst();
                        int n = Math.min(remaining, part.length);
                        System.arraycopy(part, 0, result, totalBytes - remaining, n);
                        remaining -= n;
                    }
                    return result;
                }
                offset += read;
                totalBytes += read;
            }
            long next = (long) bufferSize * 2;
            if (next > Integer.MAX_VALUE) {
                bufferSize = Integer.MAX_VALUE;
            } else if (next < Integer.MIN_VALUE) {
                bufferSize = Integer.MIN_VALUE;
            } else {
                bufferSize = (int) next;
            }
        }
        // Cap reached: one extra single-byte read decides between returning the full array and
        // failing.
        if (input.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        byte[] result = new byte[2147483639];
        int remaining = 2147483639;
        while (remaining > 0) {
            byte[] part = deque.removeFirst();
            int n = Math.min(remaining, part.length);
            System.arraycopy(part, 0, result, 2147483639 - remaining, n);
            remaining -= n;
        }
        return result;
    }
}
