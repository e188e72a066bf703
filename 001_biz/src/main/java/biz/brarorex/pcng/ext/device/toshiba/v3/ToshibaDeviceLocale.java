/*
 * Spring component keeping one locale per device id in a concurrent map. A null locale removes the
 * entry, and a null id is ignored when setting.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3;

import com.sun.istack.Nullable;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ToshibaDeviceLocale {
  private final ConcurrentHashMap<Long, Locale> localeMap = new ConcurrentHashMap<>();

  public void setDeviceLocale(Long deviceId, Locale deviceLocale){
    if(deviceLocale == null && deviceId != null && localeMap.containsKey(deviceId)) {
      localeMap.remove(deviceId);
    } else if (deviceLocale != null && deviceId != null){
      localeMap.put(deviceId, deviceLocale);
    }

  }

  @Nullable
  public Locale getDeviceLocale(Long deviceId){
    // Returns null when nothing is stored, but a null id throws NullPointerException because
    // ConcurrentHashMap rejects null keys.
    return localeMap.get(deviceId);

  }
}
