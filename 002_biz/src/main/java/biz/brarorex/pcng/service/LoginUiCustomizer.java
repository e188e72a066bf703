/*
 * Keeps login page customizations in two stores: text and colors as ConfigManager string keys, and
 * logo and background images as files in the custom web content directory. An in-memory
 * loginBackgroundSelection records whether the background is a color or an image. The constructor
 * derives it from whether the stored background color is blank, and each setter updates it along
 * with the config value and the image file, so that setting a color removes the image and setting
 * an image clears the color. getLoginCustomization reads everything back into one
 * CustomLoginFields. Its image URIs carry a query value taken from the file's modification time,
 * or the application cache serial, so the URI changes when the image does.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Utility class for the web-ui to customize the look and feel for the login page.
 */
@Service
public class LoginUiCustomizer {

  public enum LoginBackgroundSelectionEnum {
    IMAGE,
    COLOR
  }

  /**
   * Read-only snapshot returned by getLoginCustomization; its constructor is package-private, so
   * only code in this package builds it.
   */
  public static class CustomLoginFields {

    public final String loginInstructions;
    public final String loginButtonColor;
    public final String loginBackgroundColor;
    public final String loginBackgroundImageUri;
    public final String loginLogoUri;
    public final LoginBackgroundSelectionEnum loginBackgroundSelection;

    CustomLoginFields(String loginInstructions, String loginButtonColor, String loginBackgroundColor,
                      String loginBackgroundImageUri, String loginLogoUri,
                      LoginBackgroundSelectionEnum loginBackgroundSelection) {

      this.loginInstructions = loginInstructions;
      this.loginButtonColor = loginButtonColor;
      this.loginBackgroundColor = loginBackgroundColor;
      this.loginBackgroundImageUri = loginBackgroundImageUri;
      this.loginLogoUri = loginLogoUri;
      this.loginBackgroundSelection = loginBackgroundSelection;
    }
  }

  private final ConfigManager configManager;

  /**
   * Not stored anywhere; it is rebuilt in the constructor from the background color key.
   */
  private LoginBackgroundSelectionEnum loginBackgroundSelection;

  /**
   * Resolved once at construction and used as the base for every custom file path below.
   */
  Path customContentWebDir;

  // keys used to store values in ConfigManager
  static String DISPLAY_LOGIN_BACKGROUND_COLOR = "display.login-background-color";
  static String DISPLAY_LOGIN_BUTTON_COLOR = "display.login-button-color";

  @Autowired
  public LoginUiCustomizer(ConfigManager configManager) {

    this.configManager = configManager;

    customContentWebDir = CustomContent.getCustomWebDir().toPath();

    // A null, empty or whitespace-only color means the image background is in use.
    if (StringUtils.isBlank(this.configManager.getString(DISPLAY_LOGIN_BACKGROUND_COLOR))) {
      loginBackgroundSelection = LoginBackgroundSelectionEnum.IMAGE;
    } else {
      loginBackgroundSelection = LoginBackgroundSelectionEnum.COLOR;
    }
  }

  public void customizeLoginLogo(byte[] logoBytes) {
    try {
      // Files.write replaces any existing logo file.
      writeCustomFile(logoBytes, "login-logo.png");
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public void customizeLoginBackgroundColor(String backgroundColor) {
    try {
      // The color is saved before the image is deleted, and the selection changes only after both
      // steps succeed.
      configManager.setString(DISPLAY_LOGIN_BACKGROUND_COLOR, backgroundColor);
      deleteCustomFile("login-bg.jpg");
      loginBackgroundSelection = LoginBackgroundSelectionEnum.COLOR;
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public void customizeLoginBackgroundImage(byte[] backgroundBytes) {
    try {
      // An empty color makes isBlank true, so after a restart the constructor again picks IMAGE.
      configManager.setString(DISPLAY_LOGIN_BACKGROUND_COLOR, "");
      writeCustomFile(backgroundBytes, "login-bg.jpg");
      loginBackgroundSelection = LoginBackgroundSelectionEnum.IMAGE;
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public void customizeLoginInstructions(String loginInstructions) {

    configManager.setString("display.login-instructions", loginInstructions);
  }

  public void customizeLoginButtonColor(String loginButtonColor) {

    configManager.setString(DISPLAY_LOGIN_BUTTON_COLOR, loginButtonColor);
  }

  public void resetCustomization() {

    try {
      deleteCustomFile("login-bg.jpg");
      deleteCustomFile("login-logo.png");
      loginBackgroundSelection = LoginBackgroundSelectionEnum.IMAGE;
      // Null values clear the keys, leaving the color blank, which matches the IMAGE selection set
      // above.
      configManager.setString(DISPLAY_LOGIN_BUTTON_COLOR, null);
      configManager.setString(DISPLAY_LOGIN_BACKGROUND_COLOR, null);
      configManager.setString("display.login-instructions", null);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  private String getLoginLogoUri() {

    String uriStr;
    String cacheParam;

    // If a custom logo file exists, its last-modified milliseconds become the query value; for a
    // file modified at 1234 ms the result is the custom URI plus "?1234".
    Path loginLogoImg = customContentWebDir.resolve("login-logo.png");
    if (Files.exists(loginLogoImg)) {
      uriStr = CustomContent.getLoginLogoImage();

      try {
        cacheParam = String.valueOf(Files.getLastModifiedTime(loginLogoImg).toMillis());
      } catch (IOException e) {
        throw new ApplicationException(e);
      }
    } else {
      // With no custom file, the bundled default is used and the cache serial is the query value.
      uriStr = "/images/login-logo2.png";
      cacheParam = ApplicationInfo.getInstance().getCacheSerial();
    }

    // URI.create throws IllegalArgumentException if the joined string is not valid URI syntax.
    return URI.create(uriStr + "?" + cacheParam).toString();
  }

  private String getLoginBackgroundUri() {

    String uriStr;
    String cacheParam;

    Path loginBgImgPath = customContentWebDir.resolve("login-bg.jpg");
    if (Files.exists(loginBgImgPath)) {
      uriStr = CustomContent.getLoginBackgroundImage();

      try {
        cacheParam = String.valueOf(Files.getLastModifiedTime(loginBgImgPath).toMillis());
      } catch (IOException e) {
        throw new ApplicationException(e);
      }
    } else {
      uriStr = "/images/login-bg.jpg";
      cacheParam = ApplicationInfo.getInstance().getCacheSerial();
    }

    return URI.create(uriStr + "?" + cacheParam).toString();
  }

  /**
   * Each call reads three config keys and checks two files, so the result shows the current state
   * and is never cached.
   */
  public CustomLoginFields getLoginCustomization() {

    return new CustomLoginFields(
        configManager.getString("display.login-instructions"),
        configManager.getString(DISPLAY_LOGIN_BUTTON_COLOR),
        configManager.getString(DISPLAY_LOGIN_BACKGROUND_COLOR),
        getLoginBackgroundUri(),
        getLoginLogoUri(),
        loginBackgroundSelection);
  }

  /**
   * False only when IMAGE is selected and no custom background file exists, which means the
   * default image is shown.
   */
  public boolean hasCustomizedBackground() {
    return loginBackgroundSelection.equals(LoginBackgroundSelectionEnum.COLOR)
        || Files.exists(customContentWebDir.resolve("login-bg.jpg"));
  }

  private void writeCustomFile(byte[] bytes, String path) throws IOException {

    // createDirectories does nothing if the directory already exists, so the first upload also
    // works.
    Files.createDirectories(customContentWebDir);
    Files.write(customContentWebDir.resolve(path), bytes);
  }

  private void deleteCustomFile(String path) throws IOException {
    // A file that is already missing is not an error, so the reset and color setters can call this
    // without checking first.
    Files.deleteIfExists(customContentWebDir.resolve(path));
  }
}
