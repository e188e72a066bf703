package biz.brarorex.pcng.plugin

import biz.brarorex.pcng.service.ApplicationLogManager
import biz.brarorex.pcng.service.Events
import com.papercut.server.lang.service.ApplicationLogLevelEnum
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

/**
 * Plugin Initializer to setup plugins on server start.
 */
@Component
class PluginInitializer @Autowired
constructor(
        val applicationLogManager: ApplicationLogManager,
        val userProperties: UserProperties) : ApplicationContextAware {

    internal val logger: Logger = LoggerFactory.getLogger(PluginInitializer::class.java)

    // setupPlugins reads this, so Spring must set it before SystemStarted is handled; reading it
    // earlier makes lateinit throw.
    private lateinit var applicationContext: ApplicationContext

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }

    /**
     * Handle System Started Event to configure plugins with references to various utilities.
     *
     * @param event Event fired when application has started.
     */
    @EventListener
    fun setupPlugins(event: Events.SystemStarted) {
        // Setup plugins
        logger.debug("Setting up plugins: {}", event)

        val pm = PluginManager.getInstance()

        // Log any invalid plugins to application log so they are visible to admin.
        pm.pluginLoadErrors.onEach {
            applicationLogManager.logRaw("", ApplicationLogLevelEnum.ERROR, it)
        }

        // Plugins requiring spring application context.
        pm.getPlugins<SpringContextPlugin>(SpringContextPlugin::class.java, false)
                .onEach {
                    // Each plugin call has its own try, so one failing plugin never stops the
                    // others; catching Throwable also covers Errors.
                    try {
                        it.setApplicationContext(applicationContext)
                    } catch (t: Throwable) {
                        // The Throwable is passed after the two placeholder arguments, so SLF4J
                        // logs its stack trace as well as its message.
                        logger.error("Error occurred executing 'setApplicationContext' on plugin: {}. {}", it, t.message, t)
                    }
                }

        // Plugins requiring a utility reference so they can query values and raise events, etc.
        val utilPlugins = pm.getPlugins<PluginUtilsPlugin>(PluginUtilsPlugin::class.java, false)
        // PluginUtilsImpl is created only when at least one plugin wants it, and that one instance
        // is shared by all of them.
        if (utilPlugins.size > 0) {
            logger.debug("Initialising Command plugins. Count: {}", utilPlugins.size)
            val pluginUtils = PluginUtilsImpl(applicationContext)
            utilPlugins.onEach {
                try {
                    (it as PluginUtilsPlugin).setPluginUtils(pluginUtils)
                } catch (t: Throwable) {
                    logger.error("Error occurred executing 'setPluginUtils' on plugin: {}. {}", it, t.message, t)
                }
            }
        }

        // User properties come from the constructor, not the application context, so this step
        // does not depend on the context being set.
        pm.getPlugins<UserPropertiesPlugin>(UserPropertiesPlugin::class.java, false)
                .onEach {
                    try {
                        // Give plugin a reference to user properties so its possible
                        // to send user properties to PaperCut.
                        it.setUserProperties(userProperties)
                    } catch (t: Throwable) {
                        logger.error("Error occurred executing 'setUserProperties' on plugin: {}. {}", it, t.message, t)
                    }
                }

        logger.debug("Completed setting up plugins")
    }
}
