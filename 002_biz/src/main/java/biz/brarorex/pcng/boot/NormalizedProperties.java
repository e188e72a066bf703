package biz.brarorex.pcng.boot;

import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Lowercases and trims keys.  Values are trimmed when read, with undefined values returned as an
 * empty string.
 */
class NormalizedProperties {

  private final Properties properties = new Properties();

  public static NormalizedProperties of(Properties source) {

    NormalizedProperties normalized = new NormalizedProperties();
    normalized.putAll(source);

    return normalized;
  }

  public void putAll(Properties source) {

    // Only keys are normalized here; values are stored untrimmed. Two source keys differing only
    // in case or spacing collapse into one, and which value survives follows the source's
    // iteration order.
    source.forEach((key, value) -> properties.put(normalizeKey(key), value));
  }

  /**
   * The normalized properties themselves; changes to them are kept.
   */
  public Properties getProperties() {
    return properties;
  }

  public Set<String> keys() {
    return properties.stringPropertyNames();
  }

  public String getProperty(String key) {

    // The key is not normalized here, so callers must pass it lowercase and trimmed. A missing key
    // yields an empty string, never null.
    return StringUtils.trimToEmpty(properties.getProperty(key));
  }

  /**
   * Like getProperty, this does not normalize its argument.
   */
  public boolean containsKey(String key){
    return properties.containsKey(key);
  }

  private String normalizeKey(Object entryKey) {
    // A non-String key throws ClassCastException.
    return ((String) entryKey).trim().toLowerCase();
  }

  @Override
  public String toString() {
    return properties.toString();
  }
}
