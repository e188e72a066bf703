/*
 * Keeps short-lived account selections for each device, so that a numeric key handed to a device
 * can later be turned back into the comment and invoice flag chosen for it. A device's cache must
 * first be created with addAccountCacheForDevice. Until then, and after
 * removeAccountCacheForDevice, adds return an empty Optional and lookups find nothing. Each
 * device's entries expire a fixed number of minutes after they are written.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.util.ObjectUtils;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple cache to hold information about the accounts for a session for sending
 * back to the devices on account selection.
 * 
 */
public class AccountSettingsCache {

	private final static Logger logger = LoggerFactory.getLogger(AccountSettingsCache.class);

	@GuardedBy("itself")
	private final Map<Long, AccountSettingsDeviceCache> accountCacheById = new ConcurrentHashMap<>();

	void addAccountCacheForDevice(long deviceId, long expirationMins) {
		logger.debug("Adding account device cache for device-id: {}", deviceId);
		// computeIfAbsent keeps an existing cache, so a repeated call for the same device neither
		// clears its entries nor changes its expiry time.
		accountCacheById.computeIfAbsent(deviceId, d -> new AccountSettingsDeviceCache(expirationMins));
	}

	void removeAccountCacheForDevice(long deviceId) {
		logger.debug("Removing account device cache for device-id: {}", deviceId);
		accountCacheById.remove(deviceId);
	}

	private Optional<AccountSettingsDeviceCache> getAccountCacheForDevice(long deviceId) {
		return Optional.ofNullable(accountCacheById.get(deviceId));
	}

	Optional<Long> addAccountInfo(final long deviceId, AccountSettingsInfo newAccountInfo) {
		// Returns empty when the device has no cache; otherwise returns the key newly assigned to
		// the entry.
		return getAccountCacheForDevice(deviceId).map(d -> d.addAccountInfo(newAccountInfo));
	}

	public void removeAccountInfo(final long deviceId, long key) {
		getAccountCacheForDevice(deviceId)
				.ifPresent(d -> d.removeAccountInfo(key));
	}

	/**
	 * Empty both when the device has no cache and when the key is unknown or expired, because map
	 * turns the null from getIfPresent into an empty Optional.
	 */
	Optional<AccountSettingsInfo> getAccountInfo(final long deviceId, long key) {
		return getAccountCacheForDevice(deviceId)
				.map(d -> d.getAccountInfo(key));
	}

	private static class AccountSettingsDeviceCache {
		private final static Logger logger = LoggerFactory.getLogger(AccountSettingsDeviceCache.class);
		private final Cache<Long, AccountSettingsInfo> accountSettingsCache;
		/**
		 * Keys are counted per device and start at 1 (incrementAndGet on 0), so two devices can
		 * hold the same key, and a cache created again after removal restarts at 1.
		 */
		private AtomicLong mfpSessionKey = new AtomicLong();

		AccountSettingsDeviceCache(long expirationTimeInMins) {

			logger.debug("Setting up account settings cache with timeout of {} minutes", expirationTimeInMins);
			accountSettingsCache = Caffeine.newBuilder()
					.expireAfterWrite(expirationTimeInMins, TimeUnit.MINUTES)
					.build();

		}

		long addAccountInfo(AccountSettingsInfo acctInfo) {
			long key = mfpSessionKey.incrementAndGet();
			accountSettingsCache.put(key, acctInfo);
			return key;
		}

		void removeAccountInfo(long key) {
			accountSettingsCache.invalidate(key);
		}

		AccountSettingsInfo getAccountInfo(long key) {
			return accountSettingsCache.getIfPresent(key);
		}
	}

	public static class AccountSettingsInfo {
		private final String comment;
		private final boolean invoiced;

		AccountSettingsInfo(String comment, boolean invoiced) {
			this.comment = comment;
			this.invoiced = invoiced;
		}

		@Override
		public String toString() {
			return ObjectUtils.createToStringBuilder(this)
					.append("comment", getComment())
					.append("invoiced", isInvoiced())
					.toString();
		}

		public String getComment() {
			return comment;
		}

		public boolean isInvoiced() {
			return invoiced;
		}

	}
}
