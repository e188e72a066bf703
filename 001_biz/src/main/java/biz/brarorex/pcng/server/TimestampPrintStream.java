/*
 * Wraps a PrintStream so that every line is preceded by a date-time stamp. The outer PrintStream
 * encodes text in the wrapped stream's charset and flushes automatically; the inner filter
 * receives the bytes and uses lineStart to tell whether the next byte begins a line. The stamp is
 * written lazily, on the first byte after a newline, so output ending in a newline leaves no stamp
 * on its own.
 */
package biz.brarorex.pcng.server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A print stream that starts every line written to the wrapped stream with the current date and
 * time, e.g. "2024-05-01 10:15:30,123 ". Used for the system out/err streams while debugging.
 */
public class TimestampPrintStream extends PrintStream {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS ");

    public TimestampPrintStream(final PrintStream out) {
        super(new TimestampOutputStream(out), true, out.charset());
    }

    private static final class TimestampOutputStream extends FilterOutputStream {

        private final Charset charset;
        private boolean lineStart = true;

        TimestampOutputStream(final PrintStream out) {
            super(out);
            this.charset = out.charset();
        }

        @Override
        public synchronized void write(final int b) throws IOException {
            if (lineStart) {
                out.write(LocalDateTime.now().format(FORMAT).getBytes(charset));
                lineStart = false;
            }
            out.write(b);
            if (b == '\n') {
                lineStart = true;
            }
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
            // Each byte goes through write(int) so that a newline inside a buffer marks the next
            // byte as a line start; for example, "a\nb" gets two stamps.
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }
    }
}
