/*
 * Immutable serializable option holding a single int, kb, which alone decides equality and
 * hashing.
 */
package biz.brarorex.pcng.service.scan.ocr.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

public final class SplitBySize implements Serializable {

  private static final long serialVersionUID = 1601830211464241151L;

  private final int kb;

  /**
   * Any int value is stored as given; there is no range check.
   */
  public SplitBySize(@JsonProperty int kb) {
    this.kb = kb;
  }

  public int getKb() {
    return kb;
  }

  @Override
  public String toString() {
    return "SplitBySize(kb=" + kb + ")";
  }

  @Override
  public int hashCode() {
    // Equals the kb value itself, for example 1024 for kb 1024, so equal options always hash
    // alike.
    return Integer.hashCode(kb);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof SplitBySize) {
      SplitBySize split = (SplitBySize) object;
      return kb == split.kb;
    }
    return false;
  }
}
