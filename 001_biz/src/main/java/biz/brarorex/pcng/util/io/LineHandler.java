package biz.brarorex.pcng.util.io;

/**
 * Receives text one line at a time, without the line terminator.
 */
public interface LineHandler {

    void handleLine(String line);
}
