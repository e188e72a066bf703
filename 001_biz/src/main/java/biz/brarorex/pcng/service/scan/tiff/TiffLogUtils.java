/*
 * Walks the chain of TIFF image file directories that starts at a parsed header and writes each
 * directory's entries to the debug log, one multi-line message per directory. logIfdChain follows
 * next-directory offsets until one is zero or less. For each directory, logEntries reads it again,
 * loads all its entries and names each tag from the baseline TIFF tag set. getEntryValueAsString
 * then decodes the raw bytes of each named entry by type, using the header's byte order. Every
 * read goes through the single RandomAccessFile passed in.
 */
package biz.brarorex.pcng.service.scan.tiff;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds static helpers only; the private constructor stops instances from being created.
 */
final class TiffLogUtils {

  //----- Private constants ----------------------------------------------------------------------

  private static final Logger logger = LoggerFactory.getLogger(TiffLogUtils.class);

  //----- Private constructors -------------------------------------------------------------------

  private TiffLogUtils() {
  }

  //----- Public static methods ------------------------------------------------------------------

  /**
   * Logs all the IFDs in the chain starting at the header, at debug level.
   */
  static void logIfdChain(TiffHeader header, RandomAccessFile stream)
          throws IOException {
    // The header gives the offset of the first directory; in TIFF an offset of zero ends the
    // chain.
    long offset = header.getIfdOffset();
    while (offset > 0) {
      // This directory is read here only for its next offset; logEntries reads the same offset
      // again to get the entries.
      final TiffIfd ifd = TiffIfd.read(offset, header.isSmallEndian(), stream);
      logEntries(offset, header.isSmallEndian(), stream);
      offset = ifd.getNextIfdOffset();
    }
  }

  //----- Private static functions ---------------------------------------------------------------

  private static void logEntries(long ifdOffset, boolean isSmallEndian, RandomAccessFile stream)
          throws IOException {
    // Only baseline tags have names in this set, so other tag numbers go to the unnamed branch
    // below.
    final TIFFTagSet tagSet = BaselineTIFFTagSet.getInstance();
    final TiffIfd ifd = TiffIfd.read(ifdOffset, isSmallEndian, stream);
    final List<TiffIfdEntry> ifdEntries = TiffIfdEntry.readAllEntries(ifd, isSmallEndian, stream);

    final StringBuilder sb = new StringBuilder(
            String.format("IFD @(%d), %s Tags, next IFD @(%d):\n",
                    ifd.getOffset(), ifd.getTagCount(), ifd.getNextIfdOffset()));
    for (final TiffIfdEntry entry : ifdEntries) {
      // getTag returns null for a number that is not in the set.
      final TIFFTag tag = tagSet.getTag(entry.getTag());
      if (tag != null) {
        sb.append(String.format("    %s(0x%X) = %s\n",
                tag.getName(), tag.getNumber(), getEntryValueAsString(entry, isSmallEndian, stream)));
      } else {
        // For unnamed tags only the number and count are logged, and the value bytes are never
        // read.
        sb.append(String.format("    ????(ox%X), count=%d\n",
                entry.getTag(), entry.getCount()));
      }
    }
    logger.debug(sb.toString());
  }

  /**
   * Any IOException while reading or decoding yields an empty string, so one bad entry still lets
   * the rest of the directory be logged.
   */
  private static String getEntryValueAsString(TiffIfdEntry entry, boolean isSmallEndian, RandomAccessFile stream) {
    try {
      byte[] buffer = entry.readValue(stream);
      final StringBuilder sb = new StringBuilder();

      // This is the size of one element of the type: 2 bytes for SHORT, 4 for LONG and 8 for
      // RATIONAL.
      final int size = TiffUtils.getTypeLength(entry.getType());

      switch (entry.getType()) {
        case TIFFTag.TIFF_BYTE:
        case TIFFTag.TIFF_SBYTE:
          sb.append(Arrays.toString(buffer));
          break;
        case TIFFTag.TIFF_ASCII:
          // The bytes are decoded with the platform default charset, and any NUL terminator stored
          // with the text stays in the string.
          sb.append(new String(buffer));
          break;
        case TIFFTag.TIFF_SHORT:
        case TIFFTag.TIFF_SSHORT:
        case TIFFTag.TIFF_LONG:
        case TIFFTag.TIFF_SLONG:
          // Each element is read at i * size; for example, a SHORT entry with count 3 reads 2
          // bytes at offsets 0, 2 and 4.
          final int count = (int) entry.getCount();
          final long[] values = new long[count];
          for (int i = 0; i < count; ++i) {
            // readBytes masks each byte before shifting, so signed types also come out unsigned;
            // for example, SSHORT bytes FF FF give 65535.
            values[i] = TiffUtils.readBytes(buffer, i * size, size, isSmallEndian);
          }
          // A single value is printed bare, and several are printed as a bracketed list.
          if (count > 1) {
            sb.append(Arrays.toString(values));
          } else {
            sb.append(values[0]);
          }
          break;
        case TIFFTag.TIFF_RATIONAL:
        case TIFFTag.TIFF_SRATIONAL:
          // A rational is two 4-byte integers in an 8-byte element, so with n = 4 the numerator is
          // bytes i to i+3 and the denominator is bytes i+4 to i+7.
          final int n = size / 2;
          for (int i = 0; i < buffer.length; i += size) {
            final long numerator = TiffUtils.readBytes(buffer, i, n, isSmallEndian);
            final long denominator = TiffUtils.readBytes(buffer, i + n, n, isSmallEndian);
            if (i > 0) {
              sb.append(", ");
            }
            // Each pair is printed as a fraction such as 72/1, with pairs separated by commas.
            sb.append(String.format("%d/%d", numerator, denominator));
          }
          break;
        case TIFFTag.TIFF_FLOAT:
          sb.append("FLOAT????");
          break;
        case TIFFTag.TIFF_DOUBLE:
          sb.append("DOUBLE????");
          break;
        default:
          sb.append("UNDEFINED????");
          break;
      }
      return sb.toString();
    } catch (IOException ex) {
      return "";
    }
  }
}
