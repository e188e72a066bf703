/*
 * Base for service classes, giving them the user bound to the current thread and localized message
 * lookup, and registering them as listeners for every Spring application event, which by default
 * are ignored.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class ServiceBase implements ApplicationListener<ApplicationEvent> {

  String getCurrentApplicationUser() {
    String user = (String) ThreadDetails.getValue("USER");
    // Falls back to [system] when no USER value is set for the thread.
    return user == null ? "[system]" : user;
  }

  public String getMessage(Class<?> clazz, String key, String... args) {
    return Messages.getString(clazz, key, args);
  }

  public String getMessage(Class<?> clazz, @Nullable Locale locale, String key, String... args) {
    return Messages.getString(clazz, locale, key, args);
  }

  public void onApplicationEvent(ApplicationEvent event) {
    // do nothing.
  }
}
