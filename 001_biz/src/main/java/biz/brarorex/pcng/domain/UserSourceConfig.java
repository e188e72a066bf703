/*
 * Maps the primary and secondary user sources to their configuration keys and reads their settings
 * through a ConfigManager passed into each call. Each constant builds its key names in the
 * constructor, where the secondary source uses the "2" keys and is the only one with an enabled
 * key. getInstances combines enablement, type and a username-with-domain flag to choose which
 * directories the factory returns.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.impl.UserDirectoryFactoryImpl;
import biz.brarorex.pcng.util.StringDataUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public enum UserSourceConfig {

	PRIMARY(true),

	SECONDARY(false);

	private final boolean isPrimary;

	public final Optional<String> USER_SOURCE_ENABLED;

	public final String USER_SOURCE_TYPE;

	public final String LDAP_BASE_DN;

	public final String USER_SOURCE_GROUP;

	public final String USER_SOURCE_GSUITE_USE_QUALIFIED_GROUP_NAMES;

	UserSourceConfig(boolean isPrimary) {
		this.isPrimary = isPrimary;
		// Optional.ofNullable turns the null for PRIMARY into an empty Optional, which isEnabled
		// reads as always enabled.
		USER_SOURCE_ENABLED = Optional.ofNullable(isPrimary ? null : "user-source.2.enabled");
		USER_SOURCE_TYPE = isPrimary ? "user-source.type" : "user-source.2.type";
		LDAP_BASE_DN = isPrimary ? "ldap.base-dn": "ldap.2.base-dn";
		USER_SOURCE_GROUP = isPrimary ? "user-source.group" : "user-source.2.group";
		USER_SOURCE_GSUITE_USE_QUALIFIED_GROUP_NAMES = isPrimary ? "user-source.gsuite.use-qualified-group-names" : "user-source.2.gsuite.use-qualified-group-names";
	}

	public String getName() {
		return isPrimary ? "primary" : "secondary";
	}

	/**
	 * For PRIMARY this yields a set holding only SECONDARY, and the reverse for SECONDARY.
	 */
	public Set<UserSourceConfig> getAllOtherUserSources() {
		return Arrays.stream(UserSourceConfig.values())
				.filter(other -> other != this)
				.collect(Collectors.toSet());
	}

	public boolean isEnabled(ConfigManager configManager) {
		// The primary source has no enabled key and is always enabled
		return USER_SOURCE_ENABLED
				.map(key -> configManager.getBooleanWithDefault(key, false))
				.orElse(true);
	}

	public Optional<OptionsUserSourceType> getType(ConfigManager configManager) {
		return Optional.ofNullable(OptionsUserSourceType.getEnum(configManager.getString(USER_SOURCE_TYPE)));
	}

	public boolean usesQualifiedGroupNames(ConfigManager configManager) {
		return configManager.getBooleanWithDefault(USER_SOURCE_GSUITE_USE_QUALIFIED_GROUP_NAMES, false);
	}

	/**
	 * A missing value falls back to an empty string before it is split into a list.
	 */
	public List<String> getGroupNames(ConfigManager configManager) {
		return StringDataUtils.stringToListOfStrings(configManager.getLongString(USER_SOURCE_GROUP, ""));
	}

	public void setGroupNames(ConfigManager configManager, List<String> groups) {
		// Groups are stored joined by tabs, so an empty list stores an empty string.
		configManager.setLongString(USER_SOURCE_GROUP, String.join("\t", groups));
	}

	public List<String> getDomainNames(ConfigManager configManager) {
		return UserDirectoryFactoryImpl.splitDomainNames(configManager.getString(LDAP_BASE_DN));
	}

	public boolean isMultiUserDirectory(ConfigManager configManager) {
		// An unset or unknown type becomes null, so the comparison fails; the username-with-domain
		// key is the same one for both sources.
		return OptionsUserSourceType.G_SUITE_LDAP == getType(configManager).orElse(null)
				&& configManager.getBoolean("user-source.gsuite.username-with-domain");
	}

	/**
	 * A disabled source gives an empty list, a multi-directory setup gives all the factory's
	 * instances for this role, and anything else gives a one-element list.
	 */
	public List<UserDirectory> getInstances(ConfigManager configManager, UserDirectoryFactory userDirectoryFactory) {
		if (!isEnabled(configManager)) {
			return Collections.emptyList();
		}
		if (isMultiUserDirectory(configManager)) {
			if (isPrimary) {
				return userDirectoryFactory.getPrimaryInstances();
			}
			return userDirectoryFactory.getSecondaryInstances();
		}
		if (isPrimary) {
			return List.of(userDirectoryFactory.getPrimaryInstance());
		}
		// requireNonNull throws NullPointerException if the factory has no secondary instance.
		return List.of(Objects.requireNonNull(userDirectoryFactory.getSecondaryInstance()));
	}

}
