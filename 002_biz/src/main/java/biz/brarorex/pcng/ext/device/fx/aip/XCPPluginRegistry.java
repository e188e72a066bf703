package biz.brarorex.pcng.ext.device.fx.aip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Plugin registry singleton. Responsible for managing all individual plugin instances.
 */
public class XCPPluginRegistry {

	/** Logger. */
	private final static Logger logger = Logger.getLogger(XCPPluginRegistry.class.getName());

    /**
     * Keyed by the descriptor ID, so one plugin instance per ID.
     */
    private final Map _plugins = new HashMap(); //<String, XCPPlugin>
    /**
     * Created eagerly when the class loads.
     */
    final static XCPPluginRegistry _registry = new XCPPluginRegistry();

    private XCPPluginRegistry() {
    }

    /**
     * Plugin registry singleton.
     * @return Singleton instance
     */
    public static XCPPluginRegistry getInstance() {
        return _registry;
    }

    /**
     * Gets login plugin instance.
     * @return Login plugin instance (null if not started)
     */
    public static XCPPlugin getLoginPlugin() {
    	// Returns null if no plugin with this ID is registered.
    	return getInstance().getPlugin("biz.brarorex.pcng.ext.device.fx.aip.login");
    }

    /**
     * Gets card plugin instance.
     * @return Card plugin instance (null if not started)
     */
    public static XCPPlugin getCardPlugin() {
    	return getInstance().getPlugin("biz.brarorex.pcng.ext.device.fx.aip.card");
    }

    /**
     * Registers a plugin.
     * @param plugin Plugin to register
     */
    public void register(final XCPPlugin plugin) {
        logger.info("Register: " + plugin);
        // A second plugin with the same ID replaces the first.
        _plugins.put(plugin.getDescriptor().getId(), plugin);
    }

    /**
     * Unregisters a plugin.
     * @param plugin Plugin to unregister
     */
    public void unregister(final XCPPlugin plugin) {
        logger.info("Unregister: " + plugin);
        // Removes whatever is registered under this ID, even if it is a different instance.
        _plugins.remove(plugin.getDescriptor().getId());
    }

    /**
     * Gets registered plugin based on the specified plugin ID.
     * @param pluginId Plugin ID to lookup
     * @return Plugin instance registered to the plugin ID
     */
    public XCPPlugin getPlugin(final String pluginId) {
        return (XCPPlugin) _plugins.get(pluginId);
    }

    /**
     * Gets plugins IDs.
     *
     * @return List of plugin IDs
     */
    public Set getPluginIds() {
        // Returns the map's live key view, not a copy.
        return _plugins.keySet();
    }


	/**
	 * Refreshes all registered (loaded) plugins with the configuration.
	 *
	 * @param properties Configuration to be consumed by the plugins
	 */
	public void notifyPluginConfig(final Properties properties) {
		for (final Iterator it = _plugins.entrySet().iterator(); it.hasNext();) {
			final Map.Entry e = (Map.Entry)it.next();
			final XCPPlugin xcpPlugin = (XCPPlugin)e.getValue();
			// Order matters: notifyPluginConfig compares the new values against the plugin's
			// current properties, and refreshPluginConfig then overwrites them. Swapped, every key
			// would look unchanged and no logger would be reconfigured.
			xcpPlugin.notifyPluginConfig(properties); // update plugin functionality
			xcpPlugin.refreshPluginConfig(properties); // update plugin properties
		}
	}
}
