/*
 * Serves the header menu's branding for the web UI as JSON: the logo location and the top bar
 * color. Both values come from UserUiStyle's customization config, with fallbacks when a setting
 * is absent.
 */
package biz.brarorex.pcng.web.ui;

import biz.brarorex.pcng.component.web.UserUiStyle;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MenuResource {
    private final ResourceUtils resourceUtils;
    private final UserUiStyle userUiStyle;

    @Autowired
    public MenuResource(final ResourceUtils resourceUtils, final UserUiStyle userUiStyle) {
        this.resourceUtils = resourceUtils;
        this.userUiStyle = userUiStyle;
    }

    @GetMapping(path = "/web/menu", produces = "application/json")
    public MenuDetails getMenuDetails() {
        UserUiStyle.UserUiCustomConfig userUiConfig = userUiStyle.getCustomizationConfig();
        // Both settings are Optionals. An unset logo falls back to the bundled default image, and
        // an unset color becomes an empty string rather than null, so the client always gets a
        // string for both keys.
        String logoURI = userUiConfig.getLogoSrc().orElse("/images/user/header-logo3.png");
        String topBarColor = userUiConfig.getHeaderBackgroundColor().orElse("");
        return new MenuDetails(logoURI, topBarColor);
    }

    public static class MenuDetails {
        @JsonProperty
        final String logoURI;
        @JsonProperty
        final String topBarColor;

        public MenuDetails(final String logoURI,
                           final String topBarColor) {
            this.logoURI = logoURI;
            this.topBarColor = topBarColor;
        }
    }
}
