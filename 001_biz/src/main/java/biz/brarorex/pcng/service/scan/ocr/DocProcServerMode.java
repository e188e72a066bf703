/*
 * Maps the system.scan.ocr.mode setting to a server mode by exact, case-sensitive match on the
 * constant name. Any other value, including null or a lowercase name, logs a warning and falls
 * back to ON_PREM.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.service.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Enum class to specify the type of DocProc Server */
public enum DocProcServerMode {
  CLOUD,
  ON_PREM;

  private static final Logger logger = LoggerFactory.getLogger(DocProcServerMode.class);

  public static DocProcServerMode readFromConfig(ConfigManager configManager) {
    String configValue = configManager.getString("system.scan.ocr.mode");
    for (DocProcServerMode serverMode : values()) {
      if (serverMode.name().equals(configValue)) {
        return serverMode;
      }
    }

    logger.warn("Invalid DocProc server mode config value '{}', fall back to on prem", configValue);
    return ON_PREM;
  }
}
