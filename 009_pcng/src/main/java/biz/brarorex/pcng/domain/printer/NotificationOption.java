/*
 * Holds one notification's settings (an on/off flag, a trimmed message and an on/off map per
 * method) and moves them to and from a ConfigManager under keys built from the notification code.
 * The keys take the form notify.<code>.enabled, notify.<code>.message and
 * notify.<code>.method.<method name in lower case>. load sets the code before it reads anything.
 * The code must be set, by load or setNotificationCode, before save or areDefaultsSaved builds its
 * keys. save turns the option off when the message is blank, and load also turns it off when no
 * method is on.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.service.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationOption {

  private static final Log logger = LogFactory.getLog(NotificationOption.class);
  
  /**
   * These key parts are joined by getKeyPrefix and getMethodKey, so for code foo the message key
   * is notify.foo.message.
   */
  private static final String KEY_PREFIX = "notify.";
  private static final String ENABLED = "enabled";
  private static final String MESSAGE = "message";
  private static final String METHOD_PREFIX = "method.";
  
  private String _notificationCode;
  
  private boolean _enabled;
  private String _message;
  
  private Object _reason;
  
  /**
   * Only methods set through setNotificationMethodEnabled are held here, and
   * isNotificationMethodEnabled treats a missing entry as disabled.
   */
  private Map<NotificationMethod, Boolean> _methodsEnabled =
          new HashMap<NotificationMethod, Boolean>();
  
  public void save(ConfigManager configManager) {
    logger.debug("saving print event message option");
    
    // Every key is built from the code, so save can only run once load or setNotificationCode has
    // set it.
    if (getNotificationCode() == null) {
      throw new RuntimeException(
               "the NotificationOptions's reason property should not be null");
    }
    
    // if the message has been set to empty, then just set enabled to false also.
    if (StringUtils.isBlank(getMessage())) {
      setEnabled(false);
    }
    
    String prefix = getKeyPrefix();
    String methodPrefix = prefix + METHOD_PREFIX;
    
    configManager.setBoolean(prefix + ENABLED, isEnabled());
    configManager.setString(prefix + MESSAGE, getMessage());
    
    // A disabled method has its key removed rather than written as false, and load reads a missing
    // key as false, so both states survive a save and reload.
    for (NotificationMethod method : NotificationMethod.getEnumList()) {
      if (isNotificationMethodEnabled(method)) {
        configManager.setBoolean(getMethodKey(methodPrefix, method), true);
      } else {
        configManager.deleteProperty(getMethodKey(methodPrefix, method));
      }
    }
  }
  
  public void load(String notificationCode, ConfigManager configManager) {

    // A blank code is refused because every key is built from it. The stored code is then trimmed
    // and lower-cased, so " Foo " reads notify.foo.enabled.
    if (StringUtils.isBlank(notificationCode)) {
      throw new IllegalArgumentException(
          "The notificationCode should not be empty");
    }
    
    logger.debug("loading a notification option for: " + notificationCode);
    
    setNotificationCode(notificationCode);
    
    String prefix = getKeyPrefix();
    String methodPrefix = prefix + METHOD_PREFIX;

    int enabledMethodsNumber = 0;
        
    // A missing enabled key defaults to true, so an option with a message and at least one method
    // is on even before any save. A missing message comes back as an empty string through
    // setMessage.
    setEnabled(configManager.getBoolean(prefix + ENABLED, true));
    setMessage(configManager.getString(prefix + MESSAGE));
    
    for (NotificationMethod method : NotificationMethod.getEnumList()) {
      boolean enabled = configManager.getBoolean(getMethodKey(methodPrefix, 
                                                              method),
                                                 false);
      setNotificationMethodEnabled(method, enabled);
      if (enabled) {
        enabledMethodsNumber++;
      }
    }
    
    // any problems in the settings should disable the option
    if (enabledMethodsNumber == 0 || StringUtils.isBlank(getMessage())) {
      setEnabled(false);
    }
  }

  /**
   * Only the enabled key is checked because save always writes it. The code must already be set
   * for the prefix to match.
   */
  public boolean areDefaultsSaved(ConfigManager configManager) {
    String prefix = getKeyPrefix();
    return configManager.propertyExists(prefix + ENABLED);
  }
  
  public static String getNotificationCodeForPrintDenyReason(PrintDeniedReasonEnum reason) {
    // The reason's name is lower-cased after "print.", so a reason named ABC gives print.abc.
    return "print." + reason.getName().toLowerCase(); 
  }
  
  private String getKeyPrefix() {
    return KEY_PREFIX + getNotificationCode() + ".";
  }
  
  private String getMethodKey(String prefix, NotificationMethod method) {
    return prefix + method.getName().toLowerCase();
  }
  
  public boolean isNotificationMethodEnabled(NotificationMethod method) {
    Boolean b = _methodsEnabled.get(method);
    return (b != null && b);
  }
  
  public void setNotificationMethodEnabled(NotificationMethod method, 
                                           boolean enabled) {
    _methodsEnabled.put(method, enabled);
  }
  
  public List<NotificationMethod> getEnabledNotificationMethods() {
    // The order follows NotificationMethod.getEnumList(), not the map, and only methods in that
    // list can appear.
    List<NotificationMethod> l = new ArrayList<NotificationMethod>(
                                    _methodsEnabled.size());
    for (NotificationMethod method : NotificationMethod.getEnumList())  {
      if (isNotificationMethodEnabled(method)) {
        l.add(method);
      }
    }
    return l;
  }
  
  // ======================== Getters & Setters ==========================
  public boolean isEnabled() {
    return _enabled;
  }

  public void setEnabled(boolean enabled) {
    this._enabled = enabled;
  }

  public String getMessage() {
    return _message;
  }

  public void setMessage(String msg) {
    // trimToEmpty maps null to an empty string, so after any set getMessage returns text, possibly
    // empty, and never null.
    _message = StringUtils.trimToEmpty(msg);
  }
  
  public String getNotificationCode() {
    return _notificationCode;
  }

  public void setNotificationCode(String notificationCode) {
    // A null code becomes an empty string here rather than null.
    _notificationCode = StringUtils.trimToEmpty(notificationCode).toLowerCase();
  }

  public Object getReason() {
    return _reason;
  }

  public void setReason(Object reason) {
    this._reason = reason;
  }
}
