/*
 * Hands AbstractBeanBinder the ConfigManager type with the bean name "configManager", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ConfigManager;

public class ConfigManagerProvider extends AbstractBeanBinder<ConfigManager> {

    public ConfigManagerProvider() {
        super(ConfigManager.class, "configManager");
    }
}
