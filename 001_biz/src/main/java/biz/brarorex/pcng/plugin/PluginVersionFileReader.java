/*
 * Reads the payment gateway version properties file from the plugin home. PluginManager calls
 * canRead first and treats a missing file as compatible.
 */
package biz.brarorex.pcng.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

public class PluginVersionFileReader {
  static final String VERSION_FILENAME = "ext-payment-gateway-version.txt";

  private final Properties properties = new Properties();

  private final File fileToRead;

  PluginVersionFileReader(String pluginHome) {
    this.fileToRead = new File(pluginHome, VERSION_FILENAME);
  }

  /**
   * Throws IOException if the file cannot be opened. Throws IllegalArgumentException if either
   * version key is missing or is not an integer.
   */
  PluginVersion read() throws IOException {
    try (FileInputStream fin = new FileInputStream(this.fileToRead)) {
      properties.load(fin);
    }
    return new PluginVersion(readMajorVersion(), readMinorVersion());
  }

  private int readMajorVersion() {
    return parse("version-major");
  }

  private int readMinorVersion() {
    return parse("version-minor");
  }

  /**
   * For example, version-major=25 gives 25, while version-major=abc fails parseInt and is rethrown
   * as "Invalid version-major value".
   */
  private int parse(String propertyName) {
    try {
      if (!properties.containsKey(propertyName)) {
        throw new IllegalArgumentException("Missing " + propertyName + " value");
      }
      return Optional.of(Integer.parseInt(properties.getProperty(propertyName))).orElseThrow();
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid " + propertyName + " value");
    }
  }

  boolean canRead() {
    return fileToRead.canRead();
  }

  record PluginVersion(int majorVersion, int minorVersion) {
  }
}
