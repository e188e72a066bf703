package biz.brarorex.pcng.service;

/**
 * Receives the changed key, so one observer can serve several properties.
 */
public interface ConfigUpdateObserver {
  /**
   * The property is the key of the property that has changed.
   */
  void configUpdated(ConfigManager configManager, String property);
}
