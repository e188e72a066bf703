package biz.brarorex.pcng.util.io;

import java.io.IOException;

/**
 * A file output stream that starts a new file each day. The file name holds "yyyy_mm_dd", which is
 * replaced by the current date (for example "failedtrans_yyyy_mm_dd.log"); files older than the
 * retain days are deleted. The rolling itself is done by Jetty's stream of the same name.
 */
public class RolloverFileOutputStream extends org.eclipse.jetty.util.RolloverFileOutputStream {

    /**
     * @param filename   the file name, with "yyyy_mm_dd" where the date goes
     * @param append     true to append to an existing file of the same day
     * @param retainDays days to keep old files; 0 or less keeps Jetty's default
     */
    public RolloverFileOutputStream(final String filename, final boolean append, final int retainDays)
            throws IOException {
        super(filename, append, retainDays);
    }
}
