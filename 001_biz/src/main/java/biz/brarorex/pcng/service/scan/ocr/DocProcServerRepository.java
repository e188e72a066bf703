/*
 * Keeps the list of on-prem DocProc servers in step with the system.scan.ocr.on-prem.api-url
 * setting, building for each URL a client, uploader and downloader that share proxy and
 * certificate options. Config observers are registered when the Spring context is refreshed. A
 * change to the URL list is diffed, so only added and removed servers are touched, while a change
 * to mode, trust or proxy settings discards every server and rebuilds them all. Servers leaving
 * the list first have their worker count set to zero, each added server is announced with a
 * NewDocProcServerEvent, and lookups by URL fall back to building a temporary server when a URL is
 * configured but not yet listed.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.delivery.cloud.CloudUploadClientFactory;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ConfigUpdateObserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class DocProcServerRepository {
  private static final Logger logger = LoggerFactory.getLogger(DocProcServerRepository.class);

  private final ApplicationLogManager applicationLogManager;
  private final ConfigManager configManager;
  private final DocProcClientFactory clientFactory;
  private final CloudUploadClientFactory cloudUploadClientFactory;
  private final FileDownloader fileDownloader;
  private final ObjectMapper objectMapper;
  private final ApplicationEventPublisher applicationEventPublisher;

  /**
   * Single calls such as addAll, remove, clear and forEach each lock the list.
   */
  private final List<DocProcServer> docProcServers =
      Collections.synchronizedList(new ArrayList<>());

  public DocProcServerRepository(
      ApplicationLogManager applicationLogManager,
      ConfigManager configManager,
      DocProcClientFactory clientFactory,
      CloudUploadClientFactory cloudUploadClientFactory,
      FileDownloader fileDownloader,
      ObjectMapper objectMapper,
      ApplicationEventPublisher applicationEventPublisher) {
    this.applicationLogManager = applicationLogManager;
    this.configManager = configManager;
    this.clientFactory = clientFactory;
    this.cloudUploadClientFactory = cloudUploadClientFactory;
    this.fileDownloader = fileDownloader;
    this.objectMapper = objectMapper;
    this.applicationEventPublisher = applicationEventPublisher;
  }

  /**
   * Diffs by URL: servers whose URL has left the config are removed, URLs not yet present get new
   * servers, and unchanged URLs keep their existing instance and state. For example, existing [a,
   * b] with configured [b, c] removes a, keeps b and adds c.
   */
  public void refreshFromConfig() {
    List<String> incomingServerUrls = getServerUrls(configManager);
    List<String> existingServerUrls = docProcServers.stream().map(DocProcServer::getUrl).toList();

    List<String> removedServerUrls =
            existingServerUrls.stream()
                    .filter(existingServerUrl -> !incomingServerUrls.contains(existingServerUrl))
                    .toList();
    removedServerUrls.forEach(this::removeOnPremServer);

    List<String> newServerUrls =
            incomingServerUrls.stream()
                    .filter(incomingServerUrl -> !existingServerUrls.contains(incomingServerUrl))
                    .toList();
    List<DocProcServer> newOnPremServers =
            newServerUrls.stream().map(this::createOnPremServer).collect(Collectors.toList());
    docProcServers.addAll(newOnPremServers);
    publishNewServerEvent(newOnPremServers);
  }

  /**
   * Unlike refreshFromConfig, every server is replaced even if its URL is unchanged, so options
   * read at construction (trust-all, proxy, download timeout) take effect. Old servers are zeroed
   * before the list is cleared.
   */
  private void recreateFromConfig() {
    logger.debug(
        "Cleanup existing locally hosted DocProc server instances and recreate from config...");

    docProcServers.forEach(server -> server.updateNumberOfWorkers(0));
    docProcServers.clear();

    List<String> newServerUrls = getServerUrls(configManager);
    List<DocProcServer> newOnPremServers =
        newServerUrls.stream().map(this::createOnPremServer).collect(Collectors.toList());
    docProcServers.addAll(newOnPremServers);
    publishNewServerEvent(newOnPremServers);
  }

  /**
   * One event per new server, published after the servers are already in the list.
   */
  private void publishNewServerEvent(List<DocProcServer> newDocProcServers) {
    newDocProcServers.forEach(
        newDocProcServer ->
            applicationEventPublisher.publishEvent(
                new DocProcServerRepository.NewDocProcServerEvent(newDocProcServer.getUrl())));
  }

  /**
   * Setting the workers to zero first publishes NumberOfWorkersUpdatedEvent when the count was
   * positive. If findServerByUrl yields nothing, an IllegalStateException is thrown.
   */
  private void removeOnPremServer(String url) {
    Optional<DocProcServer> removedOnPremServer = findServerByUrl(url);
    removedOnPremServer
            .ifPresentOrElse(
                    (server) -> {
                      server.updateNumberOfWorkers(0);
                      docProcServers.remove(server);
                    },
                    () -> {
                      throw new IllegalStateException(
                              "Removed server " + url + " not found in server list");
                    });
  }

  private DocProcServer createOnPremServer(String url) {
    // Both flags can be true only in ON_PREM mode, whatever the individual settings say.
    boolean trustAllCerts = shouldTrustAllCerts(configManager);
    boolean disableProxy = shouldDisableProxy(configManager);
    RegionalDocProcClient client = createDocProcClient(configManager, url);

    return new DocProcServer(
            client,
            createCloudResumableUploader(url, trustAllCerts, disableProxy),
            createDocProcDownloader(configManager, client),
            applicationLogManager,
            objectMapper,
            applicationEventPublisher,
            configManager);
  }

  private CloudResumableUploader createCloudResumableUploader(
          String serverUrl, boolean trustAllCerts, boolean disableProxy) {
    return new CloudResumableUploader(
            cloudUploadClientFactory.create(serverUrl, trustAllCerts, disableProxy), configManager);
  }

  private RegionalDocProcClient createDocProcClient(ConfigManager configManager, String url) {
    RegionalDocProcClient client = new RegionalDocProcClient(clientFactory, url);
    client.configureTrustAll(shouldTrustAllCerts(configManager));
    client.configureDisableProxy(shouldDisableProxy(configManager));
    return client;
  }

  private DocProcDownloader createDocProcDownloader(
          ConfigManager configManager, RegionalDocProcClient client) {
    // Uses the same minutes setting as the job submitter, converted to seconds, so the default of
    // 60 gives 3600.
    int downloadTimeoutInMins =
            configManager.getIntegerWithDefault(
                    "system.scan.ocr.processing-timeout-mins", 60);
    // The downloader gets the system clock, real sleeping and the timeout in seconds.
    return new DocProcDownloader(
            client,
            fileDownloader,
            Clock.systemDefaultZone(),
            new ThreadSleeper(),
            downloadTimeoutInMins * 60);
  }

  private DocProcServerMode getDocProcServerMode(ConfigManager configManager) {
    return DocProcServerMode.readFromConfig(configManager);
  }

  private String getCloudUrl(ConfigManager configManager) {
    return configManager.getString("system.scan.ocr.api-url");
  }

  private List<String> getServerUrls(ConfigManager configManager) {
    return configManager.getStringList("system.scan.ocr.on-prem.api-url");
  }

  private boolean shouldTrustAllCerts(ConfigManager configManager) {
    // Needs both the trust-all setting and ON_PREM mode.
    return configManager.getBoolean("system.scan.ocr.on-prem.trust-all-certs")
            && DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM;
  }

  private boolean shouldDisableProxy(ConfigManager configManager) {
    // The proxy is disabled by default (the setting falls back to true), but only while the mode
    // is ON_PREM.
    return configManager.getBooleanWithDefault("system.scan.ocr.on-prem.disable-proxy", true)
            && DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM;
  }

  /**
   * Each observer does nothing unless the mode read from the passed ConfigManager is ON_PREM, so
   * switching to CLOUD leaves existing servers in place. The URL observer diffs the list; the
   * mode, trust and proxy observers rebuild every server.
   */
  @EventListener
  public void initConfigUpdateObservers(ContextRefreshedEvent contextRefreshedEvent) {
    logger.debug("Initialising ConfigUpdateObservers for locally hosted DocProc...");

    ConfigUpdateObserver changeDocProcServerMode =
            (cm, key) -> {
              // Switching to ON_PREM rebuilds every server from the current URL list.
              if (getDocProcServerMode(cm) == DocProcServerMode.ON_PREM) {
                logger.debug(
                        "Re-creating DocProc client due to config key change: {}={}",
                        key,
                        cm.getConfigProperty(key).getValue());
                recreateFromConfig();
              }
            };

    ConfigUpdateObserver changeServerUrl =
            (cm, key) -> {
              if (getDocProcServerMode(cm) == DocProcServerMode.ON_PREM) {
                // Only the URL diff is applied, so servers whose URL stays keep their worker count
                // and pending status check.
                refreshFromConfig();
              }
            };

    ConfigUpdateObserver changeTrustAllCerts =
            (cm, key) -> {
              if (getDocProcServerMode(cm) == DocProcServerMode.ON_PREM) {
                logger.debug(
                        "Re-creating DocProc client due to config key change: {}={}",
                        key,
                        cm.getConfigProperty(key).getValue());
                recreateFromConfig();
              }
            };

    ConfigUpdateObserver changeDisableProxy =
            (cm, key) -> {
              if (getDocProcServerMode(cm) == DocProcServerMode.ON_PREM) {
                logger.debug(
                        "Re-creating DocProc client due to config key change: {}={}",
                        key,
                        cm.getConfigProperty(key).getValue());
                recreateFromConfig();
              }
            };

    configManager.addConfigUpdateObserver("system.scan.ocr.mode", changeDocProcServerMode, true);
    configManager.addConfigUpdateObserver("system.scan.ocr.on-prem.api-url", changeServerUrl, false);
    configManager.addConfigUpdateObserver("system.scan.ocr.on-prem.trust-all-certs", changeTrustAllCerts, false);
    configManager.addConfigUpdateObserver("system.scan.ocr.on-prem.disable-proxy", changeDisableProxy, false);
  }

  /**
   * Checks the list first, then falls back to createTempServerIfConfigured. A temporary server is
   * returned to the caller but never added to the list or announced, so repeated lookups can each
   * build a new one.
   */
  public Optional<DocProcServer> findServerByUrl(String url) {
    return docProcServers.stream()
            .filter(server -> server.getUrl().equals(url))
            .findFirst()
            .or(() -> createTempServerIfConfigured(url));
  }

  private Optional<DocProcServer> createTempServerIfConfigured(String url) {
    // If not already in the list, see if it's configured but the config listener hasn't yet
    // re-created the server. Just create it on-demand for now.

    if (!getServerUrls(configManager).contains(url)) {
      // A URL missing from the on-prem list yields empty, which makes removeOnPremServer throw.
      logger.error("DocProc server '{}' is not configured.", url);
      return Optional.empty();
    }

    logger.debug(
            "DocProc server '{}' is configured but not yet created, creating now ...", url);
    // These flags differ from createOnPremServer's: they depend on whether the URL occurs as a
    // substring of the cloud api-url string, not on the server mode. Any URL contained in that
    // string forces both flags false.
    boolean serverTrustAllCerts =
            !getCloudUrl(configManager).contains(url)
                    && configManager.getBoolean("system.scan.ocr.on-prem.trust-all-certs");
    boolean serverDisableProxy =
            !getCloudUrl(configManager).contains(url)
                    && configManager.getBooleanWithDefault("system.scan.ocr.on-prem.disable-proxy", true);

    RegionalDocProcClient client = new RegionalDocProcClient(clientFactory, url);
    client.configureTrustAll(serverTrustAllCerts);
    client.configureDisableProxy(serverDisableProxy);
    DocProcDownloader downloader = createDocProcDownloader(configManager, client);
    CloudResumableUploader uploader =
        createCloudResumableUploader(url, serverTrustAllCerts, serverDisableProxy);
    return Optional.of(
            new DocProcServer(
                    client,
                    uploader,
                    downloader,
                    applicationLogManager,
                    objectMapper,
                    applicationEventPublisher,
                    configManager));
  }

  /**
   * Returns the live list, not a copy, so callers see later additions and removals.
   */
  public List<DocProcServer> getDocProcServers() {
    return docProcServers;
  }

  /**
   * Carries only the URL; a receiver can resolve the server through findServerByUrl.
   */
  public static class NewDocProcServerEvent {
    private final String serverUrl;

    NewDocProcServerEvent(String serverUrl) {
      this.serverUrl = serverUrl;
    }

    public String serverUrl() {
      return serverUrl;
    }
  }
}
