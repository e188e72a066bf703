/*
 * Holds an OCR language set that Jackson binds from the "languages" property through the
 * constructor; hashCode and equals both derive from that set alone.
 */
package biz.brarorex.pcng.service.scan.ocr.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Asks for text recognition in the given languages. Two instances are equal exactly when the
 * language sets match.
 */
public final class Ocr implements Serializable {

  private static final long serialVersionUID = 5219436371948652810L;

  private final Set<String> languages;

  /**
   * Keeps the given set by reference, so later changes to that set show in equals and hashCode.
   */
  public Ocr(@JsonProperty("languages") Set<String> languages) {
    this.languages = languages;
  }

  public Set<String> getLanguages() {
    return languages;
  }

  @Override
  public String toString() {
    return "Ocr(languages=" + languages + ")";
  }

  @Override
  public int hashCode() {
    return languages == null ? 0 : languages.hashCode();
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof Ocr) {
      Ocr ocr = (Ocr) object;
      // Two null sets count as equal, which matches the zero hash given to a null set.
      return languages == null ? ocr.languages == null : languages.equals(ocr.languages);
    }
    return false;
  }
}
