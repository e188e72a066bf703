package biz.brarorex.pcng.service.scan.ocr.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Splits the output into documents of the given number of pages. Two instances are equal exactly
 * when pages matches.
 */
public final class SplitByPage implements Serializable {

  private static final long serialVersionUID = -4520937718204176433L;

  private final int pages;

  public SplitByPage(@JsonProperty("pages") int pages) {
    this.pages = pages;
  }

  public int getPages() {
    return pages;
  }

  @Override
  public String toString() {
    return "SplitByPage(pages=" + pages + ")";
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(pages);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof SplitByPage) {
      SplitByPage split = (SplitByPage) object;
      return pages == split.pages;
    }
    return false;
  }
}
