/*
 * Reports print-provider connectivity purely from memory. Each DrainEventsCalled event stores its
 * timestamp under a "server:ip" key, replacing any earlier one. The detailed view lists every key
 * with the seconds since that time, while the summary view and the health check single out keys
 * last seen more than two minutes ago. Entries are only added or replaced here, so a provider
 * stays listed once it has been seen.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.event.DrainEventsCalled;
import biz.brarorex.pcng.domain.status.Status;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Profile("applicationServer")
public class ProviderHealthReporter implements Reporter<ProviderHealthReporter.ProvidersStatus> {

	public static final String REPORTER_ID = "print-providers";
	private static final int SECONDS_IN_TWO_MINUTES = 120;
	private static final String KEY_SEPARATOR = ":";

	/**
	 * Keys are serverName + ":" + ipAddress; mapToProviderStatus splits them back apart.
	 */
	private final Map<String, Date> lastConnectionTime = new ConcurrentHashMap<>();

	@Override
	@Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
	public ProvidersStatus getDetailedStatus() {
		// One timestamp for the whole list, so every entry's age is measured against the same
		// instant.
		final long now = System.currentTimeMillis();

		return new ProvidersStatus(lastConnectionTime.entrySet()
				.stream()
				.map(e -> mapToProviderStatus(e, now))
				.collect(Collectors.toList()));
	}

	@Override
	public boolean requiresDatabaseConnection() {
		// This class does not rely on the DB, all data is in memory.
		return false;
	}

	@Override
	@Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
	public ProvidersStatus getStatus() {
		return new ProvidersStatus(lastConnectionTime.size(), getOfflineProviders());
	}

	private Collection<ProviderStatus> getOfflineProviders() {
		final long now = System.currentTimeMillis();

		return lastConnectionTime.entrySet()
						.stream()
						.filter(e -> ((now - e.getValue().getTime()) / 1000) > SECONDS_IN_TWO_MINUTES)
						.map(e -> mapToProviderStatus(e, now))
						.collect(Collectors.toList());
	}

	private ProviderStatus mapToProviderStatus(Map.Entry<String, Date> entry, long currentTime) {
		// A limit of 2 splits at the first colon only, so an IP containing colons stays whole in
		// the second part, while a colon inside the server name would move part of it into the IP.
		final String[] serverDetails = entry.getKey().split(KEY_SEPARATOR, 2);

		return new ProviderStatus(
				serverDetails[0],
				serverDetails[1],
				(currentTime - entry.getValue().getTime()) / 1000);
	}

	@Override
	public String getSelector() {
		return REPORTER_ID;
	}

	@EventListener
	public void handleDrainEventsCalled(DrainEventsCalled event) {
		lastConnectionTime.put(event.serverName + KEY_SEPARATOR + event.ipAddress, event.timeStamp);
	}

	@Override
	public HealthCheck healthCheck() {
		if (getOfflineProviders().size() > 0) {
			// Uses the three-argument unhealthy, so no message names the offline providers; the
			// result is non-critical.
			return unhealthy(healthCheckDescription(), null, false);
		}

		return healthy(healthCheckDescription());
	}

	String healthCheckDescription() {
		return String.format(
				"'%s' URL returns HTTP status code 200 if all of the print providers " +
						"have contacted the application server within last %d seconds and HTTP status code 500 if any have not been reachable.",
				getSelector(),
				SECONDS_IN_TWO_MINUTES);
	}

	/**
	 * The statuses of all print-providers.
	 */
	static class ProvidersStatus implements Status {

		Collection<ProviderStatus> printProviders;
		Integer count;
		Integer offlineCount;
		Integer offlinePercentage;
		Collection<ProviderStatus> offline;

		ProvidersStatus(Collection<ProviderStatus> providerStatuses) {
			this.printProviders = providerStatuses;
		}

		ProvidersStatus(Integer count, Collection<ProviderStatus> offline) {
			this.count = count;
			this.offline = offline;
			this.offlineCount = offline.size();
			// Rounded down: 1 offline of 4 gives 25; no providers gives 0.
			this.offlinePercentage = count > 0 ? (offlineCount * 100) / count : 0;
		}
	}

	/**
	 * The status of a single print-provider.
	 */
	static class ProviderStatus implements Status {
		final String host;
		final String IP;
		final Long lastContactSeconds;

		ProviderStatus(String host, String ipAddress, long lastContactSeconds) {
			this.host = host;
			this.IP = ipAddress;
			this.lastContactSeconds = lastContactSeconds;
		}
	}
}
