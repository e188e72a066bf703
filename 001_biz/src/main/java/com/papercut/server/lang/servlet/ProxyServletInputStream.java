/*
 * Wraps a servlet request stream and writes each byte that is actually read to a second stream,
 * while readiness, completion and read listener calls go straight to the wrapped stream.
 */
package com.papercut.server.lang.servlet;

import java.io.IOException;
import java.io.OutputStream;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

/**
 * Reads from a request's input stream and copies every byte read to another stream.
 */
public class ProxyServletInputStream extends ServletInputStream {

    private final ServletInputStream in;
    private final OutputStream copy;

    public ProxyServletInputStream(ServletInputStream in, OutputStream copy) {
        this.in = in;
        this.copy = copy;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // At end of stream read returns -1, which is not written to the copy.
        if (b != -1) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Only a positive count is copied, so a return of 0 or -1 writes nothing to the copy.
        if (n > 0) {
            copy.write(b, off, n);
        }
        return n;
    }

    @Override
    public boolean isFinished() {
        return in.isFinished();
    }

    @Override
    public boolean isReady() {
        return in.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        in.setReadListener(readListener);
    }

    @Override
    public void close() throws IOException {
        // Only the wrapped stream is closed; the copy stream is neither flushed nor closed here,
        // so whoever supplied it must do that.
        in.close();
    }
}
