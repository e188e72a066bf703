/*
 * Keeps the header colour and logo customisation of the user web interface, backed by a config
 * property and a logo file on disk. The constructor builds a cached UserUiCustomConfig snapshot,
 * and each change method rebuilds it through reloadCustomizationConfig. getCustomizationConfig
 * therefore reflects the latest colour and logo without reading disk or config on each call. I/O
 * failures are rethrown wrapped in ApplicationException.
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

/**
 * Web user ui customization configuration
 */
@Component
public class UserUiStyle {

    private static final String USER_UI_HEADER_BACKGROUND_KEY = "user-ui.custom-header-bg-color";

    public static final String USER_UI_DEFAULT_LOGO_SRC = "/images/user/header-logo3.png";

    private final ConfigManager configManager;

    private UserUiCustomConfig customizationConfig;

    public UserUiStyle(final ConfigManager configManager) {
        this.configManager = configManager;
        reloadCustomizationConfig();
    }

    private void reloadCustomizationConfig() {
        final boolean customLogoExists = CustomContent.getCustomUserUILogoImage().exists();
        String cacheParam = "";

        if (customLogoExists) {
            try {
                // The file's last-modified time in milliseconds becomes a query parameter, so the
                // logo URL changes whenever the file is rewritten and a copy cached under the old
                // URL is not reused.
                cacheParam = String.valueOf(
                        Files.getLastModifiedTime(CustomContent.getCustomUserUILogoImage().toPath()).toMillis());
            } catch (IOException e) {
                throw new ApplicationException(e);
            }
        }

        // A missing colour property gives null, and no logo file gives a null logo source; both
        // surface as empty Optionals from the snapshot.
        customizationConfig = new UserUiCustomConfig(
                configManager.getString(USER_UI_HEADER_BACKGROUND_KEY, null),
                customLogoExists ? CustomContent.getCustomUserUiLogoImagePath() + "?" + cacheParam : null);
    }

    public UserUiCustomConfig getCustomizationConfig() {
        return customizationConfig;
    }

    public void customizeBackgroundColor(final String customBgColor) {
        configManager.setString(USER_UI_HEADER_BACKGROUND_KEY, customBgColor);
        reloadCustomizationConfig();
    }

    public void customizeLogo(final byte[] logo) {
        try {
            Files.write(CustomContent.getCustomUserUILogoImage().toPath(), logo);
        } catch (IOException e) {
            throw new ApplicationException(e);
        }
        reloadCustomizationConfig();
    }

    public void resetCustomizations() {
        // Deleting the property and then the file before reloading returns the snapshot to the
        // uncustomised state; deleteIfExists keeps a repeated reset from failing when no logo
        // exists.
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

        public UserUiCustomConfig(final String bgColor, final String logoSrc) {
            this.headerBackgroundColor = bgColor;
            this.logoSrc = logoSrc;
        }

        public Optional<String> getHeaderBackgroundColor() {
            // trimToNull treats a blank or whitespace-only colour the same as an unset one.
            return Optional.ofNullable(StringUtils.trimToNull(headerBackgroundColor));
        }

        public Optional<String> getLogoSrc() {
            return Optional.ofNullable(logoSrc);
        }
    }
}
