/*
 * Defines three release-mode constants as LocalizedEnum instances, with lookups scoped to this
 * class that cast the LocalizedEnum results back to ReleaseMode.
 */
package biz.brarorex.pcng.domain.release;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class ReleaseMode extends LocalizedEnum {
  private static final long serialVersionUID = 1201931509770378020L;

  public static final ReleaseMode DISABLED = new ReleaseMode("DISABLED");
  public static final ReleaseMode STANDARD = new ReleaseMode("STANDARD");
  public static final ReleaseMode MANAGER_ONLY = new ReleaseMode("MANAGER_ONLY");

  /**
   * Public, so instances can be made beyond the three constants declared here.
   */
  public ReleaseMode(final String name) {
    super(name);
  }

  public static List<ReleaseMode> getEnumList() {
    return getEnumList(ReleaseMode.class);
  }

  public static ReleaseMode getEnum(final String name) {
    return (ReleaseMode) getEnum(ReleaseMode.class, name);
  }
}
