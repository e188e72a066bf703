/*
 * Defines the fixed set of user directory source options as localized enum constants. Each
 * constant ties a UserSourceType to a sort priority, the platform it runs on and, for OS-specific
 * sources, the helper program paths for listing users and for authentication. getEnumList sorts
 * all constants by ascending priority, getTypesForPlatform filters that sorted list by the
 * platform detected through SystemUtils, and getPlatformDefault takes the first constant that
 * passes. Linux program paths are built from LINUX_BIN_DIR, which is resolved once during class
 * initialization.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * The user source options available.
 */
public final class OptionsUserSourceType extends LocalizedEnum {
	private static final long serialVersionUID = -4221462312852392746L;

	/**
	 * Enumeration of supported PC platforms.
	 */
	private enum Platform {
		/**
		 * ANY marks sources with no OS tie, and these pass the platform check everywhere;
		 * getSystemPlatform also returns ANY for an unrecognised OS, in which case only ANY
		 * constants match.
		 */
		WINDOWS, UNIX, MAC, ANY,
	}

	/**
	 * Must stay declared above UNIX_PAM and UNIX_SAMBA, because static fields initialise in
	 * textual order and moving it below them would make their paths start with "null".
	 */
	private static final String LINUX_BIN_DIR = getLinuxBinDir();

	/**
	 * Lower priority sorts first, so WIN_AD (0) comes before WIN_STD (1) in getEnumList.
	 */
	public static final OptionsUserSourceType WIN_STD = new OptionsUserSourceType(
			UserSourceType.WIN_STD, // UserSourceType
			1, // Priority
			Platform.WINDOWS, // Platform
			"\\bin\\win\\UserDirStd.exe", // userSourceProgramPath
			"\\bin\\win\\auth.exe"); // authProgramPath

	public static final OptionsUserSourceType WIN_AD = new OptionsUserSourceType(
			UserSourceType.WIN_AD, // UserSourceType
			0, // Priority
			Platform.WINDOWS, // Platform
			"\\bin\\win\\UserDirAD.exe", // userSourceProgramPath
			"\\bin\\win\\auth.exe"); // authProgramPath

	public static final OptionsUserSourceType UNIX_PAM = new OptionsUserSourceType(
			UserSourceType.UNIX_PAM, // UserSourceType
			0, // Priority
			Platform.UNIX, // Platform
			LINUX_BIN_DIR + "/stduserdir", // userSourceProgramPath
			LINUX_BIN_DIR + "/authpam"); // authProgramPath

	public static final OptionsUserSourceType UNIX_SAMBA = new OptionsUserSourceType(
			UserSourceType.UNIX_SAMBA, // UserSourceType
			1, // Priority
			Platform.UNIX, // Platform
			LINUX_BIN_DIR + "/sambauserdir", // userSourceProgramPath
			LINUX_BIN_DIR + "/authsamba"); // authProgramPath

	public static final OptionsUserSourceType MAC_PAM = new OptionsUserSourceType(
			UserSourceType.MAC_PAM, // UserSourceType
			0, // Priority
			Platform.MAC, // Platform
			"/bin/mac/stduserdir", // userSourceProgramPath
			"/bin/mac/authpam"); // authProgramPath

	public static final OptionsUserSourceType MAC_SAMBA = new OptionsUserSourceType(
			UserSourceType.MAC_SAMBA, // UserSourceType
			1, // Priority
			Platform.MAC, // Platform
			"/bin/mac/sambauserdir", // userSourceProgramPath
			"/bin/mac/authsamba"); // authProgramPath

	/**
	 * Directory-service sources run no helper programs, so both paths are null, and they share
	 * priority 50.
	 */
	public static final OptionsUserSourceType G_SUITE_LDAP = new OptionsUserSourceType(
		UserSourceType.G_SUITE_LDAP,    // UserSourceType
		50,                             // Priority
		Platform.ANY,                   // Platform
		null,                           // userSourceProgramPath
		null);                          // authProgramPath

	public static final OptionsUserSourceType AZURE_AD = new OptionsUserSourceType(
		UserSourceType.AZURE_AD,        // UserSourceType
		50,                             // Priority
		Platform.ANY,                   // Platform
		null,                           // userSourceProgramPath
		null);                          // authProgramPath
	public static final OptionsUserSourceType AZURE_AD_GRAPH = new OptionsUserSourceType(
		UserSourceType.AZURE_AD_GRAPH,  // UserSourceType
		50,                             // Priority
		Platform.ANY,                   // Platform
		null,                           // userSourceProgramPath
		null);                          // authProgramPath

	public static final OptionsUserSourceType LDAP = new OptionsUserSourceType(
			UserSourceType.LDAP,            // UserSourceType
			50,                             // Priority
			Platform.ANY,                   // Platform
			null,                           // userSourceProgramPath
			null);                          // authProgramPath

	public static final OptionsUserSourceType CUSTOM = new OptionsUserSourceType(
			UserSourceType.CUSTOM, //UserSourceType
			100, //Priority
			Platform.ANY,//Platform
			null,//userSourceProgramPath
			null);//authProgramPath
	
	/**
	 * With priority -1 and Platform.ANY, NONE sorts ahead of every other constant and passes the
	 * platform filter on any system, so whenever LocalizedEnum lists it, it heads the list that
	 * getPlatformDefault draws from.
	 */
	public static final OptionsUserSourceType NONE = new OptionsUserSourceType(
			UserSourceType.NONE, //UserSourceType
			-1, //Priority
			Platform.ANY,//Platform
			null,//userSourceProgramPath
			null);//authProgramPath

	private final UserSourceType type;
	private final int _priority;
	private final Platform _platform;
	private final String _userSourceProgramPath;
	private final String _authProgramPath;

	public UserSourceType getType() {
		return type;
	}
	
	private OptionsUserSourceType(UserSourceType sourceType, int priority, Platform platform,
			@Nullable String userSourceProgramPath, @Nullable String authProgramPath) {
		// Uses the UserSourceType constant name as this option's enum name.
		super(sourceType.name());
		this.type = sourceType;
		this._priority = priority;
		this._platform = platform;
		this._userSourceProgramPath = userSourceProgramPath;
		this._authProgramPath = authProgramPath;
	}

	@Nullable
	public static OptionsUserSourceType getEnum(String name) {
		return (OptionsUserSourceType) LocalizedEnum.getEnum(OptionsUserSourceType.class, name);
	}

	public static List<OptionsUserSourceType> getEnumList() {
		// Sorts a fresh copy, so the list returned by LocalizedEnum is left unchanged.
		List<OptionsUserSourceType> enumList = new ArrayList<OptionsUserSourceType>(
				LocalizedEnum.getEnumList(OptionsUserSourceType.class));
		sortByPriority(enumList);
		return enumList;
	}
	
	private static void sortByPriority(List<OptionsUserSourceType> types) {
		// Sorts by ascending priority; List.sort is stable, so ties such as the four constants at
		// 50 keep their incoming order.
		types.sort(Comparator.comparingInt(OptionsUserSourceType::getPriority));
	}
	
	private static List<OptionsUserSourceType> getTypesForPlatform(boolean includeCustom) {
		return getEnumList().stream()
			.filter(type -> type.isSupportedOnThisPlatform(includeCustom))
			.collect(Collectors.toList());
	}

	public boolean isLdapFamily() {
		// AZURE_AD_GRAPH is not counted in this family.
		return this.equals(AZURE_AD) || this.equals(LDAP) || this.equals(G_SUITE_LDAP);	
	}
	
	public boolean isLdapFamily(boolean includeGSuite) {
		// With includeGSuite false, only AZURE_AD and LDAP qualify.
		return includeGSuite ? isLdapFamily() : this.equals(AZURE_AD) || this.equals(LDAP);
	}

	/**
	 * Determine if this option can be used on this system.
	 * 
	 * @return True if this option is supported on this system.
	 */
	public boolean isSupportedOnThisPlatform() {
		return isSupportedOnThisPlatform(true);
	}

	private boolean isSupportedOnThisPlatform(boolean allowCustom) {
		Platform systemPlatform = getSystemPlatform();
		// Rejects a constant bound to another OS; ANY constants always get past this check.
		if ((getPlatform() != systemPlatform) && (getPlatform() != Platform.ANY)) {
			return false;
		}

		// Special case to disable user source types that may not work on some OS
		// versions (macOS)
		if ((this == MAC_SAMBA) && (getPlatform() == Platform.MAC)) {
			// MAC_SAMBA is offered only when isOsVersionAtLeast(10, 8) returns true, which by its
			// code means the version is unknown or below 10.8. This early return also skips the
			// CUSTOM check, which cannot apply to MAC_SAMBA.
			return isOsVersionAtLeast(10, 8);
		}
		
		// CUSTOM is dropped only when allowCustom is false; the public no-argument overload always
		// allows it.
		return allowCustom || this != CUSTOM;
	}

	/**
	 *
	 * Check the OS version against the specified major.minor version.
	 *
	 * @param major the major version
	 * @param minor the minor version
	 * @return true if the OS version is unknown or lower than major.minor
	 */
	private boolean isOsVersionAtLeast(final int major, final int minor) {
		// Traced: "10.7.5" splits to [10, 7, 5], the major part equals 10 and 7 < 8, so the result
		// is true; "10.9" and "11.0" both give false; a version with fewer than two parts, or a
		// null OS_VERSION, gives true.
		String [] version = StringUtils.split(SystemUtils.OS_VERSION, ".");
		return version == null || version.length < 2
				|| ((Integer.parseInt(version[0]) < major)
				|| (Integer.parseInt(version[0]) == major && Integer.parseInt(version[1]) < minor));
	}


	public static OptionsUserSourceType getPlatformDefault() {
		// Returns the lowest-priority constant that passes the platform filter, with CUSTOM
		// allowed.
		return getTypesForPlatform(true).getFirst();
	}

	private static Platform getSystemPlatform() {
		// Mac is tested before Unix because SystemUtils.IS_OS_UNIX is also true on Mac OS X;
		// reversing these branches would classify macOS as UNIX.
		if (SystemUtils.IS_OS_WINDOWS) {
			return Platform.WINDOWS;
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			return Platform.MAC;
		} else if (SystemUtils.IS_OS_UNIX) {
			return Platform.UNIX;
		} else {
			return Platform.ANY; // sorry but this will just end in disappointment.
		}
	}

	private static String getLinuxBinDir() {
		// Runs outside the try, so a failure here does not fall back to the i686 path.
		String serverHome = ServerConfig.getInstance().getServerHome();
		try {

			// The x64 directory is chosen only on Linux with an architecture string containing
			// "64" and an existing bin/linux-x64 under the server home. Every other case,
			// including any exception thrown by these checks, returns /bin/linux-i686.
			if (!SystemUtils.IS_OS_LINUX || !StringUtils.contains(SystemUtils.OS_ARCH, "64")) {
				return "/bin/linux-i686";
			}

			File x64BinDir = new File(serverHome, "bin/linux-x64");
			if (!x64BinDir.exists()) {
				return "/bin/linux-i686";
			}

			return "/bin/linux-x64";
		} catch (Exception e) {
			return "/bin/linux-i686";
		}
	}

	public static List<OptionsUserSourceType> getPlatformOptions(boolean includeCustom) {
		return getTypesForPlatform(includeCustom);
	}

	private int getPriority() {
		return _priority;
	}

	private Platform getPlatform() {
		return _platform;
	}

	@Nullable
	public String getUserSourceProgramPath() {
		return _userSourceProgramPath;
	}

	@Nullable
	public String getAuthProgramPath() {
		return _authProgramPath;
	}
	
	public static String getWarnMessageForNoUserSource() {
		// The application edition name is passed as the message's single argument.
		return Messages.getString(OptionsUserSourceType.class, "OptionsUserSourceType.no-user-source-warn",
				new String[] { ApplicationInfo.getInstance().getApplicationEdition().name() });
	}
}
