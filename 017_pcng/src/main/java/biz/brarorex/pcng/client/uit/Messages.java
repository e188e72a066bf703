/*
 * Resolves UI message text, preferring values overridden through a configuration Properties object
 * and otherwise delegating to the shared biz.brarorex.pcng.util.Messages lookup.
 * processCustomMessages copies the non-blank values of known config keys into a static Properties
 * store under the message keys they replace. getString checks that store first, so
 * processCustomMessages must run before any lookup that should see an override.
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
   * Maps each accepted configuration key to the message key it overrides. Configuration keys that
   * are not listed here are ignored by processCustomMessages.
   */
  private final static Map<String, String> _configMessageKeyMap = createMap(); 

  private static Map<String, String> createMap() {
    Map<String, String> map = new HashMap<String, String>();
    map.put("account-from-list-allocate-text",     "SelectAccount.account-from-list-allocate");
    map.put("account-from-list-text",              "SelectAccount.account-from-list");
    map.put("account-pin-text",                    "SelectAccount.account-pin");
    map.put("account-with-pin-allocate-text",      "SelectAccount.account-with-pin-allocate");
    map.put("account-with-pin-text",               "SelectAccount.account-with-pin");
    
    map.put("auth-description-text", "AuthDialog.description");
    map.put("auth-login-text",       "AuthDialog.login");
    map.put("auth-password-text",    "AuthPanel.password");
    map.put("auth-username-text",    "AuthPanel.username");
    
    map.put("identity-description-text", "IdentDialog.description");
    map.put("identity-detailed-text", "IdentDialog.detailed-description");
    map.put("identity-login-text",    "IdentDialog.login");
    map.put("identity-password-text", "IdentDialog.password");
    map.put("identity-username-text", "IdentDialog.username");
    
    map.put("no-accounts-text",          "SelectAccount.no-accounts");
    map.put("other-user-account-text",   "SelectAccount.other-user-account");
    map.put("personal-account-text",     "SelectAccount.personal-account");
    map.put("select-account-text",       "SelectAccount.select-account");
    
    map.put("user-balance-for-text",     "UserClientFrame.balance-for");
    map.put("user-close-warning-text",   "UserClientFrame.close-warning");
    map.put("user-details-text",         "UserClientFrame.user-details");
    
    return map;
  }
  
  public static void processCustomMessages(Properties config) {
    for (String configKey : _configMessageKeyMap.keySet()) {
      String message = config.getProperty(configKey);
      // Missing or blank values leave any earlier override in place. Repeated calls accumulate
      // overrides, and a later non-blank value replaces an earlier one.
      if (StringUtils.isNotBlank(message)) {
        _customMessages.setProperty(_configMessageKeyMap.get(configKey), message);
      }
    }
  }
 
  public static String getString(Class<? extends Object> clazz, String key, String... args) {
    return getString(clazz, null, key, args);
  }
  
  public static String getString(Class<? extends Object> clazz, Locale locale, String key, String... args) {
    String pattern = _customMessages.getProperty(key);
    if (pattern != null) {
      // Without arguments the pattern is returned unformatted, so MessageFormat quoting is not
      // applied. For example, "it''s" keeps both quotes here, while the same pattern with an
      // argument would become "it's".
      if (args == null || args.length == 0) {
        return pattern;
      }
      else {
        return MessageFormat.format(pattern, (Object[]) args);
      }
    }
    else {
      // The locale is only used on this fallback path; overrides apply to every locale.
      return biz.brarorex.pcng.util.Messages.getString(clazz, locale, key, args);
    }
  }

  private Messages() {
    // prevent construction
  }

}
