/*
 * Downloads a batch of URIs concurrently over HTTP and hands the caller a map of per-URI futures
 * once every download in the batch has finished. downloadAsync submits one task per URI to a
 * priority-ordered download pool. It then queues a task on a separate cached pool that waits on
 * each future in turn before invoking the callback. The download pool is built lazily and rebuilt
 * whenever the configured "downloads.max-concurrent" value changes, while the HTTP client is built
 * once and reused. Both lazy members are guarded by the instance lock, and both setters must be
 * called before the first download.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.DownloadManager;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.util.concurrent.PriorityExecutor;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadManagerImpl implements DownloadManager {
	protected final static Logger logger = LoggerFactory.getLogger(DownloadManagerImpl.class);

	@Nullable
	private ConfigManager _configManager;

	private NetworkSettings networkSettings;

	@Nullable
	@GuardedBy("this")
	private ListeningExecutorService _downloadService;

	/**
	 * Each downloadAsync call occupies one thread here while it waits for its batch, so the cached
	 * pool grows with the number of batches in flight rather than with the download limit.
	 */
	private final ListeningExecutorService _callbackService = MoreExecutors.listeningDecorator(Executors
		.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("download-%d").build()));

	@Nullable
	@GuardedBy("this")
	private Client _httpClient;

	/**
	 * Pool size the current download pool was built with; getDownloadService compares it with the
	 * configured value to detect a change.
	 */
	@GuardedBy("this")
	private int _concurrentDownloads;

	/**
	 * Connect timeout in milliseconds (60 s); the read timeout is set separately to 600000 ms,
	 * that is 10 minutes.
	 */
	private static final int HTTP_TIMEOUT = 60000;

	@Override
	public void downloadAsync(final Collection<URI> urls, final List<String> acceptTypes,
		final Map<String, String> additionalHeaders, final Consumer<Map<URI, Future<File>>> resultsCallback) {
		// Keyed by URI, so if the same URI appears twice in the collection both downloads run but
		// only the later future is kept and reported.
		final Map<URI, ListenableFuture<File>> downloads = Maps.newHashMap();

		for (final URI url : urls) {
			ListenableFuture<File> futureFile = getDownloadService().submit(
				() -> downloadInternal(url, acceptTypes, additionalHeaders));
			downloads.put(url, futureFile);
		}

		getCallbackService().submit(() -> {
			Map<URI, Future<File>> results = Maps.newHashMapWithExpectedSize(downloads.size());
			for (final Map.Entry<URI, ListenableFuture<File>> download : downloads.entrySet()) {
				results.put(download.getKey(), download.getValue());

				try {
					// Waits on each future in turn, so the callback runs only after every download
					// has finished, whether it succeeded or failed. Failures are ignored here
					// because the caller receives the future itself and sees the exception from
					// its own get().
					download.getValue().get(); // wait to ensure completion
				} catch (Exception ignored) {
				}
			}

			resultsCallback.accept(results);
			return null;
		});
	}

	private File downloadInternal(URI url, List<String> acceptTypes, Map<String, String> additionalHeaders) {
		logger.debug("Downloading {}...", url);

		WebTarget wrb = getHttpClient().target(url);
		Invocation.Builder request;
		// With an empty list no Accept types are passed; otherwise every entry is offered as an
		// acceptable media type.
		if (!acceptTypes.isEmpty()) {
			request = wrb.request(acceptTypes.toArray(String[]::new));
		} else {
			request = wrb.request();
		}

		for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
			request.header(header.getKey(), header.getValue());
		}

		long downloadStart = System.currentTimeMillis();
		// The JAX-RS client reads the response entity into a File; any exception raised here
		// propagates into the download's future.
		File response = request.get(File.class);
		long downloadEnd = System.currentTimeMillis();

		if (logger.isDebugEnabled()) {
			// Elapsed time is computed only when debug logging is on, and is narrowed to int for
			// the message.
			int millis = (int) (downloadEnd - downloadStart);
			logger.debug("Download of {} completed in {}ms.", url, millis);
		}

		return response;
	}

	/**
	 * Math.max forces at least one thread, so a configured 0 or negative value gives a pool of 1.
	 * If the setting changes, for example from 4 to 8, the old pool is shut down and a new pool of
	 * 8 is built. shutdown lets tasks already submitted to the old pool finish, while new
	 * downloads go to the new pool.
	 */
	private synchronized ListeningExecutorService getDownloadService() {
		// grab size current max concurrent download setting
		int poolSize = Math.max(1, _configManager.getInteger("downloads.max-concurrent"));

		// if download service is null or max concurrent download setting is changed
		if (_downloadService == null || poolSize != _concurrentDownloads) {
			// destroy existing downloader thread pool
			if (_downloadService != null) {
				_downloadService.shutdown();
			}

			// now we create a new thread pool of the desired size
			_downloadService = MoreExecutors.listeningDecorator(new PriorityExecutor(poolSize, poolSize, "download-"));
			_concurrentDownloads = poolSize;
		}

		return _downloadService;
	}

	private ListeningExecutorService getCallbackService() {
		return _callbackService;
	}

	private synchronized Client getHttpClient() {
		// TODO consider 407 & 401 scenarios
		if (_httpClient == null) {

			// Built on first use with the proxy address taken from the network settings; later
			// changes to those settings do not affect the cached client.
			_httpClient = ClientBuilder.newBuilder()
				.connectTimeout(HTTP_TIMEOUT, TimeUnit.MILLISECONDS)
				.readTimeout(600_000L, TimeUnit.MILLISECONDS)
				.property("jersey.config.client.proxy.uri", networkSettings.getProxy().address().toString())
				.build();
		}

		return _httpClient;
	}

	public void setConfigManager(ConfigManager configManager) {
		this._configManager = configManager;
	}

	public void setNetworkSettings(NetworkSettings networkSettings) {
		this.networkSettings = networkSettings;
	}
}
