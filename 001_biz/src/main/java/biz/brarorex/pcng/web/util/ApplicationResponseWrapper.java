/*
 * Captures a servlet response in memory instead of passing it to the client. Stream output goes
 * into a byte buffer that getData returns, and writer output goes into a character buffer that
 * toString returns. The mode records which of the two was requested last, so a caller can tell
 * which buffer holds the body.
 */
package biz.brarorex.pcng.web.util;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;

public class ApplicationResponseWrapper extends HttpServletResponseWrapper {

    static int MODE_WRITER = 1;
    static int MODE_STREAM = 2;

    private final ByteArrayOutputStream output;
    private final CharArrayWriter myOut;

    private int mode = MODE_WRITER;

    public ApplicationResponseWrapper(final HttpServletResponse response) {
        super(response);
        output = new ByteArrayOutputStream();
        myOut = new CharArrayWriter();
    }

    @Override
    public ServletOutputStream getOutputStream() {
        setMode(MODE_STREAM);
        // Each call returns a new wrapper over the same byte buffer, so output from repeated calls
        // accumulates in one place.
        return new FilterServletOutputStream(output);
    }

    @Override
    public PrintWriter getWriter() {
        setMode(MODE_WRITER);
        return new PrintWriter(myOut);
    }

    public byte[] getData() {
        return (output.toByteArray());
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return (myOut.toString());
    }
}
