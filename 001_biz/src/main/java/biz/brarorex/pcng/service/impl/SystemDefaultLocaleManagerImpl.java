/*
 * Keeps the JVM-wide default locale in step with the "system.default-locale" config string.
 * getDefaultLocale parses the stored string. setDefaultLocale writes a locale's toString form, or
 * an empty string for null, and then applies it through setupDefaultLocale. setupDefaultLocale
 * falls back to the server's initial system locale, normalizes the region and calendar, and calls
 * Locale.setDefault.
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
	public @Nullable Locale getDefaultLocale() {
		// A missing or blank value gives null rather than a parsed locale, so callers must handle
		// the case where no default is configured.
		String l = configManager.getString("system.default-locale", null);
		@Nullable Locale locale = null;
		if (StringUtils.isNotBlank(l)) {
			locale = LocaleUtils.getLocaleFromString(l);
		}
		return locale;
	}

	public void setDefaultLocale(@Nullable Locale locale) {
		String loc;
		if (locale == null) {
			// An empty string, rather than a removed key, clears the setting: getDefaultLocale
			// treats blank as unset and returns null.
			loc = "";
		} else {
			loc = locale.toString();
		}
		
		configManager.setString("system.default-locale", loc);
		
		setupDefaultLocale(locale);
	}
	
	@Override
	public void setupDefaultLocale(@Nullable Locale locale) {

		if (locale == null) {
			locale = ServerConfig.getInstance().getInitialSystemLocale();
			logger.debug("Using system default locale: {}", locale);
		}

		logger.debug("System locale set to: {}", locale);

		// Ensure the default locale has a region and uses the Gregorian calendar
		locale = LocaleUtils.fixRegionlessAndNonGregorianLocale(locale);
	
		// Locale.setDefault changes the default for the whole JVM, so formatting in every thread
		// uses it after this call.
		Locale.setDefault(locale);
	}
}
