/*
 * Spring configuration that builds the FaxContactCache bean with its expiry taken from
 * system.scan.fax.phonebook.cache.expiry-secs, defaulting to 120 seconds.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.ConfigManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FaxContactCacheConfig {

	@Bean
	public FaxContactCache getFaxContactCache(ConfigManager configManager) {
		long cacheTime = configManager.getIntegerWithDefault("system.scan.fax.phonebook.cache.expiry-secs", 120);
		return new FaxContactCache(cacheTime);
	}

}
