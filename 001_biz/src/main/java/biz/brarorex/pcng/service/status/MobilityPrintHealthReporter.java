/*
 * Reports Mobility Print server health from the in-memory MobilityPrintServerStatusCache, without
 * touching the database. Both status views and the health check read the server list from that
 * cache. They turn each entry into a MobilityPrintStatus, looking up the entry's timestamp in the
 * same cache to compute the seconds since last contact. The summary view and the health check keep
 * only servers whose status is OFFLINE or ERROR, while the detailed view lists every server.
 * Status results are memoized in the Spring cache "healthStatusEvictAfter_Second".
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.mobilityprint.MobilityPrintServerStatus;
import biz.brarorex.pcng.domain.status.Status;
import biz.brarorex.pcng.service.mobilityprint.MobilityPrintServerStatusCache;

import com.google.common.base.Ticker;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("applicationServer")
public class MobilityPrintHealthReporter implements Reporter<MobilityPrintHealthReporter.MobilityPrintServersStatus> {

	private static final Logger logger = LoggerFactory.getLogger(MobilityPrintHealthReporter.class);

	public static final String REPORTER_ID = "mobility-print-servers";

	private final MobilityPrintServerStatusCache mobilityPrintServerStatusCache;

	@Autowired
	public MobilityPrintHealthReporter(MobilityPrintServerStatusCache mobilityPrintServerStatusCache) {
		this.mobilityPrintServerStatusCache = mobilityPrintServerStatusCache;
	}

	/**
	 * Served from the healthStatusEvictAfter_Second cache when called through the Spring proxy, so
	 * a request may get a result built by an earlier call instead of a fresh cache read.
	 */
	@Override
	@Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
	public MobilityPrintServersStatus getDetailedStatus() {
		return new MobilityPrintServersStatus(getMobilityPrintStatuses());
	}

	@Override
	public boolean requiresDatabaseConnection() {
		// The list of Mobility Print servers is in the cache, no need to access the DB.
		return false;
	}

	@Override
	@Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
	public MobilityPrintServersStatus getStatus() {
		// The count and the offline list come from two separate getAllStatuses reads, so a change
		// to the cache between them can make the two disagree.
		return new MobilityPrintServersStatus(
				getMobilityPrintServersStatus().size(),
				getOfflineOrErrorMobilityPrintServers());
	}

	private List<MobilityPrintServerStatus> getMobilityPrintServersStatus() {
		return mobilityPrintServerStatusCache.getAllStatuses();
	}

	private List<MobilityPrintStatus> getMobilityPrintStatuses() {
		return getMobilityPrintServersStatus().stream()
				.map(this::toMobilityPrintStatus)
				.collect(Collectors.toList());
	}

	private List<MobilityPrintStatus> getOfflineOrErrorMobilityPrintServers() {
		return getMobilityPrintServersStatus().stream()
				.filter(mobilityPrintServerStatus ->
						mobilityPrintServerStatus.getStatus().equals(MobilityPrintServerStatus.Status.OFFLINE) ||
						mobilityPrintServerStatus.getStatus().equals(MobilityPrintServerStatus.Status.ERROR))
				.map(this::toMobilityPrintStatus)
				.collect(Collectors.toList());
	}

	private MobilityPrintStatus toMobilityPrintStatus(MobilityPrintServerStatus status) {

		final Optional<MobilityPrintServerStatusCache.TimestampedMobilityPrintServerStatus> timestampedMobilityPrintServerStatus = mobilityPrintServerStatusCache
				.getTimestampedMobilityPrintServerStatus(status.getServerName());

		// Stays 0 when the cache holds no timestamped entry for this server name.
		Long lastContactSeconds = 0L;
		if (timestampedMobilityPrintServerStatus.isPresent()) {
			// Takes the current system ticker reading in nanoseconds, subtracts the duration held
			// in the timestamped entry, and truncates the result to whole seconds with getSeconds.
			lastContactSeconds = Duration.ofNanos(Ticker.systemTicker().read())
							.minus(timestampedMobilityPrintServerStatus.get().getDuration())
							.getSeconds();
		}

		return new MobilityPrintStatus(
				status.getServerName(),
				lastContactSeconds,
				status.getStatus().name(),
				status.getAdminLink());
	}

	@Override
	public String getSelector() {
		return REPORTER_ID;
	}

	@Override
	public HealthCheck healthCheck() {
		final List<MobilityPrintStatus> offlineOrErrorMobilityPrintServers = getOfflineOrErrorMobilityPrintServers();

		// For one server "a" with admin link "L", the message reads "<a> (L), require(s)
		// attention. Login to ...".
		if (offlineOrErrorMobilityPrintServers.size() > 0) {
			final StringBuilder builder = new StringBuilder();

			for (MobilityPrintStatus status : offlineOrErrorMobilityPrintServers) {
				builder.append("<").append(status.host).append("> ");
				builder.append("(").append(status.adminLink).append("), ");
			}

			builder.append("require(s) attention. Login to the Mobility Print Admin web interface for more information.");
			logger.debug("{} Mobility print servers are offline or in error", offlineOrErrorMobilityPrintServers.size());

			// Non-critical and with no exception; the built list becomes the message and the fixed
			// text becomes the description.
			return unhealthy(builder.toString(), healthCheckDescription(), null, false);
		}

		return healthy(healthCheckDescription());
	}

	private String healthCheckDescription() {
		// Both %d placeholders are filled with the same literal 130, so changing the stated window
		// means editing both arguments.
		return String.format(
				"'%s' URL returns HTTP status code 200 (OK) if all of the Mobility Print servers have contacted the Application Server " +
				"in last %d seconds without errors. If any Mobility Print Server has been in error or not contactable in the last %d seconds, " +
				"an HTTP status code of 500 (ERROR) is returned",
				getSelector(),
				130L,
				130L);
	}

	/**
	 * The statuses of all Mobility Print servers.
	 */
	static class MobilityPrintServersStatus implements Status {

		/**
		 * Only the detailed constructor sets this field and leaves the summary fields below null;
		 * the summary constructor does the reverse.
		 */
		Collection<MobilityPrintStatus> mobilityPrintServers;
		Integer count;
		Integer offlineCount;
		Integer offlinePercentage;
		Collection<MobilityPrintStatus> offline;

		MobilityPrintServersStatus(Collection<MobilityPrintStatus> mobilityPrintStatuses) {
			this.mobilityPrintServers = mobilityPrintStatuses;
		}

		MobilityPrintServersStatus(Integer count, Collection<MobilityPrintStatus> offline) {
			this.count = count;
			this.offline = offline;
			this.offlineCount = offline.size();
			// Integer percentage rounded down, e.g. 1 of 3 servers offline gives 33; zero servers
			// gives 0 instead of dividing by zero.
			this.offlinePercentage = count > 0 ? (offlineCount * 100) / count : 0;
		}
	}

	/**
	 * The status of a single Mobility Print server.
	 */
	static class MobilityPrintStatus implements Status {
		final String host;
		final Long lastContactSeconds;
		final String status;
		final String adminLink;

		/**
		 * lastContactSeconds arrives as a primitive and is boxed into the Long field.
		 */
		MobilityPrintStatus(String host, long lastContactSeconds, String status, String adminLink) {
			this.host = host;
			this.lastContactSeconds = lastContactSeconds;
			this.status = status;
			this.adminLink = adminLink;
		}
	}
}
