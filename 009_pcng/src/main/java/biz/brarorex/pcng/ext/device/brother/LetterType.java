package biz.brarorex.pcng.ext.device.brother;

/**
 * The character letter sets available on alphanumeric keypads: glyph, lower
 * case letters, upper case letters and numeric.
 * 
 */
public enum LetterType {
  /**
   * Declaration order fixes ordinal() and values(), so reordering changes both.
   */
  Glyph, LowerCase, UpperCase, Numeric;
}
