/*
 * Immutable pair of a Status and an optional detail text. Each constant's localized name is looked
 * up under "CentralReportsServerStatus." plus the constant name. Only SCHEMA_OLDER supplies an
 * argument: the running application version.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public class CentralReportsServerStatus {

  public enum Status {
    OK, OFFLINE, SCHEMA_NEWER, SCHEMA_OLDER, CONFIG_ERROR, ERROR;


    public String getLocalizedName(Locale locale) {
      // Stays null for every constant except SCHEMA_OLDER.
      String[] args = null;

      if (this == SCHEMA_OLDER) {
        args = new String[]{ApplicationInfo.getInstance().getVersion()};
      }

      return Messages.getString(CentralReportsServerStatus.class, locale,
          "CentralReportsServerStatus." + name(), args);
    }
  }

  private final Status _status;

  @CheckForNull
  private final String _detail;

  public CentralReportsServerStatus(Status status, @Nullable String detail) {
    this._status = status;
    this._detail = detail;
  }

  public Status getStatus() {
    return _status;
  }

  @CheckForNull
  public String getDetail() {
    return _detail;
  }
}
