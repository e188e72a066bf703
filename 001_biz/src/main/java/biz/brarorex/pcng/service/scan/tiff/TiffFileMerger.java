package biz.brarorex.pcng.service.scan.tiff;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to combine multiple TIFF files into a single file.
 */
public final class TiffFileMerger {

    private static final boolean isLogIfdEnabled = false;

    private TiffFileMerger() { }

    /**
     * Merge multiple TIFF files by appending them in the order they exist in the file list.
     *
     * @param inputFiles files to merge
     * @param outputFile file to create
     *
     * @throws IOException if an I/O error occurs
     */
    public static void mergeTIffFiles(final List<File> inputFiles, final File outputFile) throws IOException {
        // Offsets for appended files are computed from output.length(), so the file is expected to
        // hold only what this method writes.
        try (RandomAccessFile output = new RandomAccessFile(outputFile, "rw")) {
            // The first file is copied whole, header included, and its byte order and first IFD
            // offset govern the merged file. An empty list throws from getFirst().
            TiffHeader header = copyTiffToOutput(inputFiles.getFirst(), output);
            int totalPageCount = countIfds(header, output);
            // Each call returns the running total across all files merged so far, so the last
            // assignment holds the full count.
            for (int i = 1; i < inputFiles.size(); i++) {
                totalPageCount = appendTiffToOutput(header, inputFiles.get(i), output);
            }
            // This runs last because the "of pages" total is known only once every file has been
            // appended.
            updateAllIfdPageNames(header, totalPageCount, output);
        }
    }

    /**
     * Write the first input file to the output file by performing byte-for-byte copy.
     *
     * @param inputFile first input file to read
     * @param output output file to write
     * @return header of the first input file
     * @throws IOException if an I/O error occurs
     */
    private static TiffHeader copyTiffToOutput(final File inputFile, final RandomAccessFile output)
            throws IOException {
        try {
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(inputFile))) {
                TiffHeader header = TiffHeader.read(input);
                output.write(header.getHeaderBytes());
                copyBytes(input, output);
                return header;
            }
        } catch (IOException ex) {
            // Any read or write failure is rethrown with the path of the input file being copied.
            throw new IOException(String.format("Error processing file %s: %s", inputFile.getPath(), ex.getMessage()), ex);
        }
    }

    /**
     * Append an input file to the end of the output file, which already has a previous file copied to it.
     * Also get the total number of pages in the output file, once the new file has been appended to it.
     *
     * @param header header of the file which was first copied to the output file
     * @param inputFile next file to read
     * @param output output file to update
     * @return total number of pages in the output file, including the input file
     * @throws IOException if an I/O error occurs
     */
    private static int appendTiffToOutput(final TiffHeader header, final File inputFile, final RandomAccessFile output)
            throws IOException {
        // Read the next file
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(inputFile))) {
            TiffHeader nextHeader = TiffHeader.read(input);
            // All offsets are rewritten in the first file's byte order, so files with mixed orders
            // can't be merged.
            if (header.isSmallEndian() != nextHeader.isSmallEndian()) {
                throw new IOException("Input TIFF files have different byte ordering");
            }

            // Get the new next IFD offset of the previous IFD
            long prevFileLength = output.length();
            // IFD should be at a word boundary, add a padding byte if previous file ended at odd location
            prevFileLength += (prevFileLength % 2);

            // Calculate the offset to add to all offsets of the appended file
            long byteOffset = prevFileLength - TiffHeader.LENGTH;
            // Example: an output length of 1001 is padded to 1002, giving byteOffset 994, so an
            // IFD at offset 8 in the appended file lands at 1002.
            long nextIfdOffset = nextHeader.getIfdOffset() + byteOffset;

            // Write the next IFD segment offset to the previous IFD
            int ifdCount = updateLastIfdOffset(header.getIfdOffset(), nextIfdOffset, header.isSmallEndian(), output);

            // Append the next file to the output file without its TIFF header
            output.seek(prevFileLength);
            // The copied IFDs still hold offsets relative to their own file; the walk below shifts
            // them in place at their new positions.
            copyBytes(input, output);

            // Update all the IFD offset locations in the file chain of the next file
            return updateIfdChainOffsets(nextIfdOffset, byteOffset, ifdCount, header.isSmallEndian(), output);
        }
    }

    /**
     * Copy bytes, without interpreting them, from an input stream to an output file.
     *
     * @param input input stream to read
     * @param output output file to write
     * @throws IOException if an I/O error occurs
     */
    private static void copyBytes(final InputStream input, final RandomAccessFile output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int nRead;
        do {
            // The copy stops at the first read that returns fewer bytes than the buffer, including
            // -1 at end of stream.
            nRead = input.read(buffer, 0, buffer.length);
            if (nRead > 0) {
                output.write(buffer, 0, nRead);
            }
        } while (nRead >= buffer.length); // Continue reading until less than buffer full or EOF
    }

    /**
     * Update the next IFD offset of the last IFD in the file chain, which has its
     * next IFD offset set to zero.
     *
     * @param firstIfdOffset first IFD offset in the file chain
     * @param nextIfdOffset next IFD offset in the file chain
     * @param isSmallEndian byte ordering of the file
     * @param output Output file to update
     * @return number of pages in the file chain
     * @throws IOException if an I/O error occurs
     */
    private static int updateLastIfdOffset(final long firstIfdOffset, final long nextIfdOffset,
               final boolean isSmallEndian, final RandomAccessFile output) throws IOException {
        // The walk starts at the output's first IFD, whose chain is already absolute because
        // earlier appends were rewritten. The number of IFDs walked is the number of pages merged
        // so far.
        int ifdCount = 0;
        long ifdOffset = firstIfdOffset;
        Set<Long> visited = new HashSet<>();
        while (true) {
            checkNotVisited(visited, ifdOffset);
            TiffIfd ifd = TiffIfd.read(ifdOffset, isSmallEndian, output);
            ifdCount++;
            if (ifd.getNextIfdOffset() == 0) {
                // Next IFD offset of this is zero, so set the next offset from the other file
                TiffUtils.writeLong(nextIfdOffset, ifd.getNextIfdOffsetLocation(), isSmallEndian, output);
                break;
            }
            ifdOffset = ifd.getNextIfdOffset();
        }
        return ifdCount;
    }

    /**
     * Update all offsets in an IFD and IFD fields.
     *
     * @param ifd IFD to update
     * @param byteOffset amount in bytes to add to all IFD offset fields
     * @param pageOffset number of previous pages in the file chain
     * @param isSmallEndian byte ordering of file
     * @param output file to update
     * @return next IFD offset in the file chain
     * @throws IOException if an I/O error occurs
     */
    private static long updateIfdOffsets(final TiffIfd ifd, final long byteOffset, final int pageOffset,
                final boolean isSmallEndian, final RandomAccessFile output) throws IOException {
        List<TiffIfdEntry> ifdEntries = TiffIfdEntry.readAllEntries(ifd, isSmallEndian, output);
        for (TiffIfdEntry entry : ifdEntries) {
            TiffIfdEntry updatedEntry = entry;
            // If value is stored at an offset, add the appropriate number of bytes for the file chain
            if (updatedEntry.isValueStoredAtOffset()) {
                // Inline values are left as they are; only values stored elsewhere have their
                // pointer shifted by byteOffset.
                updatedEntry = updatedEntry.addByteOffset(byteOffset);
                TiffUtils.writeLong(updatedEntry.getValueAsLong(), updatedEntry.getValueOffset(), isSmallEndian, output);
            }
            // Update the page number of the IFD in the file chain (PageNumber tag)
            if (updatedEntry.getTag() == 297) {
                updatePageNumber(updatedEntry, pageOffset, isSmallEndian, output);
            }
            // If this entry is a table of offsets, add the appropriate number of bytes to each value
            if (updatedEntry.isOffsetTable()) {
                // updatedEntry is used so the table is read from its shifted position, which is
                // where its bytes now lie in the output.
                updateOffsetTable(updatedEntry, byteOffset, isSmallEndian, output);
            }
        }

        // Update the offset to the next IFD in the chain
        long nextIfdOffset;
        // A zero next offset marks the end of the chain and must stay zero rather than be shifted.
        if (ifd.getNextIfdOffset() == 0) {
            nextIfdOffset = 0; // End of our file chain
        } else {
            nextIfdOffset = ifd.getNextIfdOffset() + byteOffset;
            // The returned offset is absolute in the output, so the caller can read the next IFD
            // directly from it.
            TiffUtils.writeLong(nextIfdOffset, ifd.getNextIfdOffsetLocation(), isSmallEndian, output);
        }
        return nextIfdOffset;
    }

    /**
     * Update the page name of all pages in the file.
     *
     * @param header header of the output file
     * @param totalPageCount number of pages in the output file
     * @param output the output file to update
     * @throws IOException if an I/O error occurs
     */
    private static void updateAllIfdPageNames(final TiffHeader header, final int totalPageCount, final RandomAccessFile output)
            throws IOException {
        TiffIfd ifd;
        long ifdOffset = header.getIfdOffset();
        Set<Long> visited = new HashSet<>();
        // This second pass covers the whole merged chain and ends at the zero next offset of the
        // last IFD.
        while (ifdOffset > 0) {
            checkNotVisited(visited, ifdOffset);
            ifd = TiffIfd.read(ifdOffset, header.isSmallEndian(), output);
            updateIfdPageTags(ifd, totalPageCount, header.isSmallEndian(), output);
            ifdOffset = ifd.getNextIfdOffset();
        }
    }

    /**
     * Update the page name, page number and subfile type of a page.
     *
     * @param ifd Image File Directory to update
     * @param totalPageCount total page count of the file, used to update the "of pages" sub-field of the page number tag
     * @param isSmallEndian byte ordering of file
     * @param output output file to update
     * @throws IOException if an I/O error occurs
     */
    private static void updateIfdPageTags(final TiffIfd ifd, final int totalPageCount, final boolean isSmallEndian, final RandomAccessFile output)
            throws IOException {
        List<TiffIfdEntry> ifdEntries = TiffIfdEntry.readAllEntries(ifd, isSmallEndian, output);

        TiffIfdEntry subfileTypeEntry = null;
        TiffIfdEntry pageNumberEntry = null;
        TiffIfdEntry pageNameEntry = null;

        // Tags: 254 subfile type, 285 page name, 297 page number
        for (TiffIfdEntry entry : ifdEntries) {
            if (entry.getTag() == 254) {
                subfileTypeEntry = entry;
            } else if (entry.getTag() == 285) {
                pageNameEntry = entry;
            } else if (entry.getTag() == 297) {
                pageNumberEntry = entry;
            }
        }
        if (pageNumberEntry != null) {
            // Update total number of pages in page number tag
            byte[] buffer = pageNumberEntry.readValue(output);
            // The first SHORT holds the page number, already renumbered for appended files, and
            // the second SHORT receives the total. Example: the fifth page of seven holds 4 and 7.
            int pageNumber = TiffUtils.readShort(buffer, 0, isSmallEndian);
            TiffUtils.writeShort(buffer, TiffUtils.getTypeLength(3), isSmallEndian, totalPageCount);
            output.seek(pageNumberEntry.getValueOffset());
            output.write(buffer, 0, buffer.length);

            // The page name is rewritten only when a page number tag exists, because the name is
            // derived from it.
            if (pageNameEntry != null) {
                updatePageName(pageNameEntry, pageNumber, isSmallEndian, output);
            }
        }
        // The subfile type is handled on its own, whether or not page tags are present.
        if (subfileTypeEntry != null) {
            updateSubfileType(subfileTypeEntry, isSmallEndian, output);
        }
    }

    /**
     * Update subfile type of a page.
     *
     * @param entry subfile type entry to update
     * @param isSmallEndian byte ordering of file
     * @param output the output file to update
     * @throws IOException if an I/O error occurs or an unexpected subfile type was found
     */
    private static void updateSubfileType(final TiffIfdEntry entry, final boolean isSmallEndian, final RandomAccessFile output)
            throws IOException {
        long subfileTypeFlags = entry.getValueAsLong();
        // Value 2 is the TIFF flag for one page of a multi-page image. A value of 0 is promoted to
        // 2, 2 is kept, and any other flags reject the merge.
        if (subfileTypeFlags == 0) {
            // No flags set, so mark the image as a page of a multi-page file
            TiffUtils.writeLong(2L, entry.getValueOffset(), isSmallEndian, output);

        } else if (subfileTypeFlags != 2L) {
            throw new IOException(String.format("Page contains an unsupported subfile type 0x%X", subfileTypeFlags));
        }
    }

    /**
     * Update page number of a page.
     *
     * @param entry page number entry to update
     * @param pageOffset page number of this page in the file chain
     * @param isSmallEndian byte ordering of file
     * @param output the output file to update
     * @throws IOException if an I/O error occurs
     */
    private static void updatePageNumber(final TiffIfdEntry entry, final int pageOffset, final boolean isSmallEndian, final RandomAccessFile output)
            throws IOException {
        byte[] buffer = entry.readValue(output);
        int pageNumber = TiffUtils.readShort(buffer, 0, isSmallEndian);
        // Example: page 0 of an appended file, with 3 pages already merged, becomes page 3.
        pageNumber += pageOffset;
        TiffUtils.writeShort(buffer, 0, isSmallEndian, pageNumber);
        // The total is zeroed here and filled in later by the final pass over all pages.
        TiffUtils.writeShort(buffer, TiffUtils.getTypeLength(3), isSmallEndian, 0);
        output.seek(entry.getValueOffset());
        output.write(buffer, 0, buffer.length);
    }

    /**
     * Update page name of a page.
     *
     * @param entry page name entry to update
     * @param pageNumber page number, the name will be set to the page number plus one
     * @param isSmallEndian byte ordering of file
     * @param output the output file to update
     * @throws IOException if an I/O error occurs
     */
    private static void updatePageName(final TiffIfdEntry entry, final int pageNumber, final boolean isSmallEndian, final RandomAccessFile output)
            throws IOException {
        // Example: page number 41 gives "42", written with count 3 to include the NUL. Names are
        // cut to three characters so they fit the 4-byte value field inline, and longer names keep
        // only their first three characters.
        String pageName = String.valueOf(pageNumber + 1);
        byte[] buffer = new byte[TiffUtils.getTypeLength(4)];
        pageName = pageName.substring(0, Math.min(pageName.length(), buffer.length - 1));
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = i < pageName.length() ? (byte) pageName.charAt(i) : 0;
        }
        // Update the count and write the updated value
        TiffUtils.writeLong(pageName.length() + 1, entry.getCountOffset(), isSmallEndian, output); // +1 for NULL terminator
        output.seek(entry.getValueOffset());
        output.write(buffer, 0, buffer.length);
    }

    /**
     * Update all the offsets in a TIFF offset table.
     *
     * @param entry offset table entry to update
     * @param byteOffset amount in bytes to add to all the offsets
     * @param isSmallEndian byte ordering of file
     * @param output the output file to update
     * @throws IOException if an I/O error occurs
     */
    private static void updateOffsetTable(final TiffIfdEntry entry, final long byteOffset, final boolean isSmallEndian, final RandomAccessFile output)
            throws IOException {
        byte[] buffer = entry.readValue(output);
        // Read each value as the type specified in the IFD
        int size = TiffUtils.getTypeLength(entry.getType());
        for (int i = 0; i < buffer.length; i += size) {
            // Each element is read and written back with the width of the entry's TIFF type.
            long offsetValue = TiffUtils.readBytes(buffer, i, size, isSmallEndian) + byteOffset;
            // Write back using the same fixed size
            TiffUtils.writeBytes(buffer, i, size, isSmallEndian, offsetValue);
        }
        // This is the inline value field when the table fits in 4 bytes, and the pointed-to
        // location otherwise.
        output.seek(entry.getValuePosition());
        output.write(buffer, 0, buffer.length);
    }

    /**
     * Update the offsets and page numbers of all IFDs in the chain of an appended input file.
     *
     * @param ifdOffset offset of the first IFD of the appended file
     * @param byteOffset amount in bytes to add to all offsets of the appended file
     * @param pageOffset number of pages read from previous input files
     * @param isSmallEndian is true if file is in small endian byte order
     * @param output file to update
     * @return total number of pages, including the pages of the appended file
     * @throws IOException if an I/O error occurs
     */
    private static int updateIfdChainOffsets(final long ifdOffset, final long byteOffset, final int pageOffset,
                final boolean isSmallEndian, final RandomAccessFile output) throws IOException {
        // Every IFD of the appended file gets the same pageOffset, so each keeps its own page
        // number shifted by the pages already merged.
        int totalPageCount = pageOffset;
        long nextIfdOffset = ifdOffset;
        Set<Long> visited = new HashSet<>();
        while (nextIfdOffset > 0) {
            checkNotVisited(visited, nextIfdOffset);
            // Read the IFD and update it based on the offset
            TiffIfd ifd = TiffIfd.read(nextIfdOffset, isSmallEndian, output);
            nextIfdOffset = updateIfdOffsets(ifd, byteOffset, pageOffset, isSmallEndian, output);
            // Example: with 3 pages already merged, an appended file of 2 IFDs returns 5.
            totalPageCount++;
        }
        return totalPageCount;
    }

    /**
     * Count the IFDs in the chain starting at the first IFD of the output file.
     */
    private static int countIfds(final TiffHeader header, final RandomAccessFile output) throws IOException {
        int count = 0;
        long ifdOffset = header.getIfdOffset();
        Set<Long> visited = new HashSet<>();
        while (ifdOffset > 0) {
            checkNotVisited(visited, ifdOffset);
            ifdOffset = TiffIfd.read(ifdOffset, header.isSmallEndian(), output).getNextIfdOffset();
            count++;
        }
        return count;
    }

    /**
     * A chain that points back to an IFD already seen would otherwise be walked forever.
     */
    private static void checkNotVisited(final Set<Long> visited, final long ifdOffset) throws IOException {
        if (!visited.add(ifdOffset)) {
            throw new IOException(String.format("IFD chain loops back to offset %d", ifdOffset));
        }
    }
}
