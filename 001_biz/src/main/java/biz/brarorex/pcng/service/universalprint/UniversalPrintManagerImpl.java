/*
 * Manages the Universal Print integration: an on/off flag stored in configuration, a status check
 * against the Universal Print server over HTTP, and a recurring push of the health API key to that
 * server. setEnabled is the entry point that changes state; it runs under a lock, writes the flag,
 * logs the change against the current web user, and on enable posts the key once and starts a
 * daily repeat of that post. The scheduled future from that repeat is kept so that disabling can
 * cancel it. Every outbound request carries the internal API key when one exists and targets the
 * configured server URL, or the default.
 */
package biz.brarorex.pcng.service.universalprint;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.SessionManager;
import biz.brarorex.pcng.service.proxy.ProxyClientFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UniversalPrintManagerImpl implements UniversalPrintManager {
  private final ConfigManager configManager;
  private final ApplicationLogManager appLogManager;
  private final SessionManager sessionManager;
  private final Logger logger = LoggerFactory.getLogger(UniversalPrintManagerImpl.class);
  private final InternalAPIKey internalAPIKey;
  private final OkHttpClient httpClient;
  /**
   * Replaced with a new single-thread executor each time Universal Print is enabled; written only
   * while the lock is held.
   */
  private ScheduledExecutorService scheduler;
  /**
   * Handle to the daily key post; null while disabled or once a cancel has taken effect.
   */
  private ScheduledFuture<?> updateHandler;
  private final ReentrantLock lock = new ReentrantLock();

  @Autowired
  public UniversalPrintManagerImpl(
      final ConfigManager configManager,
      final ApplicationLogManager appLogManager,
      final SessionManager sessionManager,
      InternalAPIKey internalAPIKey,
      ProxyClientFactory proxyClientFactory
  ) throws KeyManagementException, NoSuchAlgorithmException {
    this.configManager = configManager;
    this.appLogManager = appLogManager;
    this.sessionManager = sessionManager;
    this.internalAPIKey = internalAPIKey;
    // Timeout and certificate setting are read once here, so later config changes do not reach the
    // client until the bean is rebuilt.
    long timeout = configManager.getLong("universal-print.proxy.timeout-seconds");
    boolean verifyTLSCert = configManager.getBoolean("universal-print.server.trusted-cert");
    this.httpClient = proxyClientFactory.create(timeout, verifyTLSCert);
  }

  @Override
  public UniversalPrintStatus getStatus() {
    if (!isEnabled()) {
      return UniversalPrintStatus.DISABLED;
    }
    // Makes a blocking HTTP call, which is why getStatus is costly; DISABLED is returned first so
    // no request is made while switched off.
    if (!isServiceAvailable()) {
      return UniversalPrintStatus.NOT_CONFIGURED;
    }
    return UniversalPrintStatus.RUNNING;
  }

  /**
   * Retrieve current web session username
   *
   * @return session user; null if user was not authenticated or the session is not Web Session
   */
  @Nullable
  private String getCurrentUsername() {
    String sessionUser = sessionManager.getSessionUser();
    // Background or internal sessions whose user name contains this marker are reported as having
    // no user.
    if (StringUtils.contains(sessionUser, "[system]")) {
      sessionUser = null;
    }

    // Blank or whitespace-only names become null as well, so callers see either a real name or
    // null.
    return StringUtils.trimToNull(sessionUser);
  }

  @Override
  public boolean isEnabled() {
    return configManager.getBoolean("universal-print.enabled", false);
  }

  @Override
  public void setEnabled(boolean enabled) {
    lock.lock();
    try {
      boolean currentlyEnabled = configManager.getBoolean("universal-print.enabled", false);
      // Returning early keeps a repeated call from logging twice or starting a second daily task.
      if (enabled == currentlyEnabled) {
        return;
      }

      configManager.setBoolean("universal-print.enabled", enabled);

      String username = getCurrentUsername();
      if (enabled) {
        logger.info("Enabling Universal Print.");
        appLogManager.logInfo(getClass(), "UniversalPrintManager.enabled", username);
        postAuthKeyToUniversalPrintServer();
        this.updateHandler = sendHealthAPIAuthorizationKey();
      } else {
        logger.info("Disabling Universal Print.");
        appLogManager.logInfo(getClass(), "UniversalPrintManager.disabled", username);
        if (this.updateHandler != null) {
          // Passing false lets a post already in progress finish; with remove-on-cancel the
          // executor then drops the task and its thread can end.
          this.updateHandler.cancel(false);
          if (this.updateHandler.isCancelled()) {
            this.updateHandler = null;
          }
        }
      }
    } finally {
      lock.unlock();
    }
  }

  private Headers.Builder getHeadersWithInternalKey() {
    Headers.Builder headerBuilder = new Headers.Builder();
    // The Authorization header is added only when a key exists; the builder is returned so callers
    // can add more headers.
    internalAPIKey.get().ifPresent(s -> headerBuilder.add("Authorization", s));
    return headerBuilder;
  }

  private boolean isServiceAvailable() {
    Headers.Builder additionalHeadersBuilder = getHeadersWithInternalKey();
    final Request req = new Request.Builder().
        url(getProxyServerURL() + "/api/me").
        method("GET", null).
        headers(additionalHeadersBuilder.build()).
        build();
    try (Response resp = httpClient.newCall(req).execute()) {
      return resp.isSuccessful();
    } catch (IOException ignored) {
    }

    return false;
  }

  private String getProxyServerURL() {
    String proxyServerUrl = configManager.getString("universal-print.server.url");
    // A missing or blank setting falls back to the default, and the result is used as the base for
    // each endpoint path.
    if (StringUtil.isBlank(proxyServerUrl)) {
      logger.debug("Use default Universal Print URL: {}", UniversalPrintManager.DEFAULT_UNIVERSAL_PRINT_URL);
      return UniversalPrintManager.DEFAULT_UNIVERSAL_PRINT_URL;
    }
    return proxyServerUrl;
  }

  /**
   * Schedules the health API authorization key to be sent to the Universal Print server now and then
   * every 24 hours.
   */
  private ScheduledFuture<?> sendHealthAPIAuthorizationKey() {

    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    // Together with the shutdown below, this keeps the periodic task running while the executor
    // accepts no further tasks.
    executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
    executor.setRemoveOnCancelPolicy(true);
    this.scheduler = executor;
    // Initial delay 0 runs the first post at once, then repeats every 24 hours from that start.
    ScheduledFuture<?> handler = scheduler.scheduleAtFixedRate(this::postAuthKeyToUniversalPrintServer, 0L, 24, TimeUnit.HOURS);
    scheduler.shutdown();
    return handler;
  }

  private void postAuthKeyToUniversalPrintServer() {
    String healthKey = configManager.getString("health.api.key");
    String json = String.format("{\"health_auth_key\": \"%s\"}", healthKey);
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
    Headers.Builder additionalHeadersBuilder = getHeadersWithInternalKey();
    additionalHeadersBuilder.add("Content-Type", "application/json");
    final Request req = new Request.Builder().
        url(getProxyServerURL() + "/api/updateConfig").
        method("POST", body).
        headers(additionalHeadersBuilder.build()).
        build();
    // Errors are only logged, never thrown, so a failed run does not stop later scheduled runs,
    // which an escaping exception would do.
    try(Response resp = httpClient.newCall(req).execute()){
      if(resp.isSuccessful()){
        logger.info("Send  Health API authorization key to Universal Print successfully.");
      } else {
        logger.warn("Failed to set health API authorization key to Universal Print. Please add this key manually. "
            + "Find this key under Options > Advanced. Go to the config file for Universal Print and save it to Server > HealthAuthKey");
      }
    } catch (IOException e) {
      logger.error("Error try to set health API authorization key to Universal Print. Please add this key manually. "
          + "Find this key under Options > Advanced. Go to the config file for Universal Print and save it to Server > HealthAuthKey");
    }
  }
}
