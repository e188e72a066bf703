package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.service.LicenseManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Provided to allow access to application wide objects via spring beans.
 */
public class Global {

  private ApplicationContext _applicationContext;
  
  private boolean _licensed;
  
  /**
   * Per-locale record of whether the partial translation notice was shown; only TRUE is ever
   * stored.
   */
  private final Map<Locale, Boolean> shownPartialTranslationMsg = new HashMap<Locale, Boolean>();

  /**
   * Get the spring application context.
   */
  public ApplicationContext getApplicationContext() {
    return _applicationContext;
  }

  /**
   * Set the spring application context, allows for beans that want to get
   * access to the application context to be out of the spring context itself.
   * 
   * @param applicationContext
   *          the spring application context
   */
  public void setApplicationContext(ApplicationContext applicationContext) {
    _applicationContext = applicationContext;
  }

  /**
   * Provides a convenience so that you don't have to go via the application
   * context all the time.
   * 
   * @param beanName
   *          the spring bean name
   * @return spring bean if found
   */
  public Object getBean(String beanName) {
    // Throws NullPointerException if called before setApplicationContext.
    return getApplicationContext().getBean(beanName);
  }

  /**
   * Indicates to the application, and application developers, that dev debug
   * should be switched on.
   */
  public boolean isDevelopmentDebugEnabled() {
    // Any non-blank value enables it, including "false".
    return StringUtils.isNotBlank(System.getProperty("pcng.dev-debug"));
  }

  public boolean isLicensed() {
    return _licensed;
  }

  public void setLicensed(boolean licensed) {
    _licensed = licensed;
  }
  
  /**
   * @return false if this is the first time this is being called with a
   *         specific locale
   */
  public synchronized boolean hasShownPartialTranslationMsg(Locale language) {
    // The first call for a locale stores TRUE and returns false, and every later call returns
    // true, so the notice appears once per locale for the lifetime of this instance.
    final Boolean b = shownPartialTranslationMsg.get(language);
    if (b == null) {
      shownPartialTranslationMsg.put(language, Boolean.TRUE);
      return false;
    }
    return b;
  }


  /**
   * @return true if this install has licensed the NET module
   */
  public boolean hasNetModule() {
    final LicenseManager lm = (LicenseManager)getBean("licenseManager");
    return lm.isModuleEnabled(ApplicationModuleEnum.NET);
  }
  

  /**
   * @return true if this install has licensed the Print module
   */
  public boolean hasPrintModule() {
    final LicenseManager lm = (LicenseManager)getBean("licenseManager");
    return lm.isModuleEnabled(ApplicationModuleEnum.PRINT);
  }
  
  public boolean multipleModulesAvailable() {
    // Counts the module types defined in the enum, not the licensed ones; hasNetModule and
    // hasPrintModule check licences.
    return ApplicationModuleEnum.getEnumList().size() > 1;
  }
}
