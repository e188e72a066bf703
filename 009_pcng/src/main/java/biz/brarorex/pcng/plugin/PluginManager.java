package biz.brarorex.pcng.plugin;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process-wide singleton holding the plugins listed in ".plugin" files under the extension home.
 * The list is read once, at first access. Every accessor synchronizes on the instance, so reads
 * and removals never interleave.
 */
public class PluginManager {

    /**
     * Logger
     */
    private static final Log logger = LogFactory.getLog(PluginManager.class);

    private static PluginManager _instance = null;

    private List<Plugin> _plugins = new ArrayList<Plugin>();

    /**
     * Constructor. Loads the plugins.
     */
    private PluginManager() {
        loadPlugins();
    }

    /**
     * Gets the PluginManager instance
     * 
     * @return the PluginManager
     */
    public static synchronized PluginManager getInstance() {
        // Creation, and therefore all plugin loading, happens on the first call. The static lock
        // ensures only one instance ever loads plugins.
        if (_instance == null) {
            _instance = new PluginManager();
        }

        return _instance;
    }

    /**
     * Gets a copy of all the plugins.
     * 
     * @return a copy of all the plugins.
     */
    public synchronized List<Plugin> getAllPlugins() {
        // Callers get a copy, so they can iterate it while removePlugin changes the internal list.
        return new ArrayList<Plugin>(_plugins);
    }

    /**
     * Gets all the plugins of type t and enabled if Enablable.
     * 
     * @param t
     *            the type of the plugin to retrieve.
     * @return the set of plugins.
     */
    public synchronized <T extends Plugin> List<T> getPlugins(Class<T> t) {
        return getPlugins(t, true);
    }

    /**
     * Gets all the plugins of type t and may optionally only return enabled if
     * Enablable.
     * 
     * @param t
     *            the type of the plugin to retrieve.
     * @param onlyEnabled
     *            whether to return only enabled plugins.
     * @return the set of plugins.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Plugin> List<T> getPlugins(Class<T> t,
            boolean onlyEnabled) {

        List<T> l = new ArrayList<T>();
        for (Plugin p : _plugins) {

            // Matches subclasses and implementors of t, not only the exact class.
            if (t.isAssignableFrom(p.getClass())) {
                // Plugins that are not EnableablePlugin are always returned. When onlyEnabled is
                // false, every type match is returned.
                if (onlyEnabled && p instanceof EnableablePlugin) {
                    EnableablePlugin ep = (EnableablePlugin) p;
                    // A plugin whose enabled check throws is left out, and the rest of the lookup
                    // continues.
                    try {
                        if (ep.isPluginEnabled()) {
                            l.add((T) p);
                        }
                    } catch (Exception e) {
                        logger
                                .error("Plugin error occurred checking if plugin is enabled. Plugin: "
                                        + p.getClass().getSimpleName()
                                        + " Error: " + e.getMessage(), e);
                    }
                } else {
                    l.add((T) p);
                }
            }
        }

        return l;
    }

    /**
     * Gets the plugin by its class name.
     * 
     * @param clazz
     *            the class name of the plugin.
     * @return the plugin for name clazz, null if not found.
     */
    public synchronized <T extends Plugin> T getPluginByClass(Class<T> clazz) {
        // Compares exact class names, so a loaded subclass of clazz is not found. Loading creates
        // at most one instance per class name.
        return (T) getPluginByClass(clazz.getName());
    }

    /**
     * Gets the plugin by its class name.
     * 
     * @param className
     *            the class name of the plugin as a String.
     * @return the plugin for name clazz, null if not found.
     */
    public synchronized Plugin getPluginByClass(String className) {
        for (Plugin p : _plugins) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Removes the plugin. Does nothing if the plugin is not found.
     * 
     * @param plugin
     *            the plugin to remove.
     */
    public synchronized void removePlugin(Plugin plugin) {
        if (plugin == null) {
            return;
        }

        for (Iterator<Plugin> it = _plugins.iterator(); it.hasNext();) {
            Plugin p = it.next();
            // Compares by identity, not equals(), and removes only the first match.
            if (p == plugin) {
                logger.debug("Removed plugin: "
                        + plugin.getClass().getSimpleName());
                it.remove();
                break;
            }
        }
    }

    /**
     * Reads every regular file ending in ".plugin" (any case) in the extension home. Each line
     * holds one class name. Blank lines and lines starting with "#" (after trimming) are skipped.
     */
    private synchronized void loadPlugins() {

        logger.debug("Loading plugins");

        String extensionHome = ServerConfig.getInstance().getExtensionHome();

        File extHome = new File(extensionHome);
        // A missing directory leaves the plugin list empty. Nothing is thrown.
        if (!extHome.isDirectory()) {
            logger.error("Unable to find lib-ext directory. Not loading plugins.");
            return;
        }

        // Class names already loaded from any file. A repeated name is ignored, so each class is
        // instantiated once. Names that failed are never added, so a later listing of them is
        // tried again.
        Set<String> loaded = new HashSet<String>();

        // File.listFiles gives no ordering guarantee, so the order of plugins across files is not
        // fixed.
        File pluginFiles[] = extHome.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return false;
                }
                if (file.getName().toLowerCase().endsWith(".plugin")) {
                    return true;
                }
                return false;
            }
        });

        for (File file : pluginFiles) {

            if (logger.isDebugEnabled()) {
                logger.debug("Loading plugins from file: "
                        + file.getAbsolutePath());
            }

            // Files that vanished or cannot be read since the listing are skipped without a log
            // entry.
            if (file.exists() && file.isFile() && file.canRead()) {
                BufferedReader reader = null;
                String line = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    while ((line = reader.readLine()) != null) {
                        line = StringUtils.trimToNull(line);
                        if (line != null && !line.startsWith("#")
                                && !loaded.contains(line)) {

                            try {
                                Class<?> clazz = Class.forName(line);
                                // newInstance needs an accessible no-argument constructor.
                                // Otherwise the Throwable handler below logs the failure.
                                if (Plugin.class.isAssignableFrom(clazz)) {
                                    Plugin plugin = (Plugin) clazz
                                            .newInstance();

                                    // Recorded only after instantiation succeeds.
                                    loaded.add(line);
                                    _plugins.add(plugin);
                                    logger
                                            .info("Loaded plugin: "
                                                    + plugin.getClass()
                                                            .getSimpleName());
                                } else {
                                    logger.error("The plugin " + line
                                            + " does not implement Plugin interface.");
                                    continue;
                                }

                            } catch (ClassNotFoundException cnfe) {
                                logger
                                        .error("Unable to load extension from file: "
                                                + file
                                                + ", plugin: "
                                                + line
                                                + ". Plugin class not found.");
                            } catch (Throwable t) {
                                logger.error(
                                        "Unable to load extension from file: "
                                                + file + ", plugin: " + line
                                                + ". " + t.getMessage(), t);
                            }
                        }
                    }
                } catch (Throwable t) {
                    logger.error("Unable to load extension from file: " + file
                            + ", plugin: " + line + ". " + t.getMessage(), t);
                } finally {
                    // Runs on success and on failure. reader is still null if opening the file
                    // failed.
                    IOUtils.closeQuietly(reader);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Loaded " + _plugins.size() + " plugins.");
        }
    }
}
