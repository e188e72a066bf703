package biz.brarorex.pcng.plugin;

/**
 * A {@link Plugin} whose enabled state can be switched. {@link PluginManager#getPlugins(Class)} hands
 * out only the enabled ones.
 */
public interface EnableablePlugin extends Plugin {

  /**
   * @return <code>true</code> if the plugin is enabled.
   */
  boolean isPluginEnabled();
}
