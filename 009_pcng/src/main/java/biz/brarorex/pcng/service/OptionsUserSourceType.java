/*
 * Defines a fixed set of user-directory source types. Each type is tied to a platform, a priority,
 * and the paths of a user-listing program and an authentication program. getEnumList returns the
 * types sorted by ascending priority, getPlatformOptions keeps those for the running OS plus the
 * platform-independent ones, and getPlatformDefault takes the first of these. The Linux program
 * directory is fixed once when the class loads.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public final class OptionsUserSourceType extends LocalizedEnum {

  private static enum Platform {
    WINDOWS, UNIX, MAC, ANY
  }

  /**
   * This must stay above UNIX_PAM and UNIX_SAMBA because static fields initialise in textual
   * order. If it were declared below them, it would still be null there, and their paths would
   * begin with "null".
   */
  private static final String LINUX_BIN_DIR = getLinuxBinDir();

  /**
   * Within a platform the lower priority sorts first, so on Windows WIN_AD (0) precedes WIN_STD
   * (1) and becomes the default.
   */
  public static final OptionsUserSourceType WIN_STD =
      new OptionsUserSourceType("WIN_STD", 1, Platform.WINDOWS, "\\bin\\win\\UserDirStd.exe",
          "\\bin\\win\\auth.exe");

  public static final OptionsUserSourceType WIN_AD = new OptionsUserSourceType(
      "WIN_AD", 0, Platform.WINDOWS, "\\bin\\win\\UserDirAD.exe",
      "\\bin\\win\\auth.exe");

  public static final OptionsUserSourceType UNIX_PAM =
      new OptionsUserSourceType("UNIX_PAM", 0, Platform.UNIX, LINUX_BIN_DIR
          + "/stduserdir", LINUX_BIN_DIR + "/authpam");

  public static final OptionsUserSourceType UNIX_SAMBA =
      new OptionsUserSourceType("UNIX_SAMBA", 1, Platform.UNIX, LINUX_BIN_DIR
          + "/sambauserdir", LINUX_BIN_DIR + "/authsamba");

  public static final OptionsUserSourceType MAC_PAM =
      new OptionsUserSourceType("MAC_PAM", 0, Platform.MAC,
          "/bin/mac/stduserdir", "/bin/mac/authpam");

  public static final OptionsUserSourceType MAC_SAMBA =
      new OptionsUserSourceType("MAC_SAMBA", 1, Platform.MAC,
          "/bin/mac/sambauserdir", "/bin/mac/authsamba");

  /**
   * LDAP and CUSTOM match every platform and have no program paths, so both path getters return
   * null for them.
   */
  public static final OptionsUserSourceType LDAP = new OptionsUserSourceType(
      "LDAP", 50, Platform.ANY, null, null);

  public static final OptionsUserSourceType CUSTOM = new OptionsUserSourceType(
      "CUSTOM", 100, Platform.ANY, null, null);

  private final int _priority;
  private final Platform _platform;
  private final String _userSourceProgramPath;
  private final String _authProgramPath;

  private OptionsUserSourceType(String name, int priority, Platform platform,
      String userSourceProgramPath, String authProgramPath) {
    super(name);
    _priority = priority;
    _platform = platform;
    _userSourceProgramPath = userSourceProgramPath;
    _authProgramPath = authProgramPath;
  }

  public static OptionsUserSourceType getEnum(String name) {
    return (OptionsUserSourceType) getEnum(OptionsUserSourceType.class, name);
  }

  public static List<OptionsUserSourceType> getEnumList() {
    // Copy so the list can be sorted
    List<OptionsUserSourceType> l =
        new ArrayList<OptionsUserSourceType>(getEnumList(OptionsUserSourceType.class));
    sortByPriority(l);
    return l;
  }

  private static void sortByPriority(List<OptionsUserSourceType> types) {
    Collections.sort(types, new Comparator<OptionsUserSourceType>() {
      public int compare(OptionsUserSourceType t1, OptionsUserSourceType t2) {
        // Subtraction cannot overflow here because every priority lies between 0 and 100.
        return t1.getPriority() - t2.getPriority();
      }
    });
  }

  private static List<OptionsUserSourceType> getTypesForPlatform(
      Platform platform, boolean includeCustom) {
    // Filtering the already sorted list keeps the result in priority order, which
    // getPlatformDefault relies on when it takes index 0.
    List<OptionsUserSourceType> l = getEnumList();
    List<OptionsUserSourceType> platformTypes = new ArrayList<OptionsUserSourceType>();
    for (OptionsUserSourceType type : l) {
      if (type.getPlatform() == platform || type.getPlatform() == Platform.ANY) {
        // CUSTOM is dropped unless includeCustom is true, while LDAP passes for every platform
        // because its platform is ANY.
        if (type != CUSTOM || includeCustom) {
          platformTypes.add(type);
        }
      }
    }
    return platformTypes;
  }

  public static OptionsUserSourceType getPlatformDefault() {
    // On an unrecognised OS the platform is ANY, so only LDAP and CUSTOM match, and LDAP (50)
    // becomes the default.
    return getTypesForPlatform(getSystemPlatform(), true).get(0);
  }

  private static Platform getSystemPlatform() {
    if (SystemUtils.IS_OS_WINDOWS) {
      return Platform.WINDOWS;
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      return Platform.MAC;
    } else if (SystemUtils.IS_OS_UNIX) {
      return Platform.UNIX;
    } else {
      return Platform.ANY;
    }
  }

  private static String getLinuxBinDir() {
    String serverHome = ServerConfig.getInstance().getServerHome();

    // The x64 binaries are used only on a 64 bit Linux architecture where
    // they are installed; otherwise the i686 binaries are used.
    try {
      // For example, an OS_ARCH of "amd64" contains "64", while "i386" does not and yields the
      // i686 path. Non-Linux systems also get the i686 path, as does any exception thrown while
      // checking.
      if (SystemUtils.IS_OS_LINUX
          && StringUtils.contains(SystemUtils.OS_ARCH, "64")) {
        File x64BinDir = new File(serverHome, "bin/linux-x64");

        // Fall back to linux-i686 if the x64 directory isn't installed.
        if (!x64BinDir.exists()) {
          return "/bin/linux-i686";
        }

        return "/bin/linux-x64";
      } else {
        return "/bin/linux-i686";
      }
    } catch (Exception e) {
      return "/bin/linux-i686";
    }
  }

  public static List<OptionsUserSourceType> getPlatformOptions(boolean includeCustom) {
    return getTypesForPlatform(getSystemPlatform(), includeCustom);
  }

  private int getPriority() {
    return _priority;
  }

  private Platform getPlatform() {
    return _platform;
  }

  public String getUserSourceProgramPath() {
    return _userSourceProgramPath;
  }

  public String getAuthProgramPath() {
    return _authProgramPath;
  }

}
