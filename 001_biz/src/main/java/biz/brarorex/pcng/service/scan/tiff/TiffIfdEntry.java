package biz.brarorex.pcng.service.scan.tiff;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an entry of a TIFF Image File Directory (IFD).
 */
final class TiffIfdEntry {

    /**
     * Layout: tag (2 bytes), type (2), count (4), then a 4-byte field holding either the value
     * itself or an offset to it.
     */
    static final int LENGTH = 12;

    private final long offset;
    private final int tag;
    private final int type;
    private final long count;
    private final long value;

    private TiffIfdEntry(final long offset, final int tag, final int type, final long count, final long value) {
        this.offset = offset;
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.value = value;
    }

    /**
     * Entries are read in file order, and each one records where it starts so its fields can be
     * rewritten in place later.
     */
    static List<TiffIfdEntry> readAllEntries(final TiffIfd ifd, final boolean isSmallEndian, final RandomAccessFile stream)
            throws IOException {
        List<TiffIfdEntry> entries = new ArrayList<>(ifd.getTagCount());

        // Seek to the first tag
        stream.seek(ifd.getOffset() + TiffUtils.getTypeLength(3));

        // Process sequentially each entry in the IFD
        for (int i = 0; i < ifd.getTagCount(); i++) {
            long offset = stream.getFilePointer();
            byte[] buffer = new byte[TiffIfdEntry.LENGTH];
            if (stream.read(buffer, 0, buffer.length) != buffer.length) {
                throw new IOException("Error reading IFD entry");
            }

            // Read tag, type, count and value
            int iRead = 0;
            int tag = TiffUtils.readShort(buffer, iRead, isSmallEndian);
            iRead += TiffUtils.getTypeLength(3);
            int type = TiffUtils.readShort(buffer, iRead, isSmallEndian);
            iRead += TiffUtils.getTypeLength(3);
            long count = TiffUtils.readLong(buffer, iRead, isSmallEndian);
            iRead += TiffUtils.getTypeLength(4);
            long value = TiffUtils.readLong(buffer, iRead, isSmallEndian);

            entries.add(new TiffIfdEntry(offset, tag, type, count, value));
        }
        return entries;
    }

    private long getOffset() {
        return this.offset;
    }

    int getTag() {
        return this.tag;
    }

    int getType() {
        return this.type;
    }

    long getCount() {
        return this.count;
    }

    /**
     * The count field starts 4 bytes into the entry.
     */
    long getCountOffset() {
        return getOffset() + (2L * TiffUtils.getTypeLength(3));
    }

    long getValueAsLong() {
        return this.value;
    }

    // Get where the value (or value offset) is stored in the IFD entry
    long getValueOffset() {
        // The value field is the last 4 bytes, at entry start + 8.
        return getOffset() + (long) LENGTH - TiffUtils.getTypeLength(4);
    }

    long getValuePosition() {
        // Value occupies more than 4 bytes, then contains an offset to the value
        // If value shorter than 4 bytes, value starts at offset...
        return isValueStoredAtOffset() ? getValueAsLong() : getValueOffset();
    }

    /**
     * This returns a new entry; the file isn't changed and this entry keeps its old value.
     */
    TiffIfdEntry addByteOffset(final long nBytes) {
        return new TiffIfdEntry(getOffset(), getTag(), getType(), getCount(), getValueAsLong() + nBytes);
    }

    /**
     * Example: 2 SHORTs (4 bytes) are stored inline, while 3 SHORTs (6 bytes) sit at an offset.
     * IFD pointer types count as offsets even when they fit, so they are shifted when files are
     * merged.
     */
    boolean isValueStoredAtOffset() {
        // Value occupies more than 4 bytes, then contains an offset to the value and not the value itself.
        return this.count * TiffUtils.getTypeLength(this.type) > TiffUtils.getTypeLength(4)
                || TiffUtils.isIfdPointerType(this.type);
    }

    /**
     * In TIFF, 273 and 324 are StripOffsets and TileOffsets.
     */
    boolean isOffsetTable() {
        // Tags whose values are tables of file offsets
        return this.tag == 324
                || this.tag == 273
                || this.tag == 513
                || this.tag == 521
                || this.tag == 520
                || this.tag == 519
                || this.tag == 288;
    }

    byte[] readValue(final RandomAccessFile stream) throws IOException {
        // count is at most 2^32 - 1, so the product stays within a long.
        long length = getCount() * TiffUtils.getTypeLength(getType());
        long position = getValuePosition();
        // A corrupt count or position fails here, before a buffer is allocated or bytes past the
        // end are read.
        if (length < 0 || length > Integer.MAX_VALUE || position < 0 || length > stream.length() - position) {
            throw new IOException(String.format("Invalid entry value length %d at offset %d", length, position));
        }
        byte[] buffer = new byte[(int) length];
        stream.seek(position);
        if (stream.read(buffer, 0, buffer.length) != buffer.length) {
            throw new IOException("Failed to read entry value");
        }
        return buffer;
    }
}
