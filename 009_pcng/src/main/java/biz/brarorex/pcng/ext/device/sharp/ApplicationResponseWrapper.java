package biz.brarorex.pcng.ext.device.sharp;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Buffers the body instead of passing it to the wrapped response, so a filter can rewrite it
 * afterwards. Bytes go to output and characters to myOut. mode records whichever was requested
 * last.
 */
public class ApplicationResponseWrapper
    extends HttpServletResponseWrapper {

    public static int MODE_WRITER = 1;
    public static int MODE_STREAM = 2;

    //The output stream is used, if the servlet,
    //container or filter wants to write bytes
    private ByteArrayOutputStream output;
    //This writer is used, if the servlet,
    //container or filter wants to write characters
    private CharArrayWriter myOut;
    private int mode = MODE_WRITER;

    public ApplicationResponseWrapper(HttpServletResponse response) {
        super(response);
        output = new ByteArrayOutputStream();
        myOut = new CharArrayWriter();
    }

    /**
     * Each call returns a new stream over the same byte buffer.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        // takes a response and spits out a byte output stream
        setMode(MODE_STREAM);
        return new FilterServletOutputStream(output);
    }

    public PrintWriter getWriter() throws IOException {
        // takes a response and spits out a character writer
        setMode(MODE_WRITER);
        return new PrintWriter(myOut);
    }

    public byte[] getData() {
        return output.toByteArray();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns only the character-written content; byte content is available from getData.
     */
    public String toString() {
        return myOut.toString();
    }
}
