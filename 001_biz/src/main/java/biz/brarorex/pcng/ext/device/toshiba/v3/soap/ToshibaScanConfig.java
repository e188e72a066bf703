/*
 * Stores a device's scan options: a single OCR flag and, per file type, a compression quality and
 * a preferred XML format value. Either per-type setter creates the entry for a type on first use.
 * Each getter falls back to a default when a type has no entry, so callers can read any type
 * without setting it first. Preferred XML values must pass WsdDocumentFormat.validXmlValue before
 * they are stored; a rejected value is logged and leaves any earlier value in place.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.papercut.server.lang.scan.FileTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the configuration that can be specified for a device.
 */
public class ToshibaScanConfig {

  private static final Logger logger = LoggerFactory.getLogger(ToshibaScanConfig.class);

  /**
   * Returned for any file type with no settings entry, and used as the starting value of every new
   * entry.
   */
  public static final ToshibaScanCompressionQuality DEFAULT_COMPRESSION_QUALITY_FACTOR =
    ToshibaScanCompressionQuality.MEDIUM;

  /**
   * Defaults to true; toString prints this flag as on when it is true.
   */
  boolean disableOCR = true;

  /**
   * Getters read an absent key and a key holding default values the same way, but equals does not:
   * setting MEDIUM compression for one type on a new config creates an entry, so that config no
   * longer equals a new one even though every getter returns the same values.
   */
  Map<FileTypeEnum, ToshibaScanFileSettings> fileSettings = new HashMap<>();

  public boolean isDisableOCR() {
    return disableOCR;
  }

  public void setDisableOCR(boolean disableOCR) {
    this.disableOCR = disableOCR;
  }

  public void setCompressionQualityFactor(FileTypeEnum fileType,
                                          ToshibaScanCompressionQuality compressionQualityFactor) {
    ToshibaScanFileSettings setting = fileSettings.get(fileType);
    if (setting == null) {
      setting = new ToshibaScanFileSettings();
      fileSettings.put(fileType, setting);
    }
    // Only the compression field changes; an entry created just above keeps the default preferred
    // XML value.
    setting.compressionQualityFactor = compressionQualityFactor;
  }

  public ToshibaScanCompressionQuality getCompressionQualityFactor(FileTypeEnum fileType) {
    ToshibaScanFileSettings setting = fileSettings.get(fileType);
    if (setting == null) {
      return DEFAULT_COMPRESSION_QUALITY_FACTOR;
    }
    return setting.compressionQualityFactor;
  }

  public String getPreferredXmlFileValue(FileTypeEnum fileType) {
    ToshibaScanFileSettings setting = fileSettings.get(fileType);
    if (setting == null) {
      return "";
    }
    return setting.preferredXmlFileValue;
  }

  public void setPreferredXmlValue(FileTypeEnum fileType, String preferredXmlValue) {
    // Validation runs before the map is touched, so an invalid value neither creates an entry nor
    // overwrites a stored one.
    if (!WsdDocumentFormat.validXmlValue(fileType, preferredXmlValue)) {
      logger.error("Ignoring invalid preferred xml value of {} for file-type {}", preferredXmlValue, fileType);
      return;
    }
    ToshibaScanFileSettings setting = fileSettings.get(fileType);
    if (setting == null) {
      setting = new ToshibaScanFileSettings();
      fileSettings.put(fileType, setting);
    }
    setting.preferredXmlFileValue = preferredXmlValue;
  }

  @Override
  public String toString() {
    return String.format("ToshibaScanConfig{disableOCR=%s, fileSettings=%s}",
                         (disableOCR ? "on" : "off"),
                         fileSettings.toString());
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }

    if (getClass() != o.getClass()) {
      return false;
    }

    final ToshibaScanConfig config = (ToshibaScanConfig) o;
    return config.disableOCR == this.disableOCR &&
      Objects.equals(config.fileSettings, this.fileSettings);
  }

  private static final class ToshibaScanFileSettings {
    ToshibaScanCompressionQuality compressionQualityFactor = DEFAULT_COMPRESSION_QUALITY_FACTOR;
    String preferredXmlFileValue = "";

    @Override
    public String toString() {
      return String.format("{device-compression=%s, device-preferred-format=%s}",
                           compressionQualityFactor,
                           preferredXmlFileValue);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (o == null) {
        return false;
      }

      if (getClass() != o.getClass()) {
        return false;
      }

      final ToshibaScanFileSettings settings = (ToshibaScanFileSettings) o;
      return Objects.equals(settings.compressionQualityFactor, this.compressionQualityFactor) &&
        Objects.equals(settings.preferredXmlFileValue, this.preferredXmlFileValue);
    }
  }

}
