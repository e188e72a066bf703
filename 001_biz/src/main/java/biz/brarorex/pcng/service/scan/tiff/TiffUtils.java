package biz.brarorex.pcng.service.scan.tiff;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.plugins.tiff.TIFFTag;

/**
 * Byte-order helpers for reading and writing TIFF integer fields, either in byte arrays or at a
 * file position.
 */
final class TiffUtils {

  //----- Private Constructors ---------------------------------------------------------------

  private TiffUtils() {
  }

  //----- Public methods ---------------------------------------------------------------------

  /**
   * Gets the length, in bytes of the the value for the given TIFF type.
   *
   * @param type A type defined in TIFFTag.
   * @return The length, in bytes.
   */
  static int getTypeLength(int type) {
    // TIFFTag.getSizeOfType throws IllegalArgumentException for a type outside the range TIFFTag
    // defines.
    return TIFFTag.getSizeOfType(type);
  }

  /**
   * Checks if the given type is an IFD pointer type
   *
   * @param type A type defined in TIFFTag.
   * @return {@code true} if the value for the given IFD has an unsigned long value, otherwise
   * {@code false}.
   */
  static boolean isIfdPointerType(final int type) {
    return TIFFTag.TIFF_IFD_POINTER == type;
  }

  //----- Methods for parsing the TIFF header ----------------------------------------------------

  /**
   * Reads a short within the given buffer at the given position.
   *
   * @param buffer        The buffer to read from
   * @param index         The position whithin the buffer where to start reading.
   * @param isSmallEndian The endian format
   * @return The value we read.
   */
  static int readShort(final byte[] buffer, int index, boolean isSmallEndian) throws IOException {
    // The mask in readBytes keeps the result between 0 and 65535.
    return (int) readBytes(buffer, index, getTypeLength(TIFFTag.TIFF_SHORT), isSmallEndian);
  }

  /**
   * Reads an 32-bit unsigned integer value, represented by a long, within the given buffer at the
   * given position.
   *
   * @param buffer        The buffer to read from
   * @param index         The position whithin the buffer where to start reading.
   * @param isSmallEndian The endian format
   * @return The value we read.
   */
  static long readLong(final byte[] buffer, int index, boolean isSmallEndian) throws IOException {
    return readBytes(buffer, index, getTypeLength(TIFFTag.TIFF_LONG), isSmallEndian);
  }

  /**
   * Reads bytes whithin the given buffer at the given position, up to the maximum number of bytes
   * given.
   *
   * @param buffer        The buffer to read from
   * @param index         The position whithin the buffer where to start reading.
   * @param numberOfBytes The number of bytes to read from the buffer
   * @param isSmallEndian The endian format
   * @return The value we read.
   */
  static long readBytes(final byte[] buffer, int index, final int numberOfBytes,
                        boolean isSmallEndian) throws IOException {
    verifyLength(buffer, index, numberOfBytes);

    long value = 0;
    // In little-endian order the first byte is the least significant, and in big-endian order it
    // is the most significant. For bytes {0x12, 0x34}, big-endian gives 0x1234 and little-endian
    // gives 0x3412.
    int shiftBits = isSmallEndian ? 0 : (numberOfBytes - 1) * 8;
    final int shiftCount = isSmallEndian ? 8 : -8;

    for (int i = 0; i < numberOfBytes; i++) {
      // The mask is needed because a Java byte is sign-extended when cast to long. Without it, a
      // 0xFF byte would set every higher bit. With it, a 4-byte read of FF FF FF FF gives
      // 4294967295, not -1, so signed TIFF types also come back unsigned.
      long mask = 0xffL << shiftBits;
      value |= ((long) buffer[index + i] << shiftBits) & mask;
      shiftBits += shiftCount;
    }

    return value;
  }


  //----- Methods for writing the TIFF header ----------------------------------------------------

  /**
   * Writes a given value in the given buffer at the given position.
   *
   * @param buffer        The buffer to write to
   * @param index         The position whithin the buffer where to start writing.
   * @param isSmallEndian The endian format
   * @param value         The value to write within the buffer
   */
  static void writeShort(final byte[] buffer, int index, boolean isSmallEndian, final int value)
          throws IOException {
    writeBytes(buffer, index, getTypeLength(TIFFTag.TIFF_SHORT), isSmallEndian, value);
  }

  /**
   * Writes a given value in the given buffer at the given position.
   *
   * @param buffer        The buffer to write to
   * @param index         The position whithin the buffer where to start writing.
   * @param isSmallEndian The endian format
   * @param value         The value to write within the buffer
   */
  static void writeLong(final byte[] buffer, int index, boolean isSmallEndian, final long value)
          throws IOException {
    writeBytes(buffer, index, getTypeLength(TIFFTag.TIFF_LONG), isSmallEndian, value);
  }

  /**
   * Writes a given value in the given buffer at the given position. We limit the number of bytes
   * written to the buffer to the given number, but enforce the value to check it can be contained
   * in the allocated number of bytes, to avoid unintended GIGO effects.
   *
   * @param buffer        The buffer to write to
   * @param index         The position whithin the buffer where to start writing.
   * @param numberOfBytes The number of bytes to write to the buffer
   * @param isSmallEndian The endian format
   * @param value         The value to write within the buffer
   */
  static void writeBytes(final byte[] buffer, int index, final int numberOfBytes,
                         boolean isSmallEndian, final long value) throws IOException {
    verifyLength(buffer, index, numberOfBytes);
    // The value must fit in the given width. For 2 bytes it must be below 65536, and for 4 bytes
    // below 2^32. Negative values pass this check and are written as their low-order bytes.
    if (value >= (0x1L << (8 * numberOfBytes))) {
      throw new IOException(String.format("Value %d is too big to write in %d bytes",
              value, numberOfBytes));
    }

    int shiftBits = isSmallEndian ? 0 : (numberOfBytes - 1) * 8;
    final int shiftCount = isSmallEndian ? 8 : -8;

    long byteMask = 0xffL;
    for (int i = 0; i < numberOfBytes; ++i) {
      // Unsigned shift, so the sign bit is never pulled into the written byte.
      buffer[index + i] = (byte) ((value >>> shiftBits) & byteMask);
      shiftBits += shiftCount;
    }
  }

  /**
   * Ensures we are not attempting to read or write more bytes than available in the buffer.
   *
   * @param buffer        The buffer to read from
   * @param index         The position whithin the buffer where to start reading.
   * @param numberOfBytes The number of bytes to read from the buffer
   * @throws IOException In case we will read or write outside the limits of the buffer.
   */
  static void verifyLength(final byte[] buffer, final int index, final int numberOfBytes)
          throws IOException {
    // Written as a subtraction so that index + numberOfBytes cannot overflow. A zero-byte access
    // at index == buffer.length passes.
    if ((index < 0) || (buffer.length - index < numberOfBytes)) {
      throw new IOException(String.format("Error attempting to access %d bytes from %d bytes buffer at index %d",
              numberOfBytes, buffer.length, index));
    }
  }

  /**
   * Writes a short value to a position in the given file descriptor.
   *
   * @param position      The position in the file to write at.
   * @param value         The value to write.
   * @param isSmallEndian The endian format
   * @param output        The file descriptor we are writing to.
   */
  static void writeShort(int value, long position, boolean isSmallEndian, RandomAccessFile output)
          throws IOException {
    // Seeks first, so the file pointer ends just after the two bytes written.
    output.seek(position);
    final byte[] buffer = new byte[getTypeLength(TIFFTag.TIFF_SHORT)];
    writeShort(buffer, 0, isSmallEndian, value);
    output.write(buffer, 0, buffer.length);
  }

  /**
   * Writes a long value to a position in the given file descriptor.
   *
   * @param position      The position in the file to write at.
   * @param value         The value to write.
   * @param isSmallEndian The endian format
   * @param output        The file descriptor we are writing to.
   */
  static void writeLong(long value, long position, boolean isSmallEndian, RandomAccessFile output)
          throws IOException {
    // Same as writeShort above, with a 4-byte field. The value must be below 2^32 or an
    // IOException is thrown before anything is written.
    output.seek(position);
    final byte[] buffer = new byte[getTypeLength(TIFFTag.TIFF_LONG)];
    writeLong(buffer, 0, isSmallEndian, value);
    output.write(buffer, 0, buffer.length);
  }
}
