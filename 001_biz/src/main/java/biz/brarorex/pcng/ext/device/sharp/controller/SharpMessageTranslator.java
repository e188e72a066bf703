package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.util.Messages;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic translation class
 */
public class SharpMessageTranslator {

	private static final Logger logger = LoggerFactory.getLogger(SharpMessageTranslator.class);

	/** The device session */
	private final SharpDeviceSession _deviceSession;

	/** ServletContext */
	private final ServletContext _servletContext;

	/**
	 * Constructor
	 * 
	 * @param deviceSession the SharpDeviceSession
	 */
	private SharpMessageTranslator(SharpDeviceSession deviceSession, ServletContext servletContext) {
		_deviceSession = deviceSession;
		_servletContext = servletContext;
	}

	/**
	 * Obtain an instance of the translator given the session.
	 * 
	 * @param deviceSession The SharpDeviceSession
	 * @return An instance of the message translator
	 */
	public static SharpMessageTranslator getInstance(SharpDeviceSession deviceSession, ServletContext servletContext) {
		// A new instance is made on every call and holds no cache, so the locale override is read
		// again on each lookup.
		return new SharpMessageTranslator(deviceSession, servletContext);
	}

	/**
	 * Get the locale object for this localisation
	 * 
	 * @return The locale
	 */
	private Locale getLocale() {

		ExtDeviceIntegrationAPI api = ControllerUtils.getExtDevicesIntegrationAPI(_servletContext);
		Long deviceId = _deviceSession.getSystemDeviceId();

		// language override from the device config
		String lang = api.getDeviceConfig(deviceId, "ext-device.lang-override");

		Locale locale = null;
		if (StringUtils.isNotBlank(lang)) {
			// change locale
			String[] parts = lang.split("[_-]");
			locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(lang);
			logger.debug("Lang set to : {}", lang);

		}

		// Null means no override is configured. getCharSetForLocale then falls back to the JVM
		// default locale.
		return locale;
	}

	/**
	 * Obtain the message contents as non-formatted text
	 * 
	 * @param key The key to the localisation string
	 * @return The message
	 */
	public String getString(String key, String... args) {
		Locale locale = getLocale();
		return Messages.getString(getClass(), locale, key, args);
	}

	/**
	 * Obtain the charSet for the current locale.
	 * 
	 * @return The charset to use
	 */
	public String getCharSetForLocale() {

		Locale locale = getLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}

		String language = locale.getLanguage();
		String country = locale.getCountry();

		String charSet = "";

		// Maps ja to shift_jis, zh_CN to gb2312 and any other zh to big5. Every other language
		// gets windows-1252.
		if ("ja".equals(language)) {
			charSet = "shift_jis";
		} else if ("zh".equals(language)) {
			if ("CN".equals(country)) {
				charSet = "gb2312";
			} else {
				charSet = "big5";
			}
		} else {
			// treat as a default
			charSet = "windows-1252";
		}

		logger.debug("getCharSetForLocale:{},{}=>{}", new Object[] { language, country, charSet });
		return charSet;
	}

	/**
	 * Obtain the message contents formatted with spaces to the given width. If the width is less than the string
	 * itself, then the string itself is returned.
	 * 
	 * @param width The width in characters to pad the string to
	 * @param key The key to use to look up the string that will go into the message
	 * @return The padded message string
	 */
	public String getRightPaddedString(int width, String key, String... args) {

		String s = getString(key, args);
		// For example, width 10 with "Print" (5 chars) appends 5 spaces. When the width is at or
		// below the length, the string is returned unchanged and never truncated.
		int pad = width - s.length();
		if (pad > 0) {
			StringBuilder sb = new StringBuilder(s);
			char[] ch = new char[pad];
			Arrays.fill(ch, ' ');
			sb.append(ch); // ' ' should be added
			s = sb.toString();
		}
		return s;
	}

	public static String xlateStringUsingRequest(HttpServletRequest request, String key, String... args) {
		// Requires a "message_translator" attribute to be set on the request earlier. Without it
		// the call below throws a NullPointerException.
		SharpMessageTranslator translator = (SharpMessageTranslator) request.getAttribute("message_translator");
		return translator.getString(key, args);
	}
}
