/*
 * Keeps the system-wide default locale as a string under the config key system.default-locale and
 * applies it to the JVM with Locale.setDefault. Reading parses the stored string. Writing stores
 * the locale, or a blank string for null, and then calls setupDefaultLocale. That method falls
 * back to the server's initial locale and adjusts the locale through LocaleUtils before applying
 * it.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.LocaleUtils;

import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("systemDefaultLocaleManager")
public class SystemDefaultLocaleManagerImpl implements SystemDefaultLocaleManager {

  private static final Logger logger = LoggerFactory.getLogger(SystemDefaultLocaleManagerImpl.class);
  
  private final ConfigManager configManager;

  @Autowired
  public SystemDefaultLocaleManagerImpl(ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Override
  @Nullable
  public Locale getDefaultLocale() {
    String l = configManager.getString("system.default-locale", null);
    Locale locale = null;
    // A blank or missing value is how "no admin choice" is stored, so the method returns null
    // instead of parsing it.
    if (StringUtils.isNotBlank(l)) {
      locale = LocaleUtils.getLocaleFromString(l);
    }
    return locale;
  }

  @Override
  public void setDefaultLocale(@Nullable Locale locale) {
    String loc;
    if (locale == null) {
      // When the admin selects the system default locale we change this value to blank in the config.
      loc = "";
    } else {
      loc = locale.toString();
    }
    configManager.setString("system.default-locale", loc);
    // Applying the locale straight after storing it keeps the JVM default in step with the config
    // without a restart.
    setupDefaultLocale(locale);
  }

  @Override
  public void setupDefaultLocale(@Nullable Locale locale) {
    if (locale == null) {
      locale = ServerConfig.getInstance().getInitialSystemLocale();
      logger.debug("Using system default locale: {}", locale);
    }
    logger.debug("System locale set to: {}", locale);
    // The adjustment runs after the fallback, so the initial system locale goes through the same
    // LocaleUtils step as a chosen one.
    locale = LocaleUtils.fixRegionlessAndNonGregorianLocale(locale);
    Locale.setDefault(locale);
  }
}
