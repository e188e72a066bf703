/*
 * Holds state shared by the web layer: the Spring context and a licensed flag, both set from
 * outside, plus a record of which locales have shown the partial-translation message. It also
 * answers module questions by fetching the "licenseManager" bean from the stored context. Because
 * getBean, hasNetModule and hasPrintModule read through that context, setApplicationContext must
 * be called before any of them.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.service.LicenseManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

public class Global {

    /**
     * {@link ApplicationContext} injected by a IoC Container.
     */
    private ApplicationContext _applicationContext;

    // Whether a valid server license has been installed 
    private boolean _licensed;
    
    /**
     * Only read and written inside the synchronized hasShownPartialTranslationMsg, because a plain
     * HashMap cannot be shared between threads without locking.
     */
    private Map<Locale, Boolean> shownPartialTranslationMsg = new HashMap<Locale, Boolean>();
    
    public ApplicationContext getApplicationContext() {
        return _applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        _applicationContext = applicationContext;
    }

    public Object getBean(String beanName) {
        return getApplicationContext().getBean(beanName);
    }

    /**
     * The system property is read again on each call, so setting or clearing it while running
     * takes effect at once.
     */
    public boolean isDevelopmentDebugEnabled() {
        return StringUtils.isNotBlank(System.getProperty("pcng.dev-debug"));
    }
    
    public boolean isLicensed() {
        return _licensed;
    }

    public void setLicensed(boolean licensed) {
        _licensed = licensed;
    }
    
    /**
     * Returns false exactly once per locale and stores TRUE at the same time, so later calls
     * return true. For example, calls for French then French give false, then true. The check and
     * the update share one lock, so two threads cannot both get false.
     */
    public synchronized boolean hasShownPartialTranslationMsg(Locale language) {
        Boolean b = shownPartialTranslationMsg.get(language);
        if (b == null) {
            shownPartialTranslationMsg.put(language, Boolean.TRUE);
            return false;
        } else {
            return b.booleanValue();
        }
    }
    
    public boolean hasNetModule() {
        // This version defines no NET module, so getEnum gives null and there is no net module.
        ApplicationModuleEnum net = ApplicationModuleEnum.getEnum("NET");
        LicenseManager lm = (LicenseManager) getBean("licenseManager");
        return net != null && lm.isModuleEnabled(net);
    }
    
    public boolean hasPrintModule() {
        LicenseManager lm = (LicenseManager) getBean("licenseManager");
        return lm.isModuleEnabled(ApplicationModuleEnum.PRINT);
    }

    /**
     * Compares the number of enum values against one, with no license check.
     */
    public boolean multipleModulesAvailable() {
        return ApplicationModuleEnum.getEnumList().size() > 1;
    }
}
