/*
 * Immutable serializable holder of a single per-page color flag, fixed at construction and read
 * through one getter.
 */
package biz.brarorex.pcng.domain.event;

import java.io.Serializable;

public class PageData implements Serializable {
  
  private static final long serialVersionUID = 4261111463377830069L;
  
  public boolean isColor() {
    return isColor;
  }

  private final boolean isColor;

  public PageData(boolean isColor) {
    this.isColor = isColor;
  }
}
