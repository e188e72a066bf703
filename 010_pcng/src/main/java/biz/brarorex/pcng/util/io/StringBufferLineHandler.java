/*
 * Appends each handled line and a newline to a StringBuffer, either its own or one the caller
 * supplies and can read as it grows; a null supplied buffer is rejected.
 */
package biz.brarorex.pcng.util.io;

/**
 * Copies input lines into a String buffer, each followed by a newline.
 */
public class StringBufferLineHandler implements LineHandler {
    private StringBuffer _stringBuffer;

    public StringBufferLineHandler() {
        _stringBuffer = new StringBuffer();
    }

    public StringBufferLineHandler(StringBuffer buffer) {
        if (buffer == null)
            throw new IllegalArgumentException("Handler requires a non-null StringBuffer.");
        _stringBuffer = buffer;
    }

    public void handleLine(String line) {
        _stringBuffer.append(line);
        _stringBuffer.append('\n');
    }

    public StringBuffer getStringBuffer() {
        return _stringBuffer;
    }
}
