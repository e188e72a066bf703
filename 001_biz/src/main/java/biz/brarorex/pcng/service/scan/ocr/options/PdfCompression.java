/*
 * Immutable serializable option holding one PDF compression level, compared and hashed by that
 * level alone.
 */
package biz.brarorex.pcng.service.scan.ocr.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

public final class PdfCompression implements Serializable {

  private static final long serialVersionUID = -9126145355582292268L;

  private final int compressionLevel;

  /**
   * Any int is accepted, as the constructor does no range check.
   */
  public PdfCompression(@JsonProperty int compressionLevel) {
    this.compressionLevel = compressionLevel;
  }

  public int getCompressionLevel() {
    return compressionLevel;
  }

  @Override
  public String toString() {
    return "PdfCompression(compressionLevel=" + compressionLevel + ")";
  }

  @Override
  public int hashCode() {
    // Integer.hashCode returns the int itself, so a level of 5 hashes to 5, matching equals for
    // any two instances with the same level.
    return Integer.hashCode(compressionLevel);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof PdfCompression) {
      PdfCompression compression = (PdfCompression) object;
      return compressionLevel == compression.compressionLevel;
    }
    return false;
  }
}
