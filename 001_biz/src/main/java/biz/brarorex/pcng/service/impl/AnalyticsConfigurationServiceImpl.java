/*
 * Stores the analytics opt-in flag and an admin-notified flag as configuration values through
 * ConfigManager. initialize sets both once, or again when forced: enabled gets a default derived
 * from the locale, and notified is cleared so that adminNotified can later record that the admin
 * was told.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("analyticsConfigurationService")
public class AnalyticsConfigurationServiceImpl implements AnalyticsConfigurationService {

	private static final Logger logger = LoggerFactory.getLogger( AnalyticsConfigurationServiceImpl.class );
	private final ConfigManager configManager;
	private final SystemDefaultLocaleManager systemDefaultLocaleManager;


	@Autowired
	AnalyticsConfigurationServiceImpl(ConfigManager configManager, SystemDefaultLocaleManager systemDefaultLocaleManager) {
		this.configManager = Preconditions.checkNotNull( configManager );
		this.systemDefaultLocaleManager = Preconditions.checkNotNull( systemDefaultLocaleManager );
	}


	@Override
	public boolean isEnabled() {
		return configManager.getBoolean( "analytics.enabled", false );
	}


	@Override
	public void initialize(boolean forced) {
		// Initialization depends only on whether the raw string stored for analytics.enabled is
		// empty; once any value is stored, only a forced call resets both settings.
		if ( ( ! isAnalyticsEnabledInitialized() ) || forced ) {
			if ( forced ) {
				logger.debug( "Analytics settings initialization has been forced, they will now be set to appropriate defaults" );
			} else {
				logger.debug( "Analytics settings has not been initialized, they will now be set to appropriate defaults" );
			}
			setEnabled( isAnalyticsEnabledByDefault() );
			// Cleared so the admin is told about the new default; for an unset key,
			// isAdminNotified reports true.
			setAdminNotified( false );
		}
	}


	@Override
	public void setEnabled(boolean isEnabled) {
		// The current value is read before the write below, so the message shows old then new, for
		// example "from N to Y".
		logger.debug( "Analytics isEnabled value has been changed from {} to {}.", convertBoolToYNString( isEnabled() ), convertBoolToYNString( isEnabled ) );
		configManager.setBoolean( "analytics.enabled", isEnabled );
	}


	@Override
	public boolean isAdminNotified() {
		return configManager.getBoolean( "analytics.admin-notified", true );
	}


	@Override
	public void adminNotified() {
		setAdminNotified( true );
	}

	/**
	* Determine according to the system default locale, whether the Analytics should be enabled by default
	*/
	private boolean isAnalyticsEnabledByDefault() {
		Locale locale = systemDefaultLocaleManager.getDefaultLocale();
		if ( locale == null ) {
			locale = Locale.getDefault();
		}
		// Compares country codes only, so false results only for a locale whose country is DE; for
		// example, German as spoken in Austria still enables analytics.
		return ! locale.getCountry().equals( Locale.GERMANY.getCountry() );
	}


	private void setAdminNotified(boolean setAdminNotified) {
		configManager.setBoolean( "analytics.admin-notified", setAdminNotified );
	}


	private boolean isAnalyticsEnabledInitialized() {
		return ! configManager.getString( "analytics.enabled" ).isEmpty();
	}


	/**
	 * A null value is shown as a pair of quote characters, which keeps an absent value visible in
	 * the debug message.
	 */
	private Object convertBoolToYNString(@Nullable Boolean boolValue) {
		if ( boolValue != null ) {
			return boolValue ? "Y" : "N";
		} else {
			return "\"\"";
		}
	}

}
