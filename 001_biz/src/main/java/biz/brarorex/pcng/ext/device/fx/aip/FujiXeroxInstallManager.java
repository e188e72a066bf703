/*
 * Prepares and pushes device-side software to a networked multifunction device over its SOAP
 * management interface. Custom service packages and XCP plugins are unpacked from bundled zip
 * archives, patched with per-device settings, and then registered, installed, started, stopped or
 * removed on the device. The constructor validates the bundled archives and prepares both artifact
 * lists once; the install methods reuse those lists unless forced, in which case they regenerate
 * them. Device-changing steps run inside exclusive sessions, and several steps may reboot the
 * device and poll until it answers again. For the nullable Boolean results, null means nothing was
 * changed, false means work was done without a reboot, and true from installPlugins means a reboot
 * is required. prepareDevice removes services before plugins, because a remaining service can make
 * plugin removal fail.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.LocalUIOptions;
import biz.brarorex.pcng.ext.device.fx.SetupException;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jp.co.fujixerox._2003._12.ssm.management.state.StateTypeEnum;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.ServiceDescription;
import jp.co.fujixerox._2008._01.cmfp.prop.Description;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTimingEnum;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginStatusEnum;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one device's handles and its prepared artifact paths. The four install and uninstall entry
 * points are synchronized on this instance, so concurrent calls on the same manager do not
 * interleave their device operations.
 */
final class FujiXeroxInstallManager {

  private static final Logger logger = LoggerFactory.getLogger(FujiXeroxInstallManager.class);

  private final FujiXeroxExtDevice _extDevice;
  private final ExtDeviceType _deviceType;
  /**
   * The connection fixed at construction. rebootAndWait always reboots and polls this one, while
   * most other methods act on the device passed to them.
   */
  private final SoapOutbound _device;
  /**
   * Status sink that receives a localized message before each long-running step, so progress is
   * visible while the device works.
   */
  private final FujiXeroxExtDevice.DeviceStatus _deviceStatus;
  /**
   * Plugin file paths that were extracted and patched for this device at construction.
   * installPlugins reuses them unless forceInstall is set.
   */
  private final List<String> _pluginPaths;
  /**
   * Service package paths that were rewritten with the local UI options at construction.
   * installCustomServices reuses them unless force is set.
   */
  private final List<String> _servicePaths;
  /**
   * Read once from the product info. installPlugins and uninstallPlugins throw
   * IllegalStateException when it is false.
   */
  private final boolean _pluginManagementSupported;

  /**
   * The order of these steps matters. The status and device type must be set before checkSetup and
   * the path helpers read them, and checkSetup must pass before anything is unzipped. A missing
   * archive surfaces as an unchecked ApplicationException, not as SetupException.
   */
  FujiXeroxInstallManager(FujiXeroxExtDevice extDevice, SoapOutbound device) throws SetupException {
    _extDevice = extDevice;
    _device = device;
    _deviceStatus = extDevice.getDeviceStatus();
    _deviceType = _extDevice.getDeviceDefinition().getDeviceType();
    _pluginManagementSupported = device.getProductInfo().isPluginManagementSupported();
    checkSetup();
    _pluginPaths = preparePlugins(_extDevice.getDeviceId());
    _servicePaths = prepareServiceArtifacts(_extDevice.getDeviceId());
  }

  /**
   * Checks the base directory and both archives up front, so a missing file fails at construction
   * rather than halfway through a device operation.
   */
  private void checkSetup() {
    _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-checking-config"));
    // check the expected file paths exist
    String basePath = getArtifactsBasePath();
    logger.debug("Validate deployment artifacts are present in: {}", basePath);
    checkSetupPath(basePath);
    checkSetupPath(getWebContentPath(basePath));
    checkSetupPath(getXCPPluginPath(basePath));
  }

  /**
   * Throws an unchecked ApplicationException whose message names the absolute path. In a
   * development environment, a hint about where to place the archives is appended.
   */
  private void checkSetupPath(final String path) {
    logger.debug("Check path: {}", path);
    if (!FujiXeroxUtils.fileExists(path)) {
      String message = String.format("The deployment artifact %s not found. %s does not support device %s.",
          new File(path).getAbsolutePath(), ApplicationInfo.getInstance().getApplicationName(), _extDevice);
      if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
        message += " Download the FX 'cs.zip' and 'xcp.zip' files from https://artifacts.example/fx-aip-legacy/jars into ext/fx-aip-embedded/lib.";
      }
      throw new ApplicationException(message);
    }
  }

  /**
   * Resolves the directory that holds the archives, always ending in a slash as the path helpers
   * require. In production, device type EXT_DELL appends /providers/hardware/dell/ to the install
   * home and any other type appends /providers/hardware/fx-aip/. In development the path points to
   * the ext/fx-aip-embedded/lib/ folder beside the install home.
   */
  private String getArtifactsBasePath() {
    String basePath = ServerConfig.getInstance().getInstallHome();
    basePath +=
        ServerConfig.getInstance().isRunningInDevelopmentEnvironment() ? "/../ext/fx-aip-embedded/lib/" : String.format("/providers/hardware/%s/",
            _deviceType.getType().equals("EXT_DELL") ? "dell" : "fx-aip");
    return basePath;
  }

  /**
   * Rejects a base path without a trailing slash with IllegalArgumentException, so the file name
   * is never glued onto the last directory name.
   */
  private static String getXCPPluginPath(String basePath) {
    Preconditions.checkArgument(basePath.endsWith("/"));
    return basePath + "xcp.zip";
  }

  /**
   * Has the same trailing-slash precondition as the plugin path helper.
   */
  private static String getWebContentPath(String basePath) {
    Preconditions.checkArgument(basePath.endsWith("/"));
    return basePath + "cs.zip";
  }

  /**
   * Unzips cs.zip into the device's temp directory. It then rewrites the .html content of each
   * extracted package with this device's local UI options, replacing the package in place. Fails
   * with IllegalStateException if the archive yields no entries. Returns the rewritten package
   * paths in extraction order.
   */
  private List<String> prepareServiceArtifacts(final long deviceId) throws SetupException {
    String outFileDir = FujiXeroxUtils.getDeploymentArtifactTempDir(_extDevice.getDeviceId(), _extDevice.getDeviceName());
    final String webContentPath = getWebContentPath(getArtifactsBasePath());

    logger.debug("Write deployment artifacts to: {}", outFileDir);
    final List<String> artifactPaths = FujiXeroxUtils.unzip(webContentPath, outFileDir);
    Preconditions.checkState(!artifactPaths.isEmpty(), "No deployment artifacts extracted from: %s", webContentPath);
    final List<String> customServiceZips = Lists.newArrayListWithCapacity(artifactPaths.size());

    for (String artifactPath : artifactPaths) {
      logger.debug("Processing custom service artifact: {}", artifactPath);
      // The result is written to a sibling .tmp file and then moved over the original, so the zip
      // being read is never written at the same time.
      String outFile = artifactPath.concat(".tmp");
      FujiXeroxUtils.updateZip(artifactPath, outFile, ".html", new FujiXeroxUtils.StreamTransformer() {
        @Override
        public InputStream transform(final InputStream in) throws Exception {
          // Content is read as text, has its placeholders substituted, and is handed back encoded
          // as UTF-8.
          String data = IOUtils.toString(in);
          data = updateCustomScript(data);
          return new ByteArrayInputStream(data.getBytes(Charsets.UTF_8));
        }

        private String updateCustomScript(String data) {
          // Options are fetched each time an entry is transformed, so every page gets the device's
          // current settings.
          LocalUIOptions options = _extDevice.getLocalUIOptions(deviceId);
          // replaceEach pairs the two arrays by position, so their order must stay aligned: ${URL}
          // gets the URL, ${CARD_HOLD_TIME} gets the hold time as a decimal string, and booleans
          // become true or false. A new placeholder needs an entry at the same index in both
          // arrays; arrays of different length make replaceEach throw.
          data = StringUtils.replaceEach(data, new String[] {"${URL}", "${CARD_ENABLED}", "${CARD_HOLD_TIME}", "${CONSOLE_ENABLED}", "${DEBUG_ENABLED}",
              "${LOCK_INPUT}", "${INITIAL_SCREEN}", "${CONNECTION_TIMEOUT}", "${DEVICE_VENDOR}", "${DEVICE_MODEL}", "${DEVICE_GENERATION}"}, new String[] {
              options.getUrl(), Boolean.toString(options.isCardEnabled()), Integer.toString(options.getCardHoldTime()),
              Boolean.toString(options.isConsoleEnabled()), Boolean.toString(options.isDebugEnabled()), Boolean.toString(options.isLockInput()),
              options.getInitialScreen(), Integer.toString(options.getConnectionTimeout()), options.getDeviceVendor(), options.getDeviceModel(),
              options.getDeviceGeneration()});
          logger.debug(
              "Update custom script for device '{}': DeviceModel={}, URL={}, cardEnabled={}, cardHoldTime={}, consoleEnabled={}, lockInput={}, initialScreen={}",
              deviceId, options.getDeviceModel(), options.getUrl(), options.isCardEnabled(), options.getCardHoldTime(), options.isConsoleEnabled(),
              options.isLockInput(), options.getInitialScreen());
          return data;
        }
      });
      FujiXeroxUtils.moveFile(outFile, artifactPath);
      customServiceZips.add(artifactPath);
    }

    Preconditions.checkState(customServiceZips.size() == artifactPaths.size(), "Some deployment artifacts couldn't be prepared");
    logger.debug("Updated deployment artifacts: {}", customServiceZips);
    return customServiceZips;
  }

  /**
   * Returns null when the first listed service with this name already has a version at or above
   * the packaged one and forceInstall is false. Otherwise it registers the package and returns
   * false. Example: installed 2.1 against packaged 2.0 without force gives null; installed 1.9
   * gives an upgrade with newInstall false; no listed service gives newInstall true.
   */
  @Nullable
  private Boolean deployCustomService(SoapOutbound device, final String serviceName, String serviceDescription, String servicePackagePath,
      boolean forceInstall, boolean statusBar, boolean toolBar) throws SetupException {
    _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-register-service", serviceDescription));
    logger.debug("Deploy custom service using: {} to {}", servicePackagePath, _extDevice.getHostName());
    // Both descriptors are parsed from the package before the device is queried, so an unreadable
    // package fails without touching the device.
    Description desc = ServiceUtils.parseDescripton(servicePackagePath);
    ServiceDescription serviceDesc = ServiceUtils.parseServiceDescripton(servicePackagePath);
    logger.debug("Custom service: id={}, version={}, copyright={}", desc.getId(), desc.getVersion(), desc.getCopyright());
    logger.debug("Custom service description: {}, iconLabel={}", FujiXeroxConstants.APIUtils.stringify(serviceDesc.getDescriptions()),
        FujiXeroxConstants.APIUtils.stringify(serviceDesc.getIconLabels()));
    boolean newInstall = true;

    List<ListCsvResponse.Service> services = device.listCsv(serviceName);

    for (ListCsvResponse.Service service : services) {
      String serviceVersion = service.getPropDescription() == null ? null : service.getPropDescription().getVersion();
      logger.debug("Found custom service: name={}, version={}, description={}, vendorName={}", service.getName(), serviceVersion,
          service.getDescription(), service.getVendorName());

      FujiXeroxUtils.Version packagedVersion = new FujiXeroxUtils.Version(desc.getVersion());
      // A listed service without a version descriptor is compared as version 0.0.
      FujiXeroxUtils.Version installedVersion = new FujiXeroxUtils.Version(Optional.ofNullable(serviceVersion).orElse("0.0"));

      if (installedVersion.compareTo(packagedVersion) >= 0) {
        logger.debug("Service '{}/{}' is already up to date on the device: '{}', forceInstall={}", serviceName, serviceVersion, _extDevice.getDeviceName(),
            forceInstall);
        if (!forceInstall) {
          logger.debug("Skip deployment of custom service '{}' as there are no relevant configuration changes detected and not being forced...", serviceName);
          return null;
        }
      }
      // Reached for an upgrade or a forced reinstall. The break means only the first listed
      // service is ever inspected.
      newInstall = false;
      break;
    }

    registerCustomService(device, serviceName, serviceDescription, servicePackagePath, newInstall, statusBar, toolBar);
    return false;
  }

  /**
   * Runs in one exclusive session: creates the folder if it is absent, uploads the package, waits
   * for the folder, then registers the service. The folder lookup happens before the session
   * opens, so its result is captured in createFolder.
   */
  private void registerCustomService(final SoapOutbound device, final String serviceName, final String serviceDescription, final String servicePackagePath,
      final boolean newInstall, final boolean statusBar, final boolean toolBar) throws SetupException {
    logger.debug("Register service '{}': newInstall={}, statusBar={}, toolBar={}", serviceName, newInstall, statusBar, toolBar);
    List<ListCsvFolderResponse.Folder> serviceFolder = device.listCsvFolder(serviceName);
    final boolean createFolder = serviceFolder.isEmpty();

    device.withExclusiveSession(session -> {
      if (createFolder) {
        logger.debug("Create service folder '{}'", serviceName);
        session.createCsvFolder(serviceName);
      } else {
        logger.debug("Custom service folder '{}' already exists, state='{}'", serviceFolder.getFirst().getName(), serviceFolder.getFirst().getState());
      }
      // The files must be stored and the folder ready before registration, which is why
      // waitForServiceFolder runs before registerService.
      session.storeCsvFiles(serviceName, true, servicePackagePath);
      device.waitForServiceFolder(serviceName);
      session.registerService(serviceName, serviceDescription, newInstall, statusBar, toolBar);
      return null;
    }, 120, true);
  }

  /**
   * Returns false after removing a listed service, or null when no service by that name is listed,
   * matching the null/false convention that combinedStatus folds.
   */
  @Nullable
  private Boolean undeployCustomService(final SoapOutbound device, final String serviceName, final String serviceDescription) throws SetupException {
    if (!device.listCsv(serviceName).isEmpty()) {
      _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-unregister-service", serviceDescription));
      unregisterCustomService(device, serviceName);
      return false;
    }
    logger.debug("Custom service '{}' not installed", serviceName);
    return null;
  }

  /**
   * Deletes the registration first, then the uploaded files, then the folder, all inside one
   * exclusive session.
   */
  private void unregisterCustomService(final SoapOutbound device, final String serviceName) throws SetupException {
    logger.debug("Unregister service '{}'", serviceName);
    device.withExclusiveSession(session -> {
      session.deleteCsv(serviceName);
      session.deleteCsvFiles(serviceName);
      session.deleteCsvFolder(serviceName, true);
      return null;
    }, 120, true);
  }

  /**
   * Always deploys the authentication service, and deploys the print release service only when
   * print release is enabled. A forced install re-extracts and re-patches the packages, so options
   * changed since construction are written in. Each package is picked by exact file name; when
   * none matches, a null path is passed on. The status bar and tool bar flags come from device
   * config and default to false.
   */
  @Nullable
  synchronized Boolean installCustomServices(final SoapOutbound device, final boolean force) throws SetupException {
    final List<String> artifacts  = force ? prepareServiceArtifacts(_extDevice.getDeviceId()) : _servicePaths;
    final boolean statusBar = _extDevice.getDeviceConfig("ext-device.fuji_xerox_aip.ui.statusbar-enabled", false);
    final boolean toolBar = _extDevice.getDeviceConfig("ext-device.fuji_xerox_aip.ui.toolbar-enabled", false);

    Boolean authReboot = deployCustomService(device, "PaperCut_Auth", "PaperCut Authentication Service",
      artifacts.stream().filter(new FujiXeroxConstants.APIUtils.FileNameEquals("auth-cs.zip")).findFirst().orElse(null), force, statusBar, toolBar);
    // Starts as false, not null. With print release disabled, combinedStatus(null, false) gives
    // false, so the result is never null in that case.
    Boolean printReleaseReboot = false;
    if (_extDevice.isPrintReleaseEnabled()) {
      printReleaseReboot = deployCustomService(device, "PaperCut_PrintRelease", "PaperCut Print Release Service",
        artifacts.stream().filter(new FujiXeroxConstants.APIUtils.FileNameEquals("print-release-cs.zip")).findFirst().orElse(null), force, statusBar, toolBar);
    }
    return combinedStatus(authReboot, printReleaseReboot);
  }

  /**
   * Folds the step results: returns null only when every status is null, otherwise true if any
   * status is true. Examples: (null, null) gives null, (null, false) gives false, and (false,
   * true) gives true. With no arguments allMatch is vacuously true, so the result is null.
   */
  @Nullable Boolean combinedStatus(Boolean... statuses) {
    if (Arrays.stream(statuses).allMatch(Objects::isNull)) {
      return null;
    }
    return Arrays.asList(statuses).contains(true);
  }

  /**
   * Attempts both services whatever the first result is. A null result means neither service was
   * listed on the device.
   */
  @Nullable
  synchronized Boolean uninstallCustomServices(SoapOutbound device) throws SetupException {
    Boolean authUninstalled = undeployCustomService(device, "PaperCut_Auth", "PaperCut Authentication Service");
    Boolean printReleaseUninstalled = undeployCustomService(device, "PaperCut_PrintRelease", "PaperCut Print Release Service");
    return combinedStatus(authUninstalled, printReleaseUninstalled);
  }

  /**
   * Selects which packaged plugins to copy, stops them and reboots if an upgrade needs it, copies
   * them, then starts them. Returns true when starting needs a reboot. Without a reboot, it
   * returns null if every packaged plugin was already up to date and false otherwise.
   */
  @Nullable
  synchronized Boolean installPlugins(final SoapOutbound device, final boolean forceInstall) throws SetupException {
    logger.info("Install plugins on device '{}'", _extDevice.getDeviceName());
    _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-checking-plugins"));

    // This check runs after the status update, so an unsupported device still shows the checking
    // message before failing.
    Preconditions.checkState(_pluginManagementSupported, "Cannot install plugins: device %s doesn't support plugin management", device);

    // regenerate the plugin paths when forced
    final List<String> pluginPaths = forceInstall ? preparePlugins(_extDevice.getDeviceId()) : _pluginPaths;
    // Load the plugin property files
    Map<String, Properties> pluginsByPath = Maps.asMap(Sets.newTreeSet(pluginPaths), (path) -> {
      // The tree set sorts and deduplicates the paths. Maps.asMap is a live view that loads a
      // path's properties on every get. The checked SetupException is wrapped because the mapping
      // function cannot throw it.
      try {
        return FujiXeroxUtils.loadPluginProperties(path, null);
      } catch (SetupException e) {
        throw new ApplicationException(e);
      }
    });
    // Fails when duplicate paths collapsed in the tree set. The next step copies the view into a
    // mutable map keyed by Plugin-Id, where uniqueIndex throws IllegalArgumentException if two
    // packaged plugins share an id.
    Preconditions.checkState(pluginsByPath.size() == pluginPaths.size(), "%s plugins have been loaded, expected %s", pluginsByPath.size(), pluginPaths.size());
    // Load copies of all plugins in a map, so we can find the ID quickly
    Map<String, Properties> pluginsById = Maps.newHashMap(Maps.uniqueIndex(pluginsByPath.values(), (props) -> props.getProperty("Plugin-Id")));

    for (Properties props : pluginsById.values()) {
      logger.debug("Packaged plugin: Id={}, Name={}, Version={}", props.getProperty("Plugin-Id"), props.getProperty("Plugin-Name"),
          props.getProperty("Plugin-Version"));
    }

    // The device is asked only about the packaged ids. An empty answer means a fresh install, and
    // every packaged plugin is then copied.
    final List<PluginInformation> pluginsInstalled = device.getXcpPlugin(ImmutableList.copyOf(pluginsById.keySet()));
    boolean newInstall = pluginsInstalled.isEmpty();
    if (!newInstall) {
      // Check the version of the packaged plugins against currently installed plugins
      logger.debug("Checking {} plugins for upgrades...", pluginsInstalled.size());
      if (logger.isDebugEnabled()) {
        for (PluginInformation plugin : pluginsInstalled) {
          logger.debug("Found plugin: Id={}, Name={}, Version={} Status={} {}", plugin.getIdentifier(), plugin.getName(), plugin.getVersion(),
              plugin.getStatus(), Strings.nullToEmpty(plugin.getFaultCode()));
        }
      }

      // Get all installed plugins with older version than the packaged versions
      List<PluginInformation> pluginsToUpgrade = pluginsInstalled.stream().
          filter(forceInstall ? pi -> true :
              (pi) -> {
                // An installed plugin with no packaged counterpart gets empty properties, so its
                // packaged version defaults to 1.0; a missing installed version counts as 0.0.
                // Example: installed 1.2 against packaged 1.3 selects the plugin, while installed
                // 1.3 leaves it. A forced install selects every installed plugin.
                Properties props = MoreObjects.firstNonNull(pluginsById.get(pi.getIdentifier()), new Properties());
                FujiXeroxUtils.Version packagedVersion = new FujiXeroxUtils.Version(props.getProperty("Plugin-Version", "1.0"));
                FujiXeroxUtils.Version installedVersion = new FujiXeroxUtils.Version(MoreObjects.firstNonNull(pi.getVersion(), "0.0"));
                return installedVersion.compareTo(packagedVersion) < 0;
              }).
          collect(Collectors.toList());

      logger.info("{} plugins need to be upgraded: {}", pluginsToUpgrade.size(), getPluginIds(pluginsToUpgrade));

      // Remove the plugins that need no upgrade from our to-install list
      Set<String> pluginIdsIgnored = Sets.difference(Sets.newHashSet(getPluginIds(pluginsInstalled)), Sets.newHashSet(getPluginIds(pluginsToUpgrade)));
      logger.info("{} plugins to be left untouched: {}", pluginIdsIgnored.size(), pluginIdsIgnored);

      // The installed ids minus the upgrade ids are the up-to-date plugins. They are dropped from
      // both maps, so only new and upgraded plugins are copied, and an emptied pluginsById later
      // yields the null result.
      pluginsById.keySet().removeAll(pluginIdsIgnored);
      // Removing from the asMap view's key set removes the path from the backing tree set. The
      // predicate reads each path's properties through the view before its key is removed.
      Iterables.removeIf(pluginsByPath.keySet(), (pluginPath) -> {
        Properties props = pluginsByPath.get(pluginPath);
        return pluginIdsIgnored.contains(props.get("Plugin-Id"));
      });
      // Upgraded plugins are stopped first, with a reboot and a wait for STOPPED if stopping needs
      // one, before new files are written over them.
      prepareDevicePluginsForInstaller(device, pluginsToUpgrade);
    } else {
      logger.debug("None of the packaged plugins are installed on the device '{}'", _extDevice.getDeviceName());
    }

    // If needed, copy all plugins that have been selected for install
    List<PluginInformation> pluginsOnDevice;
    // pluginsByPath now holds only new and upgraded plugins. When it is empty nothing is copied,
    // and the installed list goes to activation instead.
    if (!pluginsByPath.isEmpty()) {
      pluginsOnDevice = device.withExclusiveSession(session -> {
        logger.debug("Need to copy {} plugins to device", pluginsByPath.size());
        List<PluginInformation> pluginInfos = pluginsByPath.keySet().stream().map(
            (pluginPath) -> {
              String pluginId = pluginsByPath.get(pluginPath).getProperty("Plugin-Id");
              String pluginName = pluginsByPath.get(pluginPath).getProperty("Plugin-Name");
              _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-install-plugin", pluginName));
              try {
                // The device is queried per plugin inside the session to choose add for a new id
                // or set for an existing one, so an id already on the device is replaced rather
                // than added a second time.
                List<PluginInformation> pluginInfo = session.getDevice().getXcpPlugin(Collections.singletonList(pluginId));
                if (pluginInfo.isEmpty()) {
                  logger.debug("Install plugin '{}': {}", pluginId, pluginPath);
                  return session.addXcpPlugin(pluginPath).getPlugin();
                } else {
                  logger.debug("Re-install plugin '{}': {}", pluginId, pluginPath);
                  return session.setXcpPlugin(pluginPath).getPlugin();
                }
              } catch (SetupException ex) {
                // Wrapped in ApplicationException because the stream lambda cannot throw checked
                // exceptions. This aborts the remaining copies and the session.
                throw new ApplicationException(ex);
              }
            }).collect(Collectors.toList());
        logger.info("Copied {} plugins to the device: {}", pluginInfos.size(), _extDevice.getDeviceName());
        return pluginInfos;
      }, 120, true);
    } else {
      logger.info("No plugins to copy to the device: {}", _extDevice.getDeviceName());
      pluginsOnDevice = ImmutableList.copyOf(pluginsInstalled);
    }

    // Do we need to reboot the device so installed/updated plugins can start?
    boolean rebootRequired = activatePlugins(device, pluginsOnDevice, true);
    // Activation is given the plugin information returned by the copy step or, when nothing was
    // copied, the installed list. It starts those found in a startable state.
    if (!rebootRequired) {
      return pluginsById.isEmpty() ? null : false;
    }
    return rebootRequired;
  }

  /**
   * When starting, it acts on plugins in INSTALLED, STOP_PENDING or STOPPED; when stopping, on
   * RUNNING, START_PENDING or STARTING. A reboot is reported if any start or stop call returned
   * true, else if any given plugin carries the need-reboot flag, else if any installed plugin is
   * in STOP_PENDING or START_PENDING. A failed call is logged and counted as false, so the other
   * plugins are still processed.
   */
  private boolean activatePlugins(final SoapOutbound device, final List<PluginInformation> plugins, final boolean start) throws SetupException {
    return device.withExclusiveSession(session -> {
      logger.debug("{} {} plugins", start ? "start" : "stop", plugins.size());
      for (PluginInformation plugin : plugins) {
        logger.debug("Plugin: {}", FujiXeroxConstants.APIUtils.toString(plugin));
      }
      // Collecting with toList makes every selected plugin get its start or stop call before true
      // is looked for; anyMatch would stop at the first call that returned true.
      boolean rebootRequired = plugins.stream()
          .filter(start ? new FujiXeroxConstants.APIUtils.PluginStatusFilter(EnumSet.of(PluginStatusEnum.INSTALLED, PluginStatusEnum.STOP_PENDING, PluginStatusEnum.STOPPED)) :
              new FujiXeroxConstants.APIUtils.PluginStatusFilter(EnumSet.of(PluginStatusEnum.RUNNING, PluginStatusEnum.START_PENDING, PluginStatusEnum.STARTING))).map(
          (pluginInfo) -> {
            _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage(start ? "status-start-plugin" : "status-stop-plugin", pluginInfo.getName()));
            try {
              if (start) {
                logger.info("Start plugin '{}' on the device: {}", pluginInfo.getName(), _extDevice.getDeviceName());
                return session.startXcpPlugin(pluginInfo.getIdentifier());
              } else {
                logger.info("Stop plugin '{}' on the device: {}", pluginInfo.getName(), _extDevice.getDeviceName());
                return session.stopXcpPlugin(pluginInfo.getIdentifier());
              }
            } catch (SetupException ex) {
              logger.error("Failed to stop/start plugin '{}': {}", pluginInfo.getIdentifier(), String.valueOf(ex));
              return false;
            }
          }).toList().contains(true);

      if (!rebootRequired) {
        // Boolean.TRUE.equals treats a missing need-reboot flag as false.
        rebootRequired = plugins.stream().anyMatch((pluginInfo) -> Boolean.TRUE.equals(pluginInfo.isNeedReboot()));
      }

      if (!rebootRequired) {
        rebootRequired = session.getDevice().getInstalledPlugins().stream()
            .anyMatch(new FujiXeroxConstants.APIUtils.PluginStatusFilter(EnumSet.of(PluginStatusEnum.STOP_PENDING, PluginStatusEnum.START_PENDING)));
      }
      logger.debug("Plugin {} completed, rebootRequired={}", start ? "start" : "stop", rebootRequired);
      return rebootRequired;
    }, 120, true);
  }

  /**
   * Stops each given plugin that is not already STOPPED. If stopping needs a reboot, it reboots
   * and waits until all given plugins report STOPPED. It does nothing for an empty list or for
   * plugins that are all stopped already.
   */
  private void prepareDevicePluginsForInstaller(final SoapOutbound device, final List<PluginInformation> pluginsForInstaller) throws SetupException {
    // Check if we've got any running plugins
    List<PluginInformation> pluginsToStop = new ArrayList<>(pluginsForInstaller.stream().filter(new FujiXeroxConstants.APIUtils.PluginStatusFilter(EnumSet.of(PluginStatusEnum.STOPPED)).negate())
        .toList());
    logger.debug("{} plugins need to be stopped: {}", pluginsToStop.size(), getPluginIds(pluginsToStop));
    if (!pluginsToStop.isEmpty()) {
      // Stop the plugins; the device may need a reboot before they are fully stopped
      boolean rebootRequired = activatePlugins(device, pluginsToStop, false);
      if (rebootRequired) {
        _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-reboot-device"));
        logger.info("All plugins stopped, device reboot required: {}", _extDevice.getDeviceName());
        rebootAndWait(getPluginIds(pluginsForInstaller), false);
        logger.debug("Ready to run install operations on {} plugins: {}", pluginsForInstaller.size(), getPluginIds(pluginsForInstaller));
      }
    }
  }

  /**
   * Unzips xcp.zip into the device's temp directory and points each plugin at this device's URL.
   * Fails with IllegalStateException when nothing is extracted. A path to a nested zip keeps its
   * path, because the patched jar is written back into that zip.
   */
  private List<String> preparePlugins(final long deviceId) throws SetupException {
    URL deviceUrl = _extDevice.getDeviceURL(_deviceType);
    logger.debug("Prepare plugins for device: {} - URL: {}", deviceId, deviceUrl);
    String xcpPluginPath = getXCPPluginPath(getArtifactsBasePath());
    List<String> pluginPaths = FujiXeroxUtils.unzip(xcpPluginPath,
        FujiXeroxUtils.getDeploymentArtifactTempDir(_extDevice.getDeviceId(), _extDevice.getDeviceName()));
    Preconditions.checkState(!pluginPaths.isEmpty(), "No plugins extracted from: %s", xcpPluginPath);
    updatePluginsForDevice(deviceUrl, pluginPaths);
    return pluginPaths;
  }

  /**
   * For each path ending in .zip, the archive is unpacked beside itself and the first .jar inside
   * is patched; any other path is patched directly. The patch rewrites plugin.properties so that
   * every occurrence of app.server= gains the URL right after the equals sign, and any text
   * already following it ends up after the URL. A patched jar is then written back into its zip.
   */
  static void updatePluginsForDevice(final java.net.URL deviceUrl, final List<String> pluginPaths) throws SetupException {
    for (String pluginPath : pluginPaths) {
      logger.debug("Customising XCP plugin: {}", pluginPath);
      final String pluginPathOriginal = pluginPath;
      boolean pluginInsideZip = FilenameUtils.getName(pluginPath).endsWith(".zip");
      if (pluginInsideZip) {
        logger.debug("Extract plugin from ZIP: {}", pluginPath);
        pluginPath = FujiXeroxUtils.unzip(pluginPath, FilenameUtils.getFullPath(pluginPath)).stream().filter((filename) -> {
          return FilenameUtils.getName(filename).endsWith(".jar");
        }).findFirst().orElse(null);
        logger.debug("Extracted plugin from ZIP: {}", pluginPath);
        // Thrown when the zip contains no .jar entry.
        if (pluginPath == null) {
          throw new SetupException("Unable to locate plugin JAR in: auth-xcp.zip");
        }
      }

      String outFile = pluginPath.concat(".tmp");
      String zippedEntryName = "plugin.properties";
      FujiXeroxUtils.updateZip(pluginPath, outFile, zippedEntryName, new FujiXeroxUtils.StreamTransformer() {
        @Override
        public InputStream transform(final InputStream in) throws Exception {
          String data = IOUtils.toString(in);
          logger.debug("Update {} to link to server address: {}", zippedEntryName, deviceUrl);
          data = StringUtils.replace(data, "app.server=", "app.server=" + deviceUrl);
          return new ByteArrayInputStream(data.getBytes(Charsets.UTF_8));
        }
      });
      FujiXeroxUtils.moveFile(outFile, pluginPath);

      if (pluginInsideZip) {
        logger.debug("Updating plugin ZIP: {}", pluginPathOriginal);
        final String updatedPluginPath = pluginPath;
        outFile = pluginPathOriginal.concat(".tmp");
        // The patched jar is read fully into memory. That single stream then becomes the
        // replacement content of the zip entry named after the jar file.
        final InputStream pluginStream;
        try {
          pluginStream = new ByteArrayInputStream(FileUtils.readFileToByteArray(new File(updatedPluginPath)));
        } catch (IOException e) {
          throw new SetupException(e);
        }
        FujiXeroxUtils.updateZip(pluginPathOriginal, outFile, FilenameUtils.getName(updatedPluginPath), new FujiXeroxUtils.StreamTransformer() {
          @Override
          public InputStream transform(final InputStream in) throws Exception {
            return pluginStream;
          }
        });
        FujiXeroxUtils.moveFile(outFile, pluginPathOriginal);
      }
    }
  }

  /**
   * Acts on every installed plugin the device reports, not only the packaged ones. It stops them,
   * rebooting if needed, then deletes each one in a single session when deletePlugins is true.
   */
  synchronized void uninstallPlugins(final SoapOutbound device, boolean deletePlugins) throws SetupException {
    List<PluginInformation> pluginsToUninstall = device.getInstalledPlugins();

    Preconditions.checkState(_pluginManagementSupported, "Cannot uninstall plugins: device %s doesn't support plugin management", device);

    logger.debug("{} plugins to be uninstalled", pluginsToUninstall.size());
    // check if we've got any running pluginsToUninstall
    prepareDevicePluginsForInstaller(device, pluginsToUninstall);

    if (deletePlugins) {
      device.withExclusiveSession(session -> {
        for (PluginInformation plugin : pluginsToUninstall) {
          logger.debug("Delete plugin: {}", FujiXeroxConstants.APIUtils.toString(plugin));
          _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-uninstall-plugin", plugin.getName()));
          session.deleteXcpPlugin(plugin.getIdentifier());
        }
        return null;
      }, 120, true);
    }
    logger.debug("Finished plugin uninstall");
  }

  /**
   * Polls every 10 seconds with no limit on attempts. A failed query, as while the device is still
   * down, simply retries. Once a query succeeds, any listed plugin outside the expected states
   * raises SetupException; otherwise the wait ends. Example: waiting for STOPPED while one plugin
   * is still RUNNING throws with that plugin's id.
   */
  private void waitForPlugins(final SoapOutbound device, final List<String> pluginIdsToWaitFor, final EnumSet<PluginStatusEnum> stateToWaitFor)
      throws SetupException {
    boolean readyForUpgrade = false;

    do {
      logger.debug("Waiting for device '{}' to reboot...", _extDevice.getDeviceName());
      Uninterruptibles.sleepUninterruptibly(10L, TimeUnit.SECONDS);
      List<PluginInformation> plugins;
      try {
        plugins = device.getInstalledPluginsWithFilter(pluginIdsToWaitFor, new FujiXeroxConstants.APIUtils.PluginStatusFilter(stateToWaitFor).negate());
        logger.debug("Device '{}' finished rebooting", _extDevice.getDeviceName());
      } catch (SetupException ex) {
        logger.debug("Failed to query plugin status on device '{}': {}", _extDevice.getDeviceName(), ex.getMessage());
        continue;
      }
      if (!plugins.isEmpty()) {
        throw new SetupException("Some plugins are not in expected state(s) after reboot: " + getPluginIds(plugins) + " expected to be: " + stateToWaitFor);
      }

      readyForUpgrade = true;
    } while (!readyForUpgrade);
  }

  /**
   * Polls device information every 10 seconds until a call succeeds. There is no upper bound on
   * the wait, and each failure is only logged at debug level.
   */
  private void waitForDevice(final SoapOutbound device) {
    do {
      logger.debug("Waiting for device '{}' to reboot...", _extDevice.getDeviceName());
      Uninterruptibles.sleepUninterruptibly(10L, TimeUnit.SECONDS);
      try {
        device.getDeviceInformation();
        logger.debug("Device '{}' finished rebooting", _extDevice.getDeviceName());
        return;
      } catch (SetupException ex) {
        logger.debug("Failed to communicate with the device '{}': {}", _extDevice.getDeviceName(), ex.getMessage());
      }
    } while (true);
  }

  /**
   * Always reboots the device held in _device. With plugin ids, it waits for those plugins to
   * reach INSTALLED, START_PENDING or RUNNING when starting, or STOPPED otherwise. With null or
   * empty ids, it only waits until the device answers again.
   */
  void rebootAndWait(@Nullable List<String> pluginIds, boolean starting) throws SetupException {
    _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-reboot-device"));
    _device.operateService(StateTypeEnum.REBOOT, 1);

    if (pluginIds != null && !pluginIds.isEmpty()) {
      waitForPlugins(_device, pluginIds, starting ? EnumSet.of(PluginStatusEnum.INSTALLED, PluginStatusEnum.START_PENDING, PluginStatusEnum.RUNNING)
          : EnumSet.of(PluginStatusEnum.STOPPED));
    } else {
      waitForDevice(_device);
    }
  }

  /**
   * Returns null when not forced and the authentication mode is already Custom, compared ignoring
   * case; otherwise it returns the result of setAuthenticationMode. Failures are retried 5 seconds
   * apart: the counter allows ten retries, so the eleventh failure is rethrown.
   */
  @Nullable Boolean configureSettings(SoapOutbound device, boolean force) throws SetupException {
    SoapOutbound.FujiXeroxAuthConfig config = device.getDeviceAuthenticationConfig();
    logger.debug("Configured device authentication: {}", config);
    // check if we need to configure our settings
    if (!force && "Custom".equalsIgnoreCase(config.getAuthenticationMode())) {
      logger.debug("Configuration on device '{}' is up to date", device.getDeviceName());
      return null;
    }

    logger.debug("Enable custom authentication on: {}", device.getDeviceName());
    _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-config-device"));
    int retry = 0;
    do {
      try {
        return device.setAuthenticationMode(true);
      } catch (SetupException ex) {
        if (retry++ < 10) {
          logger.debug("Failed to set configuration mode: {}", ex.toString());
          Uninterruptibles.sleepUninterruptibly(5L, TimeUnit.SECONDS);
        } else {
          throw ex;
        }
      }
    } while (true);
  }

  /**
   * Lists.transform returns a lazy view, so the ids are read from the underlying list each time
   * the result is iterated.
   */
  private List<String> getPluginIds(final List<PluginInformation> plugins) {
    return Lists.transform(plugins, (plugin) -> {
      return plugin.getIdentifier();
    });
  }

  //** It is very important that we try and delete services first, and plugins later as services can cause the removal
  // of plugins to fail if they are still installed/running
  void prepareDevice(SoapOutbound device, boolean cleanAll) throws SetupException {
    // With cleanAll, each listed service whose start timing is authentication is deleted first.
    // Then folders in the ready state have their files deleted, and every folder is deleted. Each
    // deletion runs in its own exclusive session.
    logger.debug("Prepare device for installation: {}", device.getDeviceName());
    _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-checking-config"));

    if (cleanAll) { // perform a complete clean up
      logger.info("Clean all services from device '{}'...", device.getDeviceName());

      for (ListCsvResponse.Service service : device.listCsv(null)) {
        logger.debug("Found custom service: {}", FujiXeroxConstants.APIUtils.toString(service));
        device.withExclusiveSession(session -> {
          if (FujiXeroxUtils.isServiceStartType(service, StartTimingEnum.AUTHENTICATION)) {
            _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-unregister-service", service.getDescription()));
            session.deleteCsv(service.getName());
          }
          return null;
        }, 120, true);
      }

      for (ListCsvFolderResponse.Folder folder : device.listCsvFolder(null)) {
        logger.debug("Found custom service folder: {} ({})", folder.getName(), folder.getState());
        device.withExclusiveSession(session -> {
          if ("ready".equals(folder.getState())) {
            session.deleteCsvFiles(folder.getName());
          }
          session.deleteCsvFolder(folder.getName(), true);
          return null;
        }, 120, true);
      }
    }

    // Whatever cleanAll is, leftover services and plugins matched by the two lookup helpers at the
    // end are removed next.
    List<ListCsvResponse.Service> services = findMyPrintsCustomServices(device);
    List<PluginInformation> plugins = findMyPrintsPlugins(device);

    if (!plugins.isEmpty() || !services.isEmpty()) {
      // One session deletes each matched service together with its files and folder, then stops
      // each matched plugin that is RUNNING, noting whether any stop asks for a reboot.
      boolean rebootRequired = device.<Boolean>withExclusiveSession(session -> {
        boolean rebootNeeded = false;
        for (ListCsvResponse.Service authService : services) {
          logger.debug("Cleanup pre-existing authentication service: '{}'", FujiXeroxConstants.APIUtils.toString(authService));
          _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-unregister-service", authService.getDescription()));
          session.deleteCsv(authService.getName());
          String serviceFolder = FujiXeroxUtils.getServiceFolder(authService);
          session.deleteCsvFiles(serviceFolder);
          session.deleteCsvFolder(serviceFolder, true);
        }
        for (PluginInformation plugin : plugins) {
          logger.debug("Stop pre-existing plugin: '{}'", FujiXeroxConstants.APIUtils.toString(plugin));
          if (plugin.getStatus().equals(PluginStatusEnum.RUNNING)) {
            _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-stop-plugin", plugin.getName()));
            if (session.stopXcpPlugin(plugin.getIdentifier())) {
              rebootNeeded = true;
            }
          }
        }
        return rebootNeeded;
      }, 120, true);

      if (rebootRequired) {
        logger.debug("Rebooting device '{}' after cleanup...", device.getDeviceName());
        // No plugin ids are passed, so the wait only lasts until the device answers again.
        rebootAndWait(null, false);
      }

      // Plugins are deleted only after the services are gone and any reboot has finished. Plugins
      // that were not running are deleted without being stopped.
      device.withExclusiveSession(session -> {
        for (PluginInformation plugin : plugins) {
          _deviceStatus.updateInternal(FujiXeroxExtDevice.getMessage("status-uninstall-plugin", plugin.getName()));
          logger.debug("Delete pre-existing plugin: '{}'", FujiXeroxConstants.APIUtils.toString(plugin));
          session.deleteXcpPlugin(plugin.getIdentifier());
        }
        return null;
      }, 120, true);
    }
    logger.debug("Completed install preparation on device '{}'", device.getDeviceName());
  }

  /**
   * Matches plugins against two fixed identifiers, treating a null listing as empty.
   */
  private static List<PluginInformation> findMyPrintsPlugins(final SoapOutbound device) throws SetupException {
    return MoreObjects.firstNonNull(device.listPlugins(), Collections.<PluginInformation>emptyList()).stream()
        .filter(plugin -> Arrays.asList("XCP-BACS-TP", "XCP-MYPRINTS-AP").contains(plugin.getIdentifier())).collect(Collectors.toList());
  }

  /**
   * Matches services listed under the name AUTH_UI whose vendor name equals a fixed string,
   * ignoring case.
   */
  private static List<ListCsvResponse.Service> findMyPrintsCustomServices(final SoapOutbound device) throws SetupException {
    return device.listCsv("AUTH_UI").stream().filter(service -> "Fuji Xerox Australia".equalsIgnoreCase(service.getVendorName())).collect(Collectors.toList());
  }

  /**
   * Reports the flag read from the product info at construction.
   */
  public boolean isPluginManagementSupported() {
    return _pluginManagementSupported;
  }
}
