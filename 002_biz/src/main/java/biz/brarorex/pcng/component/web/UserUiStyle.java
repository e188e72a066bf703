/*
 * Holds the user interface's custom header colour and custom logo, stored in a configuration
 * property and a logo file on disk. The constructor and each mutator rebuild a cached
 * UserUiCustomConfig snapshot. getCustomizationConfig therefore returns the latest state without
 * reading config or the file system on each call.
 */
package biz.brarorex.pcng.component.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.util.CustomContent;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class UserUiStyle {

    private static final String USER_UI_HEADER_BACKGROUND_KEY = "user-ui.custom-header-bg-color";

    public static final String USER_UI_DEFAULT_LOGO_SRC = "/images/user/header-logo3.png";

    private final ConfigManager configManager;
    private UserUiCustomConfig customizationConfig;

    public UserUiStyle(ConfigManager configManager) {
        this.configManager = configManager;
        reloadCustomizationConfig();
    }

    /**
     * Rebuilds the snapshot from the current property and logo file. An IOException while reading
     * the logo's modification time is rethrown as ApplicationException.
     */
    private void reloadCustomizationConfig() {
        boolean customLogoExists = CustomContent.getCustomUserUILogoImage().exists();
        String cacheParam = "";
        if (customLogoExists) {
            try {
                // The modification time in milliseconds becomes a query string, for example
                // path?1234. Each upload then gives the logo a different URL, so a cached copy of
                // an older logo is not reused.
                cacheParam =
                    String.valueOf(
                        Files.getLastModifiedTime(CustomContent.getCustomUserUILogoImage().toPath()).toMillis()
                    );
            } catch (IOException e) {
                throw new ApplicationException(e);
            }
        }

        // Without a custom logo file the logo source is null, which the snapshot exposes as an
        // empty Optional.
        customizationConfig =
            new UserUiCustomConfig(
                configManager.getString(USER_UI_HEADER_BACKGROUND_KEY, null),
                customLogoExists
                    ? CustomContent.getCustomUserUiLogoImagePath() + "?" + cacheParam
                    : null
            );
    }

    public UserUiCustomConfig getCustomizationConfig() {
        return customizationConfig;
    }

    public void customizeBackgroundColor(String customBgColor) {
        configManager.setString(USER_UI_HEADER_BACKGROUND_KEY, customBgColor);
        reloadCustomizationConfig();
    }

    /**
     * Overwrites any existing logo file with the given bytes, then reloads so the new modification
     * time reaches the logo URL.
     */
    public void customizeLogo(byte[] logo) {
        try {
            Files.write(CustomContent.getCustomUserUILogoImage().toPath(), logo);
        } catch (IOException e) {
            throw new ApplicationException(e);
        }
        reloadCustomizationConfig();
    }

    /**
     * Clears both customizations. A logo file that is already absent is not an error, but any
     * other delete failure becomes an ApplicationException.
     */
    public void resetCustomizations() {
        configManager.deleteProperty(USER_UI_HEADER_BACKGROUND_KEY);
        try {
            Files.deleteIfExists(CustomContent.getCustomUserUILogoImage().toPath());
        } catch (IOException e) {
            throw new ApplicationException(e);
        }
        reloadCustomizationConfig();
    }

    public static final class UserUiCustomConfig {

        private final String headerBackgroundColor;
        private final String logoSrc;

        public UserUiCustomConfig(String bgColor, String logoSrc) {
            this.headerBackgroundColor = bgColor;
            this.logoSrc = logoSrc;
        }

        /**
         * A null, empty or whitespace-only stored colour comes back as an empty Optional; any
         * other value is returned trimmed.
         */
        public Optional<String> getHeaderBackgroundColor() {
            return Optional.ofNullable(StringUtils.trimToNull(headerBackgroundColor));
        }

        public Optional<String> getLogoSrc() {
            return Optional.ofNullable(logoSrc);
        }
    }
}
