/*
 * Reads the configured user-source type from the config manager on each call to get, mapping the
 * user-source.type string to an enum value.
 */
package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class UserSourceTypeConfig {

    private final ConfigManager configManager;

    public UserSourceTypeConfig(@NotNull ConfigManager configManager) {
        this.configManager = configManager;
    }

    @NotNull
    public OptionsUserSourceType get() {
        OptionsUserSourceType sourceType = OptionsUserSourceType.getEnum(configManager.getString("user-source.type"));
        // A null from getEnum becomes NONE, so get never returns null.
        return sourceType != null ? sourceType : OptionsUserSourceType.NONE;
    }
}
