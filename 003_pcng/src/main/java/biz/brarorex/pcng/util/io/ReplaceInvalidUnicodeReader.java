/*
 * Wraps a character stream so that every char that Character.isDefined rejects comes out as the
 * replacement char given at construction. Both read forms check the chars as they pass through.
 * The end-of-stream value of -1 is returned unchanged.
 */
package biz.brarorex.pcng.util.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that filters invalid unicode chars, replacing them with the
 * supplied replacement char.
 */
public class ReplaceInvalidUnicodeReader extends FilterReader {
  private final char _replacement;

  public ReplaceInvalidUnicodeReader(Reader in, char replacement) {
    super(in);
    _replacement = replacement;
  }

  @Override
  public int read() throws IOException {
    int ch = super.read();
    // The ch >= 0 test keeps -1 as the end-of-stream signal rather than replacing it.
    if (ch >= 0 && !Character.isDefined(ch)) { return _replacement; }
    return ch;
  }

  @Override
  public int read(char cbuf[], int off, int len) throws IOException {
    int readChars = super.read(cbuf, off, len);
    // When the underlying read returns -1, the loop bound is below off, so nothing is scanned.
    for (int i = off; i < off + readChars; i++) {
      int codePoint = Character.codePointAt(cbuf, i);
      if (!Character.isDefined(codePoint)) {
        cbuf[i] = _replacement;
      }
    }
    return readChars;
  }

}
