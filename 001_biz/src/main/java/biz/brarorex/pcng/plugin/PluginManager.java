package biz.brarorex.pcng.plugin;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PluginManager class is for managing all types of plugins that can be added to this
 * application to enhance and extend application functionality.
 *
 * <p>The Plugin manager is implemented as a singleton so that all users of plugins will use the same
 * instance and ensure that everyone is working with the same set of plugins.
 */
public class PluginManager {
  /** Minimum major version of the deployed payment gateway plugins. */
  private static final int MINIMUM_SERVER_MAJOR_VERSION = 25;

  private static final Logger logger = LoggerFactory.getLogger(PluginManager.class);

  /** Singleton instance of the PluginManager. */
  private static PluginManager _instance;

  /**
   * Loaded plugins in load order, each class name at most once. Guarded by the instance lock.
   */
  private final List<Plugin> _plugins = Lists.newArrayList();

  /**
   * Filled only while the constructor runs (loadPlugins and removeIncompatiblePlugins). It is
   * usually empty, hence the zero capacity.
   */
  private final List<String> _pluginLoadErrors = Lists.newArrayListWithCapacity(0);

  /** Class constructor. */
  private PluginManager() {
    String extensionHome = ServerConfig.getInstance().getExtensionHome();

    PluginVersionFileReader pvfr = new PluginVersionFileReader(extensionHome);
    // If the version file reports a payment gateway major version below the minimum, the payment
    // gateway plugins are removed again once all plugins are loaded from the extension home.
    if (isCompatiblePluginVersion(pvfr)) {
      loadPlugins(extensionHome);
    } else {
      loadPlugins(extensionHome);
      removeIncompatiblePlugins();
    }
  }

  /**
   * Get the singleton instance for the PluginManager.
   *
   * @return A PluginManager instance.
   */
  public static synchronized PluginManager getInstance() {
    // The class lock makes construction happen once. Concurrent first callers wait until plugin
    // loading has finished.
    if (_instance == null) {
      _instance = new PluginManager();
    }
    return _instance;
  }

  /**
   * Gets all plugins that are available.
   *
   * @return A list of plugins.
   */
  public synchronized List<Plugin> getAllPlugins() {
    // Returns a copy, so callers can iterate it without holding the lock and cannot change the
    // registry.
    return new ArrayList<>(_plugins);
  }

  /**
   * Load the plugins of the specified type and return them.
   *
   * @param type The type of plugins to load and return.
   * @param <T> The plugin type.
   * @return A list of loaded plugins of the specified type.
   */
  public synchronized <T extends Plugin> List<T> getPlugins(Class<T> type) {
    // Defaults to enabled plugins only. Plugins that do not implement EnableablePlugin always
    // count as enabled.
    return getPlugins(type, true);
  }

  /**
   * Load the plugins with the specified enabled status of the specified type and return them.
   *
   * @param type The type of plugins to load and return.
   * @param enabledOnly True will load/register only 'enabled' plugins, False will load/register
   *     ALL other plugins.
   * @param <T> The plugin type.
   * @return A list of loaded plugins of the specified type.
   */
  public synchronized <T extends Plugin> List<T> getPlugins(Class<T> type, boolean enabledOnly) {
    // Matches on the runtime class and keeps load order. With enabledOnly, isPluginEnabled is
    // called on each candidate while the manager lock is held.
    return _plugins.stream()
        .filter(plugin -> type.isAssignableFrom(plugin.getClass()))
        .filter(plugin -> isValidPlugin(plugin, enabledOnly))
        .map(type::cast)
        .collect(Collectors.toList());
  }

  /**
   * Checks if the plugin is valid for loading. This check can ensure that only 'enabled' plugins
   * are loaded.
   *
   * @param plugin The plugin to check.
   * @param enabledOnly True will load/register only 'enabled' plugins, False will load/register
   *     ALL other plugins.
   * @return True if the plugin is valid to load, False otherwise.
   */
  private static boolean isValidPlugin(final Plugin plugin, final boolean enabledOnly) {

    // Plugin does not implement Enableable, therefore all plugins can be loaded ...
    // Also if we are not checking if plugin is enabled, then we can load all plugins ...
    if (!enabledOnly || !(plugin instanceof EnableablePlugin)) {
      return true;
    }
    EnableablePlugin ep = (EnableablePlugin) plugin;
    // A plugin whose isPluginEnabled throws is treated as disabled.
    try {
      if (ep.isPluginEnabled()) {
        return true;
      }
    } catch (Exception e) {
      logger.error(
          "Plugin error occurred checking if plugin is enabled. Plugin: {}"
              + " Error: {}",
          plugin.getClass().getSimpleName(),
          e.getMessage(),
          e);
    }
    logger.debug("Plugin is not enabled: {}", plugin);
    return false;
  }

  /**
   * Get a plugin by its class.
   *
   * @param clazz The class whose plugin is to be loaded.
   * @param <T> The plugin type.
   * @return The loaded plugin whose class matches the one that is specified.
   */
  public synchronized <T extends Plugin> T getPluginByClass(Class<T> clazz) {
    // Matches the exact class name, so an instance of a subclass of clazz is not returned. Returns
    // null when nothing matches.
    return (T) getPluginByClass(clazz.getName());
  }

  /**
   * Gets a plugin whose class name matches the specified value.
   *
   * @param className Uses the specified class name to get the plugin to load/register.
   * @return The specified plugin to load/register.
   */
  @Nullable
  public synchronized Plugin getPluginByClass(final String className) {
    for (Plugin p : _plugins) {
      if (p.getClass().getName().equals(className)) {
        return p;
      }
    }
    return null;
  }

  /**
   * Remove a plugin from the list of loaded plugins.
   *
   * @param plugin The plugin to be removed.
   */
  public synchronized void removePlugin(Plugin plugin) {
    // Null is ignored.
    if (plugin == null) {
      return;
    }

    Iterator<Plugin> it = _plugins.iterator();
    while (it.hasNext()) {
      Plugin p = it.next();
      // Compares by identity and removes the first match only.
      if (p == plugin) {
        logger.debug("Removed plugin: {}", plugin.getClass().getSimpleName());
        it.remove();
        break;
      }
    }
  }

  /**
   * Gets a list containing the plugin load errors.
   *
   * @return A list of plugin load errors.
   */
  public synchronized List<String> getPluginLoadErrors() {
    return Lists.newArrayList(_pluginLoadErrors);
  }

  /**
   * Load the plugins in the extension home directory.
   *
   * @param extensionHome The extension home.
   */
  private synchronized void loadPlugins(String extensionHome) {
    logger.debug("Loading plugins in {}...", extensionHome);

    File extHome = new File(extensionHome);
    // A missing directory leaves the registry empty. No load error message is recorded in that
    // case.
    if (!extHome.isDirectory()) {
      logger.error("Unable to find lib-ext directory. Not loading plugins.");
      return;
    }

    // The first registration of a class name wins. Duplicates listed in later files are still
    // instantiated and then dropped.
    Set<String> loaded = new HashSet<>();

    // File.listFiles does not promise any order, so which file wins a duplicate depends on the
    // filesystem.
    for (File file : getPluginRegistrationFiles(extHome)) {
      logger.debug("Loading plugins from file: {}", file.getAbsolutePath());

      for (Plugin plugin : loadRegisteredPlugins(file)) {
        String className = plugin.getClass().getName();
        if (loaded.contains(className)) {
          continue;
        }
        loaded.add(className);
        _plugins.add(plugin);
      }
    }
    logger.debug("Loaded {} plugins.", _plugins.size());
  }

  /**
   * Instantiates every class named in one registration file. A class that fails to load is logged
   * and skipped, except in the payment gateway case below.
   */
  private List<Plugin> loadRegisteredPlugins(final File file) {
    List<Plugin> plugins = new ArrayList<>();

    for (String className : readRegisteredPlugins(file)) {
      try {
        Plugin plugin = loadPlugin(className);
        if (plugin != null) {
          plugins.add(plugin);
        }
      } catch (ClassNotFoundException cnfe) {
        logger.error(
            "Unable to load extension from file: {}, plugin: {}." + " Plugin class not found.",
            file,
            className);
      } catch (NoClassDefFoundError ncdfe) {
        String msg = StringUtils.trimToEmpty(ncdfe.getMessage());
        // Treated as an outdated payment gateway module: one load error is recorded, and every
        // plugin from this file is discarded, including those already created.
        if (msg.contains("JettyContextPlugin") && className.contains("paymentgateway")) {
          _pluginLoadErrors.add(
              Messages.getString(getClass(), "PluginManager.incompat-payment-gateway"));
          logger.error(
              "Detected an incompatible version of the payment gateway module."
                  + " No payment gateways will be loaded."
                  + " Please update your payment gateway to a compatible"
                  + " version.");
          return Collections.emptyList();
        } else {
          logger.error(
              "Unable to load extension from file: {}, plugin: {}."
                  + " Missing required class: {}",
              file,
              className,
              msg);
        }
      } catch (Throwable t) {
        logger.error(
            "Unable to load extension from file: {}, plugin: {}. {}",
            file,
            className,
            t.getMessage(),
            t);
      }
    }
    return plugins;
  }

  /**
   * Format is one fully qualified class name per line. Lines that are blank after trimming, or
   * start with #, are skipped. A missing or unreadable file gives an empty list, and if a read
   * fails, the names read so far are kept.
   */
  private static List<String> readRegisteredPlugins(final File file) {
    List<String> plugins = new ArrayList<>();

    if (!file.exists() || !file.isFile() || !file.canRead()) {
      return plugins;
    }

    String className = null;
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      while ((className = reader.readLine()) != null) {
        className = StringUtils.trimToNull(className);
        if (className == null || className.startsWith("#")) {
          continue;
        }
        plugins.add(className);
      }
    } catch (IOException e) {
      logger.error(
          "Unable to load extension from file: {}" + ", plugin: {}. {}",
          file,
          className,
          e.getMessage(),
          e);
    }
    return plugins;
  }

  private static File[] getPluginRegistrationFiles(final File extHome) {
    logger.debug("Checking for plugins in {}", extHome);

    // Regular files only, whose names end in ".plugin" in any letter case.
    return extHome.listFiles(
        file -> !file.isDirectory() && file.getName().toLowerCase().endsWith(".plugin"));
  }

  @Nullable
  private static Plugin loadPlugin(final String className) throws ReflectiveOperationException {
    // Class.forName runs static initialisers. newInstance needs an accessible no-argument
    // constructor.
    Class<?> clazz = Class.forName(className);
    if (Plugin.class.isAssignableFrom(clazz)) {
      Plugin plugin = (Plugin) clazz.newInstance();
      logger.info("Loaded plugin: {}", plugin.getClass().getSimpleName());
      return plugin;
    } else {
      logger.error("The plugin {} does not implement Plugin interface.", className);
      return null;
    }
  }

  /**
   * Removes loaded plugins whose class name starts with the payment gateway package, then records
   * one load error.
   */
  private void removeIncompatiblePlugins() {
    logger.error("Found incompatible payment gateway plugins which will be removed");
    getAllPlugins().stream().filter(PluginManager::isPaymentGatewayPlugin).forEach(this::removePlugin);
    _pluginLoadErrors.add(
        Messages.getString(getClass(), "PluginManager.incompat-payment-gateway")
    );
  }

  private static boolean isPaymentGatewayPlugin(Plugin plugin) {
    return plugin.getClass().getName().startsWith("biz.brarorex.pcng.ext.paymentgateway");
  }

  /**
   * Returns false only for a readable file whose major version is below 25; the minor version is
   * ignored. For example, version-major=24 gives false and 25 gives true. A missing file, a
   * missing key or a non-integer value counts as compatible.
   */
  static boolean isCompatiblePluginVersion(final PluginVersionFileReader versionFileReader) {
    if (!versionFileReader.canRead()) {
      logger.debug(
          "Plugin version file not detected, assuming no plugins"
              + " deployed: {}",
          PluginVersionFileReader.VERSION_FILENAME);
      return true;
    }
    int versionMajor, versionMinor;
    try {
      PluginVersionFileReader.PluginVersion pluginVersion = versionFileReader.read();
      versionMajor = pluginVersion.majorVersion();
      versionMinor = pluginVersion.minorVersion();
    } catch (Exception e) {
      logger.warn("Couldn't parse payment gateway version information");
      return true;
    }
    logger.debug("Detected payment gateway plugin deployment version: {}.{}",
        versionMajor, versionMinor);
    if (versionMajor < MINIMUM_SERVER_MAJOR_VERSION) {
      logger.error(
          "Payment gateway plugins version: {}.{} are not compatible with"
              + " application server: {}",
          versionMajor, versionMinor, ApplicationInfo.getInstance().getDisplayVersion());
      return false;
    }
    return true;
  }

  /*
   * Passes all enabled plugins to each AES plugin so that it can encrypt
   * their properties.
   */
  public void scanAndEncryptAESPluginProperties() {
    // AES plugins are found whatever their enabled state, but they receive only the enabled
    // plugins, which includes themselves when they are enabled. Every AES plugin gets the same
    // list.
    List<AESPlugin> encryptPlugin =
        getAllPlugins().stream()
            .filter(plugin -> AESPlugin.class.isAssignableFrom(plugin.getClass()))
            .map(AESPlugin.class::cast)
            .toList();
    if (encryptPlugin.isEmpty()) {
      logger.info("Encrypt plugin does not exist");
      return;
    }
    List<Plugin> enabledPlugins = this.getPlugins(Plugin.class, true);
    encryptPlugin.forEach(e -> e.scanAndEncryptAESProperties(enabledPlugins));
  }
}
