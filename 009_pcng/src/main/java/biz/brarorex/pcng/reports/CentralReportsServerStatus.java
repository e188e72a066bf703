/*
 * Immutable pairing of a status value with optional detail text. The nested Status enum looks up
 * its localized label in message resources, using the key "CentralReportsServerStatus." followed
 * by the constant name.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public class CentralReportsServerStatus {

  private final Status _status;
  @CheckForNull
  private final String _detail;
  
  public static enum Status { 
    OK,
    OFFLINE, 
    SCHEMA_NEWER, 
    SCHEMA_OLDER, 
    CONFIG_ERROR,
    ERROR;

    public String getLocalizedName(Locale locale) {
      String[] args = null;
      // Only SCHEMA_OLDER passes a message argument, the application's major.minor version; every
      // other status passes null arguments.
      switch (this) {
        case SCHEMA_OLDER:
          args = new String[] { ApplicationInfo.getInstance().getMajorMinorVersion() };
          break;
      }
      
      return Messages.getString(CentralReportsServerStatus.class, 
          locale, "CentralReportsServerStatus." + this.name(), args);
    }
  }
  
  public CentralReportsServerStatus(Status status, @Nullable String detail) {
    _status = status;
    _detail = detail;
  }
  /**
   * @return the status
   */
  public Status getStatus() {
    return _status;
  }

  /**
   * @return the detail
   */
  @CheckForNull
  public String getDetail() {
    return _detail;
  }
}
