package biz.brarorex.pcng.util.io;

/**
 * Ignores any line input.
 */
public class NullLineHandler implements LineHandler {
    public void handleLine(String line) {
        // does nothing with the line
    }

    /**
     * The handler has no state, so one shared instance serves every caller.
     */
    private final static NullLineHandler LINE_HANDLER = new NullLineHandler();

    public static NullLineHandler getInstance() {
        return LINE_HANDLER;
    }
}
