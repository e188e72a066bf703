/*
 * Parses the fixed 8-byte TIFF header from a stream: the byte-order mark, the 42 marker and the
 * offset of the first IFD. It keeps the raw bytes so they can be written out unchanged. `read` is
 * the only way to create one, and the constructor passes the buffer to `TiffUtils.verifyLength`
 * first.
 */
package biz.brarorex.pcng.service.scan.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Represents the TIFF header bytes.
 */
final class TiffHeader {

    static final int LENGTH = 8;

    private final boolean isSmallEndian;
    private final long ifdOffset;
    private final byte[] headerBytes;

    private TiffHeader(final boolean isSmallEndian, final long ifdOffset, final byte[] headerBytes) throws IOException {
        TiffUtils.verifyLength(headerBytes, 0, LENGTH);
        this.isSmallEndian = isSmallEndian;
        this.ifdOffset = ifdOffset;
        this.headerBytes = headerBytes;
    }

    static TiffHeader read(final InputStream input) throws IOException {
        byte[] buffer = new byte[LENGTH];
        // A single read that returns fewer than 8 bytes is treated as failure, even if the stream
        // could supply more on a later call.
        if (input.read(buffer, 0, buffer.length) != buffer.length) {
            throw new IOException("Failed to real TIFF header bytes");
        }

        // Detect which byte order of the TIFF header
        boolean isSmallEndian;
        // Per the TIFF standard, "II" marks little-endian and "MM" big-endian; every later
        // multi-byte value in the file uses this order.
        if (buffer[0] == 'I' && buffer[1] == 'I') {
            isSmallEndian = true;
        } else if (buffer[0] == 'M' && buffer[1] == 'M') {
            isSmallEndian = false;
        } else {
            throw new IOException(String.format("Invalid TIFF header: %s", Arrays.toString(buffer)));
        }

        int iRead = 2;
        // Bytes 2–3 must hold 42 (0x002a) when read in the detected byte order.
        int marker = TiffUtils.readShort(buffer, iRead, isSmallEndian);
        if (marker != 0x002a) {
            throw new IOException(String.format("Invalid TIFF header: %s", Arrays.toString(buffer)));
        }

        // Advances past the 2-byte marker, so the first IFD offset is read from bytes 4–7.
        iRead += TiffUtils.getTypeLength(3);
        long ifdOffset = TiffUtils.readLong(buffer, iRead, isSmallEndian);
        return new TiffHeader(isSmallEndian, ifdOffset, buffer);
    }

    boolean isSmallEndian() {
        return isSmallEndian;
    }

    long getIfdOffset() {
        return ifdOffset;
    }

    /**
     * Returns the stored array itself, not a copy, so callers must not modify it.
     */
    byte[] getHeaderBytes() {
        return headerBytes;
    }
}
