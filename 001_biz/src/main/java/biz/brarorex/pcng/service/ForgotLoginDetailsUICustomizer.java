/*
 * Stores and reads the forgot-login-details page customizations as ConfigManager values under
 * display.forgot-login-details keys. Each setter writes one key, and resetCustomization clears
 * them. getForgotLoginDetailsCustomization merges these page values with the login colors, images
 * and background selection inherited from HomePageUICustomizer into one
 * CustomForgotLoginDetailsFields snapshot.
 */
package biz.brarorex.pcng.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ForgotLoginDetailsUICustomizer extends HomePageUICustomizer {

    @Autowired
    public ForgotLoginDetailsUICustomizer(ConfigManager configManager) {
        super(configManager);
    }

    public void customizeTitle(String value) {
        configManager.setString("display.forgot-login-details-title", value);
    }

    public void customizeShowingLogo(boolean value) {
        configManager.setBoolean("display.forgot-login-details-show-logo", value);
    }

    public void customizeContent(String value) {
        configManager.setString("display.forgot-login-details-content", value);
    }

    public void customizeBackLoginButtonText(String value) {
        configManager.setString("display.forgot-login-details-back-button-text", value);
    }

    /**
     * Sets the logo flag to false and the three text keys to null. It does not call super, so the
     * inherited home page settings keep their values.
     */
    @Override
    public void resetCustomization() {
        configManager.setBoolean("display.forgot-login-details-show-logo", false);
        configManager.setString("display.forgot-login-details-title", null);
        configManager.setString("display.forgot-login-details-content", null);
        configManager.setString("display.forgot-login-details-back-button-text", null);
    }

    /**
     * Each call reads ConfigManager again, so the result reflects the values stored at that
     * moment. The background selection comes from the inherited field rather than from config.
     */
    public CustomForgotLoginDetailsFields getForgotLoginDetailsCustomization() {
        return new CustomForgotLoginDetailsFields(
            configManager.getString(DISPLAY_LOGIN_BUTTON_COLOR),
            configManager.getString(DISPLAY_LOGIN_BACKGROUND_COLOR),
            getLoginBackgroundUri(),
            getLoginLogoUri(),
            loginBackgroundSelection,
            configManager.getString("display.forgot-login-details-title"),
            configManager.getString("display.forgot-login-details-content"),
            configManager.getString("display.forgot-login-details-back-button-text"),
            configManager.getBoolean("display.forgot-login-details-show-logo")
        );
    }

    /**
     * An immutable value object with public final fields that adds the forgot-page text and logo
     * flag to the inherited home page fields.
     */
    public static class CustomForgotLoginDetailsFields extends HomeCustomFields {

        public final String formTitle;
        public final String formContent;
        public final String redirectButtonText;
        public final boolean showLogo;

        CustomForgotLoginDetailsFields(
            String buttonColor,
            String backgroundColor,
            String backgroundImageUri,
            String logoUri,
            LoginBackgroundSelectionEnum loginBackgroundSelection,
            String formTitle,
            String formContent,
            String redirectButtonText,
            boolean showLogo
        ) {
            // The first five arguments go to HomeCustomFields unchanged and in the same order.
            super(buttonColor, backgroundColor, backgroundImageUri, logoUri, loginBackgroundSelection);
            this.formTitle = formTitle;
            this.formContent = formContent;
            this.redirectButtonText = redirectButtonText;
            this.showLogo = showLogo;
        }
    }

}
