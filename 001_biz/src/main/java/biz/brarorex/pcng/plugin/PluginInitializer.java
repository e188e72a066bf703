/*
 * On the SystemStarted event, this takes the PluginManager singleton and copies each recorded
 * plugin load error into the application log at ERROR level. It then gives three things to every
 * plugin that implements the matching interface, whether or not that plugin is enabled: the Spring
 * context, one PluginUtilsImpl built on that context, and the UserProperties bean. Each call into
 * a plugin is wrapped so that a plugin that throws is logged and the remaining plugins are still
 * set up. The context is expected to be set through setApplicationContext before the event
 * arrives.
 */
package biz.brarorex.pcng.plugin;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.Events;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PluginInitializer implements ApplicationContextAware {
  private static final Logger logger = LoggerFactory.getLogger(PluginInitializer.class);

  private final ApplicationLogManager applicationLogManager;
  private final UserProperties userProperties;

  private ApplicationContext applicationContext;

  @Autowired
  public PluginInitializer(
      ApplicationLogManager applicationLogManager, UserProperties userProperties) {
    this.applicationLogManager = applicationLogManager;
    this.userProperties = userProperties;
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @EventListener
  public void setupPlugins(@NotNull Events.SystemStarted event) {
    logger.debug("Setting up plugins: {}", event);

    // The first call builds the manager, which loads every plugin from the extension home. Later
    // calls reuse that same instance.
    PluginManager pm = PluginManager.getInstance();

    /*
     * Log error log entries if there are any plugins with load errors ...
     */
    for (String error : pm.getPluginLoadErrors()) {
      getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, error);
    }

    /*
     * Assign application context to all context aware plugins ...
     */
    for (SpringContextPlugin plugin : pm.getPlugins(SpringContextPlugin.class, false)) {
      try {
        plugin.setApplicationContext(this.applicationContext);
      } catch (Throwable t) {
        logger.error(
            "Error occurred executing 'setApplicationContext' on plugin: {}. {}",
            plugin,
            t.getMessage(),
            t);
      }
    }

    /*
     * Assign plugin utils object to all plugin utils aware plugins ...
     */
    List<PluginUtilsPlugin> utilPlugins = pm.getPlugins(PluginUtilsPlugin.class, false);
    if (!utilPlugins.isEmpty()) {
      logger.debug("Initialising Command plugins. Count: {}", utilPlugins.size());

      // One instance is shared by all these plugins, so they share its async thread counter and
      // its cached CSV separator.
      PluginUtilsImpl pluginUtils = new PluginUtilsImpl(this.applicationContext);
      for (PluginUtilsPlugin plugin : utilPlugins) {
        try {
          plugin.setPluginUtils(pluginUtils);
        } catch (Throwable t) {
          logger.error(
              "Error occurred executing 'setPluginUtils' on plugin: {}. {}",
              plugin,
              t.getMessage(),
              t);
        }
      }
    }

    /*
     * Assign application user properties to all user properties aware plugins ...
     */
    for (UserPropertiesPlugin plugin : pm.getPlugins(UserPropertiesPlugin.class, false)) {
      try {
        logger.debug("Set user properties on plugin: {}", plugin);
        plugin.setUserProperties(getUserProperties());
      } catch (Throwable t) {
        logger.error(
            "Error occurred executing 'setUserProperties' on plugin: {}. {}",
            plugin,
            t.getMessage(),
            t);
      }
    }

    logger.debug("Completed setting up plugins");
  }

  public ApplicationLogManager getApplicationLogManager() {
    return this.applicationLogManager;
  }

  public UserProperties getUserProperties() {
    return this.userProperties;
  }
}
