/*
 * Keeps each device's capabilities in memory and mirrors them as one JSON file per device, so they
 * survive a restart. The single instance is built on the first getInstance call, which picks the
 * directory, creates it if absent and loads every matching file into a concurrent map. Writes
 * reach disk before the map, removals delete the file and then drop the entry, and reads use the
 * map alone.
 */
package biz.brarorex.pcng.ext;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.journaledevent.DeviceCapabilitiesUpdateEvent;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.enums.Enum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExtDeviceCapabilitiesStore {

  private static final Logger logger = LoggerFactory.getLogger(ExtDeviceCapabilitiesStore.class);

  private static final ServerConfig serverConfig = ServerConfig.getInstance();

  private static final String DEFAULT_STORE_PATH = FilenameUtils.concat(ServerConfig.getInstance()
      .getDataPath(), "devices");

  private final File storeDir;

  /**
   * Cache from device id to capabilities, rebuilt from disk by loadAllDeviceCapabilities; being a
   * ConcurrentHashMap, it holds no null keys or values.
   */
  private Map<Long, Map<String, List<? extends Enum>>> deviceCapabilities;

  private static ExtDeviceCapabilitiesStore instance;

  /**
   * The configManager argument is read only on the first successful call; later calls return the
   * existing instance and ignore it. If construction throws, the failure is logged and rethrown as
   * ApplicationException while instance stays null, so the next call tries again.
   */
  public static synchronized ExtDeviceCapabilitiesStore getInstance(ConfigManager configManager) {
    if (instance == null) {
      logger.debug("Initialising device capabilities store for server : {} - {}",
          serverConfig.getServerType(), serverConfig.getServerUuid());

      try {
        instance = new ExtDeviceCapabilitiesStore(configManager);
      } catch (Throwable t) {
        logger.error("Failed to initialise device capabilities store", t);
        throw new ApplicationException("Failed to initialise device capabilities store", t);
      }
    }

    return instance;
  }

  private ExtDeviceCapabilitiesStore(ConfigManager configManager) {
    String localStoreDir = configManager.getString("devices.path");
    if (StringUtils.isBlank(localStoreDir)) {
      localStoreDir = DEFAULT_STORE_PATH;
    }

    storeDir = new File(localStoreDir);
    // A failed mkdirs throws IllegalArgumentException, which getInstance wraps, so no store exists
    // without its directory.
    if (!storeDir.exists()) {
      if (!storeDir.mkdirs()) {
        logger.error("Failed to create devices data store path: {}", storeDir);
        throw new IllegalArgumentException("Can't create device data store on path: " + storeDir);
      }
    }

    loadAllDeviceCapabilities();
  }

  public void setDeviceCapabilities(long deviceId,
      Map<String, List<? extends Enum>> capabilities) {
    final File storeFile = createStoreFile(deviceId);

    logger
        .debug("Storing device capabilities in file for device {} : {}", deviceId, capabilities);

    // The file is written before the map is updated, so on an IOException the map keeps its old
    // value and the failure is only logged; the caller sees no exception.
    try {
      writeToFile(deviceId, capabilities, storeFile);
      deviceCapabilities.put(deviceId, capabilities);
    } catch (IOException e) {
      logger.error("Failed to update device capabilities to {}: {}", storeFile, e);
    }
  }

  public void removeDeviceCapabilities(long deviceId) {
    File storeFile = createStoreFile(deviceId);

    if (storeFile.exists()) {
      try {
        if (!storeFile.delete()) {
          logger.error("Unable to delete device capabilities file {} for device {}",
              storeFile.getName(), deviceId);
        }
      } catch (Throwable t) {
        logger.error("Unable to delete device capabilities file {} for device {}: {}",
            storeFile.getName(), deviceId, t);
      }
    }

    // The map entry goes even when the file could not be deleted, so the device reads as unknown
    // until a restart reloads the leftover file.
    deviceCapabilities.remove(deviceId);
  }

  @Nullable
  public Map<String, List<? extends Enum>> getDeviceCapabilities(long deviceId) {
    return deviceCapabilities.get(deviceId);
  }

  private void loadAllDeviceCapabilities() {
    deviceCapabilities = new ConcurrentHashMap<Long, Map<String, List<? extends Enum>>>();

    // Only names whose extension is exactly capabilities pass; a name with no dot has an empty
    // extension and is skipped.
    File[] capabilitiesFiles = storeDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name != null && Files.getFileExtension(name).equals(CAPABILITIES_FILE_EXTENSION);
      }
    });

    // listFiles returns null when the directory cannot be listed, which leaves the map empty.
    if (capabilitiesFiles != null) {
      for (File f : capabilitiesFiles) {
        try {
          // File names are "<deviceId>.capabilities"
          String capabilitiesFileName = Files.getNameWithoutExtension(f.getName());

          // For 42.capabilities the base name 42 becomes id 42; abc.capabilities throws
          // NumberFormatException and is skipped below.
          long deviceId = Long.parseLong(capabilitiesFileName);
          Map<String, List<? extends Enum>> capabilities = readFromFile(f);
          // The null check matters because ConcurrentHashMap.put rejects null values.
          if (capabilities == null) {
            logger.warn("Capabilities returned empty for file: {}", capabilitiesFileName);
          } else {
            deviceCapabilities.put(deviceId, capabilities);
          }

        } catch (NumberFormatException nfe) {
          // This catch must precede the general one, since NumberFormatException is a subclass of
          // Exception.
          logger
              .error("Skipping device capabilities load for an illegal file: {}", f.getName());
        } catch (Exception e) {
          // Any other failure, such as unreadable or malformed JSON, skips only that file so the
          // rest still load.
          logger
              .error(
                  "Problem reading device capabilities file \"{}\". Please wait for device to re-register. If the problem persists, please restart the device.",
                  f.getName(), e);
        }
      }
    }
  }

  /**
   * Wraps the map in a DeviceCapabilitiesUpdateEvent, marshals it to JSON and replaces the file
   * contents in UTF-8, since a char sink opened without append mode truncates first.
   */
  private void writeToFile(long deviceId,
      Map<String, List<? extends Enum>> capabilities, File storeFile) throws IOException {
    final DeviceCapabilitiesUpdateEvent data = new DeviceCapabilitiesUpdateEvent(deviceId, capabilities);
    final String capabilitiesAsJson = DomainMarshaller.marshalAsJson(data);
    Files.asCharSink(storeFile, Charsets.UTF_8).write(capabilitiesAsJson);
  }

  @Nullable
  private Map<String, List<? extends Enum>> readFromFile(File storedFile)
      throws IOException {
    final String capabilitiesJson = Files.asCharSource(
        storedFile,
        Charsets.UTF_8).read();
    final DeviceCapabilitiesUpdateEvent data = DomainMarshaller.unmarshalDeviceCapabilities(
        capabilitiesJson);
    return data != null ? data.capabilities : null;
  }

  private File createStoreFile(long deviceId) {
    // Device 42 maps to 42.capabilities in storeDir, the pattern that loading parses back into an
    // id.
    String fileName = deviceId + "." + CAPABILITIES_FILE_EXTENSION;
    return new File(storeDir, fileName);
  }

  /**
   * A compile-time constant, so its use in the filter and in createStoreFile does not depend on it
   * being declared last.
   */
  private static final String CAPABILITIES_FILE_EXTENSION = "capabilities";
}
