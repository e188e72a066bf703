/*
 * Defines the product modules as LocalizedEnum values and limits the public lookups to the modules
 * available on this installation. Once, at class load, the static block reads a comma-separated
 * module list from ApplicationInfo and stores the result. The public getters then filter the full
 * registry through isAvailable, while the private Raw variants see every module.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class ApplicationModuleEnum extends LocalizedEnum {

	public ApplicationModuleEnum(String name) {
		super(name);
	}

	public boolean isAvailable() {
		return _availableModules.contains(this);
	}

	public static ApplicationModuleEnum getEnum(String name) {
		ApplicationModuleEnum m = getEnumRaw(name);
		return m != null && m.isAvailable() ? m : null;
	}

	private static ApplicationModuleEnum getEnumRaw(String name) {
		return (ApplicationModuleEnum) getEnum(ApplicationModuleEnum.class, name);
	}

	public static List<ApplicationModuleEnum> getEnumList() {
		List<ApplicationModuleEnum> modulesRaw = getEnumListRaw();
		return modulesRaw.stream().filter(ApplicationModuleEnum::isAvailable).collect(Collectors.toList());
	}

	private static List<ApplicationModuleEnum> getEnumListRaw() {
		return getEnumList(ApplicationModuleEnum.class);
	}

	public static Set<ApplicationModuleEnum> getModuleSetFromString(String s) {
		Set<ApplicationModuleEnum> modulesRaw = getModuleSetFromStringRaw(s);
		return modulesRaw.stream().filter(ApplicationModuleEnum::isAvailable).collect(Collectors.toSet());
	}

	/**
	 * Splits on commas only and looks up each piece by name as it stands, dropping pieces that
	 * match no module. A blank string gives an empty set. For example, PRINT,XYZ gives just PRINT.
	 */
	private static Set<ApplicationModuleEnum> getModuleSetFromStringRaw(String csvModules) {
		if (StringUtils.isBlank(csvModules)) {
			return Collections.emptySet();
		}
		return Stream.of(csvModules.split(","))
				.map(ApplicationModuleEnum::getEnumRaw)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Joins the names with commas and no trailing separator, in the collection's iteration order,
	 * so an empty collection gives an empty string. getModuleSetFromString can read the result
	 * back.
	 */
	public static String getStringFromModuleSet(Collection<ApplicationModuleEnum> modules) {
		StringBuilder sb = new StringBuilder();
		for (ApplicationModuleEnum module : modules) {
			if (!sb.isEmpty()) {
				sb.append(',');
			}
			sb.append(module.getName());
		}
		return sb.toString();
	}

	/**
	 * Static initializers run in textual order. PRINT and NET must be declared above the static block, or
	 * the fallback list there would miss it.
	 */
	public static final ApplicationModuleEnum PRINT = new ApplicationModuleEnum("PRINT");
	public static final ApplicationModuleEnum NET = new ApplicationModuleEnum("NET");

	private static final long serialVersionUID = -4548738871589601946L;

	private static final Set<ApplicationModuleEnum> _availableModules;

	// With no configured modules, every known module is available
	static {
		// If the configured string is blank or names no known module, the set is empty and every
		// registered module is used instead. Set.copyOf then makes an unmodifiable copy.
		ApplicationInfo appInfo = ApplicationInfo.getInstance();

		Set<ApplicationModuleEnum> availableModules =
				new HashSet<>(getModuleSetFromStringRaw(appInfo.getModulesAvailableString()));
		if (availableModules.isEmpty()) {
			availableModules.addAll(new ArrayList<>(getEnumListRaw()));
		}
		_availableModules = Collections.synchronizedSet(Set.copyOf(availableModules));
	}
}
