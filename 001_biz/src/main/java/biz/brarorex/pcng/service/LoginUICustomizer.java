/*
 * Reads and writes login-page display settings as keys in the ConfigManager it shares with its
 * parent home-page customizer. Each of the three setters stores one value under its own key.
 * getLoginCustomization reads these back, together with the inherited colour, image and background
 * settings, into one immutable snapshot. resetCustomization clears the parent's settings first and
 * then restores the three login keys.
 */
package biz.brarorex.pcng.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoginUICustomizer extends HomePageUICustomizer
{
  @Autowired
  public LoginUICustomizer(ConfigManager configManager)
  {
    super(configManager);
  }

  public void customizeLoginInstructions(String instructions)
  {
    configManager.setString("display.login-instructions", instructions);
  }

  public void customizeForgotLoginDetailsLinkText(String text)
  {
    configManager.setString("display.login-forgot-link-text", text);
  }

  public void customizeShowingForgotLoginDetailsLink(boolean showing)
  {
    configManager.setBoolean("display.login-showing-forgot-link-text", showing);
  }

  @Override
  public void resetCustomization()
  {
    super.resetCustomization();
    // Resetting leaves the forgot-details link shown by default, while the two text keys are set
    // to null.
    configManager.setBoolean("display.login-showing-forgot-link-text", true);
    configManager.setString("display.login-instructions", null);
    configManager.setString("display.login-forgot-link-text", null);
  }

  public CustomLoginFields getLoginCustomization()
  {
    // Builds a fresh snapshot on each call, so later setter calls do not change an object already
    // returned.
    return new CustomLoginFields(configManager.getString("display.login-instructions"),
                                 configManager.getString("display.login-forgot-link-text"),
                                 configManager.getString(DISPLAY_LOGIN_BUTTON_COLOR),
                                 configManager.getString(DISPLAY_LOGIN_BACKGROUND_COLOR),
                                 getLoginBackgroundUri(), getLoginLogoUri(),
                                 loginBackgroundSelection,
                                 configManager.getBoolean("display.login-showing-forgot-link-text")
    );
  }

  /**
   * Adds the three login-only values to the parent's colour, image and background fields; all are
   * public final and set once in the constructor.
   */
  public static class CustomLoginFields extends HomePageUICustomizer.HomeCustomFields
  {
    public final String loginInstructions;
    public final String forgotLoginDetailsLinkText;
    public final boolean showingForgotLoginDetailsLink;

    CustomLoginFields(String loginInstructions, String forgotLoginDetailsLinkText,
                      String loginButtonColor, String loginBackgroundColor, String loginBackgroundImageUri,
                      String loginLogoUri, HomePageUICustomizer.LoginBackgroundSelectionEnum loginBackgroundSelection,
                      boolean showingForgotLoginDetailsLink)
    {
      super(loginButtonColor, loginBackgroundColor, loginBackgroundImageUri, loginLogoUri, loginBackgroundSelection);
      this.loginInstructions = loginInstructions;
      this.forgotLoginDetailsLinkText = forgotLoginDetailsLinkText;
      this.showingForgotLoginDetailsLink = showingForgotLoginDetailsLink;
    }
  }
}
