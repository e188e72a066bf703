package biz.brarorex.pcng.service.scan.tiff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a one-page TIFF in either byte order, merges it alone and reads fields of the output at
 * fixed offsets. The offsets assume the output keeps the input's single directory layout and byte
 * order. One test checks that the page total stays 1. The other checks that the page name's count
 * is written as a full 4-byte value in big-endian files.
 */
class TiffFileMergerTest {

    // One IFD at offset 8 with three entries: subfile type, page name, page number.
    private static final int PAGE_NAME_COUNT_POSITION = 10 + 12 + 4;
    /**
     * The third entry starts at 10 + 12 + 12 = 34, and its tag, type and count take 8 bytes, so
     * its two shorts sit at 42 and 44.
     */
    private static final int PAGE_NUMBER_VALUE_POSITION = 10 + 12 + 12 + 8;

    @TempDir
    Path dir;

    /**
     * 50 bytes: an 8-byte header, a 2-byte entry count, three 12-byte entries and a 4-byte
     * next-directory offset.
     */
    private static byte[] onePageTiff(final ByteOrder order) {
        ByteBuffer b = ByteBuffer.allocate(50).order(order);
        // "II" marks a little-endian TIFF and "MM" a big-endian one.
        b.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        b.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        // 42 is the TIFF magic number, and the first directory begins at byte 8.
        b.putShort((short) 42).putInt(8);
        b.putShort((short) 3);
        // Tag 254 (new subfile type), a LONG with a count of 1 and a value of 0.
        b.putShort((short) 254).putShort((short) 4).putInt(1).putInt(0);
        // Tag 285 (page name), ASCII with a count of 2: the text "1" and its terminating zero,
        // padded to fill the 4-byte value field.
        b.putShort((short) 285).putShort((short) 2).putInt(2).put(new byte[] {'1', 0, 0, 0});
        // Tag 297 (page number), two SHORTs: page 0 of a total of 1.
        b.putShort((short) 297).putShort((short) 3).putInt(2).putShort((short) 0).putShort((short) 1);
        // A next-directory offset of 0 ends the chain after this one directory.
        b.putInt(0);
        return b.array();
    }

    private ByteBuffer merge(final ByteOrder order) throws Exception {
        Path input = Files.write(dir.resolve("page.tif"), onePageTiff(order));
        File output = dir.resolve("merged.tif").toFile();
        TiffFileMerger.mergeTIffFiles(List.of(input.toFile()), output);
        // The output is read back in the byte order the input was written in.
        return ByteBuffer.wrap(Files.readAllBytes(output.toPath())).order(order);
    }

    @Test
    void singleFileKeepsItsPageTotal() throws Exception {
        ByteBuffer merged = merge(ByteOrder.LITTLE_ENDIAN);
        // The page total is the second short, 2 bytes after the page index.
        assertEquals(1, merged.getShort(PAGE_NUMBER_VALUE_POSITION + 2));
    }

    @Test
    void bigEndianPageNameCountIsWrittenWhole() throws Exception {
        ByteBuffer merged = merge(ByteOrder.BIG_ENDIAN);
        // The count is read as a whole int; had only a big-endian short 2 been written there, the
        // int would read 131072.
        assertEquals(2, merged.getInt(PAGE_NAME_COUNT_POSITION));
    }
}
