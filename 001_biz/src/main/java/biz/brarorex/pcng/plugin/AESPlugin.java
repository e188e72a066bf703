package biz.brarorex.pcng.plugin;

import java.util.List;

/**
 * A {@link Plugin} that encrypts the AES properties of the enabled plugins.
 */
public interface AESPlugin extends Plugin {

  /**
   * @param enabledPlugins the enabled plugins, whose properties are to be encrypted.
   */
  void scanAndEncryptAESProperties(List<Plugin> enabledPlugins);
}
