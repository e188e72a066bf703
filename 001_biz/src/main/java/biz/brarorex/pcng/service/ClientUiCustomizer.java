package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Customisations of the client UI. These are limited to the client logo and the configured background
 * color.
 */
@Service
public class ClientUiCustomizer {

  private static final Logger logger = LoggerFactory.getLogger(ClientUiCustomizer.class);

  private final ConfigManager configManager;

  /**
   * Package-private and not final, so code in this package can point it elsewhere. Every logo
   * method resolves against it.
   */
  Path customContentWebDir;

  @Autowired
  public ClientUiCustomizer(ConfigManager configManager) {
    this.configManager = configManager;
    this.customContentWebDir = CustomContent.getCustomWebDir().toPath();
  }

  /**
   * Customize the logo image displayed on the client.
   *
   * @param logoBytes byte array of the logo image
   */
  public void customizeClientLogo(byte[] logoBytes) {
    try {
      // Creates the directory on first upload; the write below would fail without it.
      Files.createDirectories(customContentWebDir);
      // Overwrites any earlier logo. The bytes are stored as given, with no check that they are a
      // PNG.
      Files.write(customContentWebDir.resolve("client-logo.png"), logoBytes);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  /**
   * Set a custom login button RGB color. To reset the value to default, pass in <code>null</code>
   *
   * @param loginButtonColor RGB value in hexadecimal (with a leading '#')
   */
  public void customizeClientBackgroundColor(String loginButtonColor) {
    // Null clears the stored value. The format is not checked here.
    configManager.setString(CLIENT_CONF_DISPLAY_BACKGROUND_COLOR, loginButtonColor);
  }

  /**
   * Delete all customizations.
   */
  public void resetCustomization() {
    try {
      // The file is deleted before the color is reset, so if the delete throws, the color stays
      // set.
      Files.deleteIfExists(customContentWebDir.resolve("client-logo.png"));
      configManager.setString(CLIENT_CONF_DISPLAY_BACKGROUND_COLOR, null);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public String getClientLogoUri() {
    Path clientLogoPath = customContentWebDir.resolve("client-logo.png");

    String uriStr;
    String cacheParam;
    // A custom logo uses its modification time as the cache parameter, so browsers fetch it again
    // after each upload. The default uses the application cache serial.
    if (Files.exists(clientLogoPath)) {
      uriStr = CustomContent.getClientLogoImage();
      try {
        cacheParam = String.valueOf(Files.getLastModifiedTime(clientLogoPath).toMillis());
      } catch (IOException e) {
        throw new ApplicationException(e);
      }
    } else {
      uriStr = "/images/client-logo.png"; // the default
      cacheParam = ApplicationInfo.getInstance().getCacheSerial();
    }

    // add a cachebuster and make sure it's escaped
    return URI.create(uriStr + "?" + cacheParam).toString();
  }

  public String getClientBackgroundColor() {
    return configManager.getString(CLIENT_CONF_DISPLAY_BACKGROUND_COLOR);
  }

  public boolean hasCustomLogo() {
    return Files.exists(customContentWebDir.resolve("client-logo.png"));
  }

  /**
   * Config key holding the client display background color.
   */
  static String CLIENT_CONF_DISPLAY_BACKGROUND_COLOR = "client.config.display-background-color";
}
