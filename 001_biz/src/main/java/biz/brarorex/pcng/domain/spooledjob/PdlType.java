/*
 * Maps each page description language to a display name and a lowercase file extension, with
 * static lookups that scan every constant in declaration order and return null when nothing
 * matches.
 */
package biz.brarorex.pcng.domain.spooledjob;

import biz.brarorex.pcng.util.StringUtils;

import javax.annotation.CheckForNull;

/**
 * Page description language.
 */
public enum PdlType {

  /**
   * PDF is the only constant, so both lookups resolve either to PDF or to null.
   */
  PDF("PDF", "pdf");

  private final String _displayName;
  private final String _fileExtension;

  // ------------------------------------------------------------------------

  private PdlType(String displayName, String fileExtension) {
    _displayName = displayName;
    _fileExtension = fileExtension;
  }

  // ------------------------------------------------------------------------

  /**
   * The display name.
   */
  public String getDisplayName() {
    return _displayName;
  }

  // ------------------------------------------------------------------------

  /**
   * The file extension - lowercase US!
   */
  public String getFileExtension() {
    return _fileExtension;
  }

  // ------------------------------------------------------------------------

  @CheckForNull
  public static PdlType valueOfDisplayName(String displayName) {
    for (PdlType value : values()) {
      // The match is exact and case-sensitive: "PDF" matches, but "pdf" yields null.
      if (value.getDisplayName().equals(displayName)) {
        return value;
      }
    }
    return null;
  }

  // ------------------------------------------------------------------------

  /**
   * @param fileExtension file extension, without a leading dot; matched case-insensitively
   */
  @CheckForNull
  public static PdlType valueOfFileExtension(String fileExtension) {
    // Lowercasing the argument first means "PDF" and "Pdf" both match "pdf", but only because
    // stored extensions are kept lowercase.
    fileExtension = StringUtils.lowerCaseUS(fileExtension);
    for (PdlType value : values()) {
      if (value.getFileExtension().equals(fileExtension)) {
        return value;
      }
    }
    return null;
  }

  // ------------------------------------------------------------------------

}
