package biz.brarorex.pcng.plugin;

import java.util.Hashtable;

/**
 * A {@link Plugin} that external devices call by its id through the <code>callPlugin</code> API.
 */
public interface ExtDevicePlugin extends Plugin {

  /**
   * @return the id the devices call the plugin by.
   */
  String getId();

  /**
   * @return <code>true</code> if the plugin is enabled.
   */
  boolean isPluginEnabled();

  /**
   * @param args the arguments the device passes.
   * @return the result handed back to the device.
   */
  Hashtable<String, Object> call(Hashtable<String, Object> args);
}
