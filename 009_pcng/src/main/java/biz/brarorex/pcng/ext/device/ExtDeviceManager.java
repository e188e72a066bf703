package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Interface to the External Device Manager part of the implementation that tracks devices that are
 * associated with the MFP.
 */
public interface ExtDeviceManager {
  /**
   * Initialise and start all the ext device implementations.
   */
  public void initialiseAll();

  /**
   * Restart an instance of a single device.
   * 
   * @param printer to initialise
   */
  void initialiseDevice(Printer printer);

  /**
   * Stop an instance of single device.
   * 
   * @param printer to stop device of.
   * @param restart flag set true if this is about to restart (a quick restart).
   */
  void stopDevice(Printer printer, boolean restart);

  /**
   * Stop all devices - most likely the time when we are about to close the application.
   */
  public void stopAll();

  /**
   * Stop and restart all devices. Shutdown your thread(s) then restart.
   */
  public void restartAll();

  /**
   * A device configuration item has changed. You will need to restart your device.
   */
  public void deviceConfigurationChanged(Printer printer);

  /**
   * Get the status of an ext. device.
   * 
   * @param printerId The printer identifier
   * @return The extended device status or null if THE device information is not required
   */
  public ExtDeviceStatus getDeviceStatus(long printerId);

  /**
   * Get the device type
   * 
   * @param deviceTypeName The type of device string to load.
   * @return The device type.
   */
  public ExtDeviceType getDeviceType(String deviceTypeName);

  /**
   * Test the state of the global config setting
   * 
   * @return True if extended device integration is turned on.
   */
  public boolean isExtDeviceIntegrationEnabled();

  /**
   * @param deviceType The type name of a device to check.
   * @return true if the extended device integration is licensed and allow for the current
   *         configuration
   */
  public boolean isAtLicenseLimitForDeviceType(ExtDeviceType deviceType);

  /*
   * Definition of an external device.
   */
  public interface ExtDeviceDefinition {
    /**
     * The numeric id of this device. getExtDeviceDefinition(String) exists for callers that do not
     * know this id yet and only have getUniqueName().
     */
    public long getDeviceId();

    /**
     * This is the value that isAtLicenseLimitForDeviceType() and validateAuthenticationOptions()
     * take when they act on this device.
     */
    public ExtDeviceType getDeviceType();

    /**
     * The result is a Set, so each ExtDeviceFunction appears at most once no matter how it was
     * configured.
     */
    public Set<ExtDeviceFunction> getFunctions();

    /**
     * getExtDeviceDefinitions() also returns definitions that are not enabled, so callers that
     * only want active devices must check this flag themselves.
     */
    public boolean isEnabled();

    /**
     * This flag is separate from isEnabled(), so a definition can be disabled without being
     * deleted. Callers that care about either state need to check both.
     */
    public boolean isDeleted();

    /**
     * @return Similar to the name but a user friendly display name
     */
    public String getDisplayName();

    /**
     * @return A unique name of device based on physical device. This not the same as the database
     *         name. Typically: PRINTER_NAME@PCNG_SERVER
     */
    public String getUniqueName();

    /**
     * @return The name of the remote server/host.
     */
    public String getHostName();

    /**
     * This does a 'lightweight' construction of the external device implementation. It basically
     * reads the configuration and constructs it for use by the system. The implementation should
     * construct a complete device implementations and cache this for when something is required of
     * the implementor. Do not start anything at this point. The calling mechanism assumes that we
     * are in a stopped state.
     */
    public ExtDevice constructExtDevice();
  }

  /**
   * Get all ext device definitions. This DOES include the device that are not enabled.
   */
  public List<ExtDeviceDefinition> getExtDeviceDefinitions();

  /**
   * Filtered and paged form of getExtDeviceDefinitions(). startRow picks the first row of the page
   * and maxResults caps how many definitions come back.
   */
  public List<ExtDeviceDefinition> findExtDeviceDefinitions(PrinterFilter filter, int startRow,
      int maxResults);

  /**
   * Get a specific device definition for given physical deviceId.
   * 
   * @param deviceId to lookup
   * @return The device definition
   */
  public ExtDeviceDefinition getExtDeviceDefinition(long deviceId);

  /**
   * Get a specific device definition for a passed unique name. (we don't know the deviceId
   * upfront).
   * 
   * @param uniqueName to lookup.
   * @return The device definition matching your uniqueName.
   */
  public ExtDeviceDefinition getExtDeviceDefinition(String uniqueName);

  /**
   * Get the set price lines available on the device.
   * 
   * @param deviceId The printer identifier
   * @return The pricing information for the printer.
   */
  public List<DevicePriceLine> getExtDevicePriceLines(long deviceId);

  /**
   * Get the set authentication options that affect how it is used on the device. This option list
   * may initially be populated by the {@link ExtDevice} that is driving a print device and any
   * changes are persisted on a per-print device basis.
   * 
   * @param printerId The printer identifier to lookup.
   * @return The configured identifiers.
   */
  public AuthenticationOptions getAuthenticationOptions(long printerId);

  /**
   * Convenience method to validate an set of options based on a device type. NULL is returned if
   * all fine.
   * 
   * @param deviceType to validate options for
   * @param options The options to validate
   * @param locale the user locale to label validation erors names.
   */
  public String validateAuthenticationOptions(ExtDeviceType deviceType,
      AuthenticationOptions options, Locale locale);

  /**
   * Save the set authentication options for a passed printer.
   * 
   * @param printer The printer
   * @param options The configured options
   */
  public void saveAuthenticationOptions(Printer printer, AuthenticationOptions options);
}
