/*
 * Prepares the Spring context before it is refreshed. It picks the active profiles from the server
 * configuration and puts every server configuration property ahead of the environment's other
 * property sources. It also registers a bean factory post-processor and installs a process-wide
 * Togglz feature manager. The profiles set here decide which profile-bound classes and beans load,
 * such as AppConfig and the two data source routers.
 */
package biz.brarorex.pcng.server.config;

import biz.brarorex.pcng.ext.device.BeanDefinitionRegistryProvider;
import biz.brarorex.pcng.feature.PaperCutFeaturesConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.togglz.core.context.StaticFeatureManagerProvider;
import org.togglz.core.manager.FeatureManagerBuilder;

/**
 * Initialize application context before java spring beans are registered.
 *
 */
public class AppConfigInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger logger = LoggerFactory.getLogger(AppConfigInitializer.class);

    private static final ServerConfig serverConfig = ServerConfig.getInstance();

    public AppConfigInitializer() {}

    @Override
    public void initialize(final ConfigurableApplicationContext applicationContext) {

        // Set active profiles based on the server configuration
        ConfigurableEnvironment environment = applicationContext.getEnvironment();

        // Replaces any profiles set earlier with exactly two: one for the environment and one for
        // the server role.
        environment.setActiveProfiles(
            resolveProfile()
        );

        // Has to happen before refresh so that placeholders such as ${database.url} resolve
        // against server configuration values.
        registerServerConfigPropertySource(applicationContext);

        applicationContext.addBeanFactoryPostProcessor(new BeanDefinitionRegistryProvider());

        logger.debug(
            "Starting {} {} with Spring profiles: {}",
            ApplicationInfo.getInstance().getApplicationName(),
            ApplicationInfo.getInstance().getDisplayVersion(),
            Arrays.toString(environment.getActiveProfiles())
        );

        initFeatureManagement();
    }

    /**
     * Register server configuration as a property source available to the application.
     * This enables spring configuration classes to get values as property placeholders
     * from the server configuration.
     */
    void registerServerConfigPropertySource(final ConfigurableApplicationContext applicationContext) {
        // addFirst gives these values priority over system properties and environment variables
        // for any key they share.
        applicationContext
            .getEnvironment()
            .getPropertySources()
            .addFirst(
                createServerConfigPropertySource()
            );
    }

    /**
     * Wraps the properties from ServerConfig under the source name "serverConfig"; the log records
     * how many keys it holds.
     */
    private static PropertiesPropertySource createServerConfigPropertySource() {
        Properties props = serverConfig.getAllProperties();

        logger.debug(
            "Creating application context properties based on {} values from server configuration...",
            props.size()
        );

        return new PropertiesPropertySource("serverConfig", props);
    }


    /**
     * Stores the manager in a static holder, so code that looks the manager up statically finds it
     * even outside Spring beans; each call replaces the previous one.
     */
    void initFeatureManagement() {
        PaperCutFeaturesConfig config = new PaperCutFeaturesConfig();
        logger.debug("Setting up feature manager for config: {}", config.getFeatureClass());
        StaticFeatureManagerProvider.setFeatureManager(
                new FeatureManagerBuilder()
                        .togglzConfig(config)
                        .build()
        );
    }

    /**
     * Example: a primary server outside development gives {"production", "applicationServer"}, and
     * a non-primary one in development gives {"development", "siteServer"}.
     */
    private static String[] resolveProfile() {
        return new String[] {
            serverConfig.isRunningInDevelopmentEnvironment()
                ? "development"
                : "production",
            serverConfig.getServerType().isPrimary()
                ? "applicationServer"
                : "siteServer",
        };
    }
}
