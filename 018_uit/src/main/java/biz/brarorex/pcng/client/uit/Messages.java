/*
 * Resolves UI message strings and lets values from a configuration override the default lookup.
 * processCustomMessages copies the non-blank values of a fixed set of config keys into a shared
 * static Properties, stored under their matching message keys. getString checks those overrides
 * first and only delegates to the util Messages lookup when a key has no override, so
 * processCustomMessages must run before any lookup that should see the overrides.
 */
package biz.brarorex.pcng.client.uit;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public final class Messages {
	private static Properties _customMessages = new Properties();

	/**
	 * A missing or blank config value leaves any earlier override in place, while a non-blank one
	 * replaces it, so repeated calls only add or update entries.
	 */
	public static void processCustomMessages(Properties config) {
		for (String configKey : _configMessageKeyMap.keySet()) {
			String message = config.getProperty(configKey);
			if (StringUtils.isNotBlank(message)) {
				_customMessages.setProperty(_configMessageKeyMap.get(configKey), message);
			}
		}
	}

	private Messages() {
	}

	public static String getString(Class<? extends Object> clazz, String key, String... args) {
		return getString(clazz, null, key, args);
	}

	public static String getString(Class<? extends Object> clazz, Locale locale, String key,
			String... args) {
		String pattern = _customMessages.getProperty(key);

		if (pattern != null) {
			// An override with no args is returned raw, so MessageFormat quoting is not applied: a
			// doubled apostrophe stays as two apostrophes here but becomes one when args are
			// given.
			if (args == null || args.length == 0) {
				return pattern;
			}
			return MessageFormat.format(pattern, (Object[]) args);
		}

		return biz.brarorex.pcng.util.Messages.getString(clazz, locale, key, args);
	}
	
	/**
	 * Maps each config key to the message key it overrides, e.g. no-accounts-text to
	 * SelectAccount.no-accounts.
	 */
	private static Map<String, String> createMap() {
		Map<String, String> map = new HashMap<>();
		map.put("account-from-list-allocate-text", "SelectAccount.account-from-list-allocate");
		map.put("account-from-list-text", "SelectAccount.account-from-list");
		map.put("account-pin-text", "SelectAccount.account-pin");
		map.put("account-with-pin-allocate-text", "SelectAccount.account-with-pin-allocate");
		map.put("account-with-pin-text", "SelectAccount.account-with-pin");
		map.put("no-accounts-text", "SelectAccount.no-accounts");
		map.put("other-user-account-text", "SelectAccount.other-user-account");
		map.put("personal-account-text", "SelectAccount.personal-account");
		map.put("select-account-text", "SelectAccount.select-account");
		return map;
	}	
	private static final Map<String, String> _configMessageKeyMap = createMap();
}
