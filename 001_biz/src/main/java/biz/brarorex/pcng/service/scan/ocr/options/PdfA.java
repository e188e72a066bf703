/*
 * Holds one PDF/A flag that Jackson binds from the "enabled" property through the constructor;
 * hashCode and equals derive from that flag alone.
 */
package biz.brarorex.pcng.service.scan.ocr.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Whether the output PDF is made PDF/A. Two instances are equal exactly when the flag matches.
 */
public final class PdfA implements Serializable {

  private static final long serialVersionUID = 3359204725413683195L;

  private final boolean enabled;

  public PdfA(@JsonProperty("enabled") boolean enabled) {
    this.enabled = enabled;
  }

  public boolean getEnabled() {
    return enabled;
  }

  @Override
  public String toString() {
    return "PdfA(enabled=" + enabled + ")";
  }

  @Override
  public int hashCode() {
    // Boolean.hashCode yields 1231 for true and 1237 for false, so equal flags always hash alike.
    return Boolean.hashCode(enabled);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof PdfA) {
      PdfA pdfA = (PdfA) object;
      return enabled == pdfA.enabled;
    }
    return false;
  }
}
