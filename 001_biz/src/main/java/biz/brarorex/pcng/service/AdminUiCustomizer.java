/*
 * Keeps a custom admin logo as one of two PNG files under the server home's custom/web directory,
 * and the layout is inferred only from whether the above-navigation file exists. The mutators
 * write, move or delete these files so that at most the intended one decides the layout, and
 * getAdminLogoUri picks the image to serve with a cache-busting query. Any IOException is rethrown
 * wrapped in ApplicationException.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages the custom admin logo files kept in the server's custom/web directory.
 */

@Service
public class AdminUiCustomizer {

  public enum AdminLogoLayout {
    ABOVE_NAVIGATION,
    BELOW_NAVIGATION
  }

  private final Path aboveNavigationAdminLogoPath;
  private final Path belowNavigationAdminLogoPath;
  private final String systemCacheParam;

  @Autowired
  public AdminUiCustomizer(ServerConfig serverConfig) {
    Path customWebPath =  Paths.get(serverConfig.getServerHome(), "custom/web");
    aboveNavigationAdminLogoPath = customWebPath.resolve("admin-main-logo.png");
    belowNavigationAdminLogoPath = customWebPath.resolve("admin-logo.png");
    systemCacheParam = ApplicationInfo.getInstance().getCacheSerial();
  }

  public void customizeAdminLogo(byte[] logoBytes, AdminLogoLayout adminLogoLayout) {
    try {
      if (adminLogoLayout == AdminLogoLayout.ABOVE_NAVIGATION) {
        Files.write(aboveNavigationAdminLogoPath, logoBytes);
      } else {
        Files.write(belowNavigationAdminLogoPath, logoBytes);
        // Removing the above-navigation file is what makes getAdminLogoLayout report
        // BELOW_NAVIGATION after this upload.
        Files.deleteIfExists(aboveNavigationAdminLogoPath);
      }
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public void customizeAdminLogo(AdminLogoLayout adminLogoLayout) {
    try {
      if (adminLogoLayout == AdminLogoLayout.ABOVE_NAVIGATION) {
        // Returning here keeps the existing above-navigation logo, and it also avoids the move
        // below, which has no REPLACE_EXISTING and would throw if the target already existed.
        if (Files.exists(aboveNavigationAdminLogoPath)) return;

        if (Files.exists(belowNavigationAdminLogoPath)) {
          Files.move(belowNavigationAdminLogoPath, aboveNavigationAdminLogoPath);
        }
      } else {
        if (Files.exists(aboveNavigationAdminLogoPath)) {
          // REPLACE_EXISTING is needed because an older below-navigation logo may still be on
          // disk.
          Files.move(aboveNavigationAdminLogoPath, belowNavigationAdminLogoPath, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public void resetCustomization() {
    try {
      Files.deleteIfExists(aboveNavigationAdminLogoPath);
      Files.deleteIfExists(belowNavigationAdminLogoPath);
    } catch (IOException e) {
      throw new ApplicationException(e);
    }
  }

  public URI getAdminLogoUri() {
    String uriStr;
    String cacheParam;

    try {
      if (getAdminLogoLayout() == AdminLogoLayout.ABOVE_NAVIGATION) {
        uriStr = CustomContent.getAdminBrandingMainHeaderImagePath();
        // The modification time in milliseconds becomes the query string, so rewriting the logo
        // changes its URI and defeats browser caching.
        cacheParam = String.valueOf(Files.getLastModifiedTime(aboveNavigationAdminLogoPath).toMillis());
      } else if (Files.exists(belowNavigationAdminLogoPath)) {
        uriStr = CustomContent.getAdminBrandingHeaderImagePath();
        cacheParam = String.valueOf(Files.getLastModifiedTime(belowNavigationAdminLogoPath).toMillis());
      } else {
        // With no custom files, the built-in header image is used, and the application cache
        // serial is its cache key.
        uriStr = "/images/header-logo3.png";
        cacheParam = systemCacheParam;
      }
    } catch (IOException e) {
      throw new ApplicationException(e);
    }

    return URI.create(uriStr + "?" + cacheParam);
  }

  public AdminLogoLayout getAdminLogoLayout() {
    // The layout is derived from file existence alone, so a missing above-navigation file always
    // means BELOW_NAVIGATION, even when no custom logo exists.
    return Files.exists(aboveNavigationAdminLogoPath) ? AdminLogoLayout.ABOVE_NAVIGATION : AdminLogoLayout.BELOW_NAVIGATION;
  }

}
