/*
 * Records which external device types may be upgraded to which others, pairing each source/target
 * pair with an upgrade-hooks class, and turns that class into a Spring bean when needed. The
 * registry map is static, so every instance of this class sees the same registrations. Registering
 * a pair first resolves the hooks class to a bean and stores it only if that succeeds. Looking up
 * hooks for a pair resolves the bean again on each call, with the same rules as registration.
 */
package biz.brarorex.pcng.ext.device;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDeviceTypeUpgradeRegistry;
import com.papercut.server.lang.ext.device.ExtDeviceUpgradeHooks;
import com.papercut.server.lang.service.ServiceException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("extDeviceTypeUpgradeRegistry")
public class ExtDeviceTypeUpgradeRegistryImpl implements ExtDeviceTypeUpgradeRegistry {

	private static final Logger logger = LoggerFactory.getLogger(ExtDeviceTypeUpgradeRegistryImpl.class);

	private final BeanDefinitionRegistry beanDefinitionRegistry;
	private final ApplicationContext applicationContext;

	/**
	 * Outer key is the source type and inner key the target type, mapping to the hooks class used
	 * for that upgrade.
	 */
	private static final ConcurrentMap<String, Map<String, Class<? extends ExtDeviceUpgradeHooks>>> extDeviceTypeUpgradesMap = new ConcurrentHashMap<>();

	@Autowired
	public ExtDeviceTypeUpgradeRegistryImpl(BeanDefinitionRegistry beanDefinitionRegistry, ApplicationContext applicationContext) {
		this.beanDefinitionRegistry = beanDefinitionRegistry;
		this.applicationContext = applicationContext;
	}

	/**
	 * Pairs registered this way use BaseExtDeviceUpgradeHooks as their hooks class.
	 */
	public void registerExtDeviceTypeUpgradePath(String fromType, String toType) {
		registerExtDeviceTypeUpgradePath(fromType, toType, BaseExtDeviceUpgradeHooks.class);
	}

	/**
	 * Registering a pair that already exists replaces its hooks class. If bean resolution throws,
	 * nothing is stored.
	 */
	public synchronized void registerExtDeviceTypeUpgradePath(String fromType, String toType,
			Class<? extends ExtDeviceUpgradeHooks> upgradeHooks) {
		Preconditions.checkState(getExtDeviceUpgradeHooks(upgradeHooks) != null,
				"upgrade hooks does not produce spring bean %s", upgradeHooks);

		// compute creates the inner map on the first registration for a source type and adds to
		// the existing map after that.
		extDeviceTypeUpgradesMap.compute(fromType, (fromTypeInternal, upgrades) -> {
			if (upgrades == null) {
				upgrades = new ConcurrentHashMap<>();
			}
			upgrades.put(toType, upgradeHooks);
			return upgrades;
		});
	}

	@Override
	public boolean hasExtDeviceTypeUpgradePath(String fromType, String toType) {
		// An unknown source type is treated as having no targets, so the result is false rather
		// than an exception.
		return extDeviceTypeUpgradesMap.getOrDefault(fromType, Collections.emptyMap()).containsKey(toType);
	}

	public Set<String> getUpgradableTypes(String fromType) {
		Map<String, Class<? extends ExtDeviceUpgradeHooks>> upgrades = extDeviceTypeUpgradesMap.getOrDefault(fromType, Collections.emptyMap());
		// This is a read-only view of the live key set, so later registrations for this source
		// type show up in it.
		return Collections.unmodifiableSet(upgrades.keySet());
	}

	@Override
	public ExtDeviceUpgradeHooks getExtDeviceTypeUpgradeHooks(String fromType, String toType) {
		Map<String, Class<? extends ExtDeviceUpgradeHooks>> upgrades = extDeviceTypeUpgradesMap.getOrDefault(fromType, Collections.emptyMap());
		// This is null when the pair was never registered, and the resolver then fails its state
		// check with an IllegalStateException.
		Class<? extends ExtDeviceUpgradeHooks> upgradeHooks = upgrades.get(toType);
		return getExtDeviceUpgradeHooks(upgradeHooks);
	}

	private ExtDeviceUpgradeHooks getExtDeviceUpgradeHooks(Class<? extends ExtDeviceUpgradeHooks> upgradeHooks) {
		Preconditions.checkState(upgradeHooks != null, "No upgrade hooks class specified for device type");

		logger.debug("createExtDeviceUpgradeHooks: {}", upgradeHooks);

		// getBeanNamesForType also returns beans of subclasses. The filter keeps only definitions
		// whose class name equals the requested class, so asking for a base class with a subclass
		// bean also defined still yields only the base bean.
		List<String> exactMatchingBeanNames = Arrays.stream(applicationContext.getBeanNamesForType(upgradeHooks))
				.filter(beanName -> Objects.equals(beanDefinitionRegistry.getBeanDefinition(beanName).getBeanClassName(), upgradeHooks.getName()))
				.collect(Collectors.toList());

		// Zero or several exact matches give a ServiceException. Exactly one match is fetched by
		// name.
		switch(exactMatchingBeanNames.size()) {
			case 0:
				logger.error("{} is not a Spring bean, unable to create ext device upgrade hooks", upgradeHooks);
				throw extDeviceUpgradeHooksCreationException(upgradeHooks, "not a Spring bean", null);
			case 1:
				String beanName = exactMatchingBeanNames.get(0);
				logger.debug("Found exact Spring bean match '{}' for {}", beanName, upgradeHooks);
				try {
					return applicationContext.getBean(beanName, upgradeHooks);
				} catch (BeansException e) {
					// The Spring failure is kept as the cause, and its message goes into the
					// ServiceException text.
					throw extDeviceUpgradeHooksCreationException(upgradeHooks, e.getMessage(), e);
				}
			default:
				logger.error("{} is not a unique Spring bean, unable to create ext device upgrade hooks. All matching beans: {}", upgradeHooks, exactMatchingBeanNames);
				throw extDeviceUpgradeHooksCreationException(upgradeHooks, "not a unique Spring bean", null);
		}
	}

	/**
	 * rootCause is null for the not-found and not-unique cases, which have no underlying
	 * exception.
	 */
	private static ServiceException extDeviceUpgradeHooksCreationException(Class<? extends ExtDeviceUpgradeHooks> upgradeHooks, String errorMsg, Exception rootCause) {
		return new ServiceException("Unable to create ext device upgrade hooks of: " + upgradeHooks +
				" Error: " + errorMsg
				, rootCause);
	}
}
