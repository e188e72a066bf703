/*
 * Passes every write, flush and close straight to the wrapped stream, so whatever a servlet writes
 * ends up there. Only blocking output is offered.
 */
package biz.brarorex.pcng.web.util;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A servlet output stream that writes into another stream (e.g. a buffer of a response wrapper).
 */
public class FilterServletOutputStream extends ServletOutputStream {

    private final OutputStream out;

    public FilterServletOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing this stream closes the wrapped one as well.
        out.close();
    }

    @Override
    public boolean isReady() {
        // A blocking stream can always take the next write.
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        throw new UnsupportedOperationException("Non-blocking output is not supported");
    }
}
