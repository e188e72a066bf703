/*
 * Supplies the login configuration: whatever application name is asked for, it returns one entry
 * that makes LoginModule REQUIRED.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import jp.co.fujixerox.xcp.java.security.auth.login.Configuration.Parameters;
import jp.co.fujixerox.xcp.security.auth.login.ConfigurationSpi;

public class ConfigurationFactorySpi extends ConfigurationSpi {

	/**
	 * Nothing is ever put into this map, so LoginModule receives no "debug" option and its debug
	 * flag stays false.
	 */
	private final Map _options = new HashMap();

	public ConfigurationFactorySpi(final Parameters parms) {
	}

	/**
	 * {@inheritDoc}
	 */
	protected AppConfigurationEntry[] engineGetAppConfigurationEntry(final String appName) {
		return new AppConfigurationEntry[] { new AppConfigurationEntry(LoginModule.class.getName(),
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, _options), };
	}

}
