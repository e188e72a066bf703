/*
 * Holds settings read from papercut.properties in the context's data directory. Built-in defaults
 * are set first, so file values override them and keys missing from the file keep their defaults.
 * If reading fails, the error is logged and only the defaults remain. The getters never throw:
 * they return an empty string, 0 or false for missing or unusable values.
 */
package biz.brarorex.hp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SettingsWrapper {
  private static final Logger logger = Logger.getLogger(SettingsWrapper.class);

  private final Properties _settings = new Properties() {{
    setProperty("settings.debugMode", "true");
    setProperty("settings.localeOverride", "");
    setProperty("settings.serverPort", "9193");
    setProperty("settings.serverPortHttp", "9191");
  }};

  public SettingsWrapper(final Context context) {
    try {
      final InputStream input = new FileInputStream(context.getDataFile("papercut.properties"));
      _settings.load(input);
      input.close();
      logger.debug("obtained settings: size=" + _settings.size());
    } catch (IOException ex) {
      logger.error(ex);
    }
  }

  public String getString(final String key) {
    logger.debug(key + "=" + _settings.get(key));
    // Missing keys return an empty string rather than null, and surrounding whitespace is trimmed.
    return StringUtils.trimToEmpty((String) _settings.get(key));
  }

  public int getInt(final String key) {
    logger.debug(key + "=" + _settings.get(key));
    try {
      // Values are not trimmed here, so " 9191" or a missing key falls into the catch and yields
      // 0.
      return Integer.parseInt((String) _settings.get(key));
    } catch (final Exception ex) {
      logger.error(ex);
    }

    return 0;
  }

  public boolean getBoolean(final String key) {
    logger.debug(key + "=" + _settings.get(key));
    try {
      // Only a value equal to "true", ignoring case, gives true; a missing key gives false.
      return Boolean.valueOf((String) _settings.get(key));
    } catch (final Exception ex) {
      logger.error(ex);
    }

    return false;
  }
}
