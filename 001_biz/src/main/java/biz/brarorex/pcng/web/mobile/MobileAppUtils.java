/*
 * Classifies a User-Agent string as iPad, iPod, iPhone or unknown with case-sensitive substring
 * checks, and reports whether the result is one of the three Apple device types.
 */
package biz.brarorex.pcng.web.mobile;

import javax.annotation.Nullable;

public final class MobileAppUtils {

  private MobileAppUtils() {
  }

  public static enum DeviceType {
    IPAD,
    IPHONE,
    IPOD,
    UNKNOWN,
  };

  public static boolean isAppleIOS(@Nullable final String userAgent) {
    return switch (detectMobileDeviceType(userAgent)) {
      case IPAD, IPHONE, IPOD -> true;
      case UNKNOWN -> false;
    };
  }

  public static DeviceType detectMobileDeviceType(@Nullable String userAgent) {
    DeviceType deviceType = DeviceType.UNKNOWN;

    if ( userAgent != null ) {

      // Checks run iPad, then iPod, then iPhone, and the first match wins; a null agent stays
      // UNKNOWN.
      if ( userAgent.contains("iPad") ) {
        deviceType = DeviceType.IPAD;
      } else if ( userAgent.contains("iPod") ) {
        deviceType = DeviceType.IPOD;
      } else if ( userAgent.contains("iPhone") ) {
        deviceType = DeviceType.IPHONE;
      }

    }

    return deviceType;
  }

}
