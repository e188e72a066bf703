/*
 * Keeps one user locale and falls back to the locale from the injected SystemDefaultLocaleManager
 * when none has been set.
 */
package biz.brarorex.pcng.service.impl;

import com.papercut.server.lang.service.SystemDefaultLocaleManager;
import com.papercut.server.lang.service.UserLocaleManager;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Basic locale manager
 */
@Service("userLocaleManager")
public class UserLocaleManagerImpl implements UserLocaleManager {

  private final SystemDefaultLocaleManager systemDefaultLocaleManager;

  private Locale locale;

  @Autowired
  public UserLocaleManagerImpl(SystemDefaultLocaleManager systemDefaultLocaleManager) {

    this.systemDefaultLocaleManager = systemDefaultLocaleManager;
  }

  @Nullable
  @Override
  public Locale getUserLocale() {

    // With no locale set, the system default is asked for on every call, so changes to it show
    // through.
    if (locale == null) {
      return systemDefaultLocaleManager.getDefaultLocale();
    }
    return locale;
  }

  @Override
  public void setUserLocale(@Nullable Locale locale) {

    // A null argument stores the default as it is at this moment, so later changes to the system
    // default no longer reach this manager.
    if (locale == null) {
      this.locale = systemDefaultLocaleManager.getDefaultLocale();
    }
    else {
      this.locale = locale;
    }
  }
}
