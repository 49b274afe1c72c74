/*
 * Output stream that drops every byte; the array writes still dereference their argument, so a
 * null array throws NullPointerException while offset and length go unchecked.
 */
package app.streams;

import java.io.OutputStream;

/** Output stream that discards everything written to it. */
public final class NullOutputStream extends OutputStream {
    @Override
    public final void write(int b) {
    }

    @Override
    public final void write(byte[] b) {
        b.getClass();
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        b.getClass();
    }

    @Override
    public final String toString() {
        return "ByteStreams.nullOutputStream()";
    }
}
