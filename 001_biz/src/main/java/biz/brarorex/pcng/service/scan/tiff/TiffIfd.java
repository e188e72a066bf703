/*
 * Reads the entry count and the next-IFD link of the IFD at a given file offset, skipping its
 * 12-byte entries. Following the TIFF layout, it reads a 2-byte count, then steps over count × 12
 * bytes to a 4-byte next offset, where zero ends the chain. It keeps the IFD's own offset and
 * count so `getNextIfdOffsetLocation` can compute where that link is stored.
 */
package biz.brarorex.pcng.service.scan.tiff;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Represents an Image File Directory (IFD) of a TIFF file.
 */
final class TiffIfd {

    private final long offset;
    private final int tagCount;
    private final long nextIfdOffset;

    private TiffIfd(final long offset, final int tagCount, final long nextIdfOffset) {
        this.offset = offset;
        this.tagCount = tagCount;
        this.nextIfdOffset = nextIdfOffset;
    }

    static TiffIfd read(final long ifdOffset, final boolean isSmallEndian, final RandomAccessFile stream) throws IOException {
        // The seek means the file pointer is not where the caller left it; after `read` it sits
        // just past the next-offset field.
        stream.seek(ifdOffset);

        // Get the tag count
        byte[] countBuffer = new byte[TiffUtils.getTypeLength(3)];
        if (stream.read(countBuffer, 0, countBuffer.length) != countBuffer.length) {
            throw new IOException(String.format("Failed to read IFD count at offset %d", ifdOffset));
        }
        int tagCount = TiffUtils.readShort(countBuffer, 0, isSmallEndian);

        // Skip the tags
        stream.skipBytes(tagCount * TiffIfdEntry.LENGTH);

        // Get the next IFD offset
        byte[] nextOffsetBuffer = new byte[TiffUtils.getTypeLength(4)];
        if (stream.read(nextOffsetBuffer, 0, nextOffsetBuffer.length) != nextOffsetBuffer.length) {
            throw new IOException(String.format("Failed to read IFD next offset at offset %d", ifdOffset));
        }
        // A zero value means this is the last IFD in the chain.
        long nextIfdOffset = TiffUtils.readLong(nextOffsetBuffer, 0, isSmallEndian);
        return new TiffIfd(ifdOffset, tagCount, nextIfdOffset);
    }

    long getOffset() {
        return this.offset;
    }

    int getTagCount() {
        return tagCount;
    }

    long getNextIfdOffset() {
        return nextIfdOffset;
    }

    long getNextIfdOffsetLocation() {
        // For example, an IFD at offset 8 with 10 entries has its link at 8 + 2 + 120 = 130. The
        // long cast keeps the multiplication from overflowing an int.
        return this.offset
                + TiffUtils.getTypeLength(3)
                + ((long) this.tagCount * TiffIfdEntry.LENGTH);
    }
}
