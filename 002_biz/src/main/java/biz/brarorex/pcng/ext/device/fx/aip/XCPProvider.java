package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.InputStream;
import java.security.Provider;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * XCPProvider base class. Generic and common functionality for Provider classes.
 */
public abstract class XCPProvider extends Provider {

	/** Logger. */
	private final static Logger logger = LoggerFactory.getLogger(XCPProvider.class.getName());

	/**
	 * Provider extends Properties and is therefore Serializable. A fixed value keeps the
	 * serialized form compatible.
	 */
	private static final long serialVersionUID = 3729525067455329784L;

	/** Plugin properties. */
	protected static final Properties pluginProperties = getPluginProperties(XCPProvider.class);

	/**
	 * Protected constructor for derived providers.
	 * @param name Provider name
	 * @param version Provider version
	 * @param info Provider description
	 */
	protected XCPProvider(final String name, final double version, final String info) {
		super(name, version, info);
	}

	/**
	 * Gets plugin-specific package properties.
	 * @param cl Class to reference
	 * @return Package properties for the specified class (empty if none found)
	 */
	public static Properties getPluginProperties(final Class cl) {
		final Properties props = new Properties();
		try (InputStream in = cl.getResourceAsStream("/META-INF/plugin.properties")) {
			// A missing resource yields a null stream, which makes Properties.load throw. That is
			// caught here and leaves the set empty.
			props.load(in);
		} catch (Exception e) {
			logger.warning("Failed to load plugin properties file: " + e);
		}
		return props;
	}


	/**
	 * Gets specified plugin version details.
	 * @param props Properties to test
	 * @param def Fallback if a properties parsing error occurs
	 * @return Extracted version
	 */
	public static double getPluginVersion(final Properties props, final double def) {
		double ret = def;

		try {
			String pluginVersion = props.getProperty("Plugin-Version", "1.0.0");
			// E.g. "1.2.3" becomes "1.2" and then 1.2; the default "1.0.0" gives 1.0. A value with
			// no '.' throws in substring and falls back to def.
			pluginVersion = pluginVersion.substring(0, pluginVersion.lastIndexOf('.')); // doesn't support 1.1.1.1
			ret = Double.valueOf(pluginVersion).doubleValue();
		} catch (Exception e) {
			// bad versions shouldn't break the extension
		}

		return ret;
	}
}
