/*
 * Collects one CSV row's device fields through setters and turns them into a creation task with
 * build. The device type is looked up with an EXT_ prefix. Types that allow user creation become a
 * creation-from-PaperCut task, other auto-setup types become an auto-setup task, and anything else
 * is rejected. A site server name, when given, is resolved to a server UUID through the
 * ServerManager, which must then be set before build is called.
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCreationTaskBuilderFromCsv {
  private static final Logger logger = LoggerFactory.getLogger(DeviceCreationTaskBuilderFromCsv.class);

  private String deviceType;
  private String deviceName;
  private String deviceHostnameOrIp;
  private String deviceAdminUser;
  private String deviceAdminPass;

  private String siteServerName;

  private ServerManager serverManager;

  SingleDeviceCreationTask build() {
    // The CSV holds the type without its prefix, e.g. SHARP_OSA is looked up as EXT_SHARP_OSA.
    final ExtDeviceType type = ExtDeviceTypes.getType("EXT_" + deviceType);
    Preconditions.checkNotNull(type, "Unknown device type: " + deviceType);

    // Only null is rejected; an empty string passes these checks.
    Preconditions.checkNotNull(deviceName, "deviceName cannot be empty");
    Preconditions.checkNotNull(deviceHostnameOrIp, "deviceHostnameOrIp cannot be empty");

    if (type.isBatchCreateSupported()){

      // This is resolved before the branch choice, so an unknown site server fails the row even
      // for a type that is later rejected.
      final String siteServerUuid = getSiteServerUuidForTask();

      // A type that allows user creation takes this path even if it also supports auto-setup.
      if (type.isAllowUserCreation()){
        logger.debug("CSV entry is for a device to be created from PaperCut: {}", type.getDisplayName());
        return new DeviceCreationFromPaperCutTask(type, deviceName, deviceHostnameOrIp, deviceAdminUser, deviceAdminPass, siteServerUuid);

      } else if (type.isAutoSetupSupported()) {
        logger.debug("CSV entry is for a device to be via Auto setup: {}", type.getDisplayName());
        AutoSetupParams params= new AutoSetupParams(
                type.getDisplayName(),
                deviceName,
                deviceHostnameOrIp,
                deviceAdminUser,
                deviceAdminPass,
                siteServerUuid,
                true);

        // Both Sharp types get all three app icons shown, and the wrapper keeps the site server
        // UUID and the reconfiguration flag of params.
        if (type.getType().equals("EXT_SHARP_OSA") || type.getType().equals("EXT_SHARP_OSA_N2")){
          params = new SharpAutoSetupParams(params, true, true, true);
        }

        return new DeviceCreationFromAutoSetupTask(type, params);
      }
    }

    // Reached when batch creation is unsupported or the type supports neither creation path.
    throw new UnsupportedOperationException("Cannot batch create " + type.getDisplayName() + " devices. (" + deviceType + ")");
  }

  private String getSiteServerUuidForTask() {
    if (StringUtils.isBlank(siteServerName)){
      return null;
    }

    if (serverManager == null){
      throw new IllegalStateException("Must pass server manager to DeviceCreationTaskBuilderFromCsv is installing on a site server");
    }

    // Site servers are matched by exact, case-sensitive display name; when names repeat, the first
    // listed server wins, and no match throws.
    final Server targetServer = serverManager.listServers(ServerTypeEnum.SLAVE, true, true).stream()
            .filter(s -> s.getDisplayName().equals(siteServerName))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Site server [" + siteServerName + "] is either offline, disabled, or does not exist.") );

    return targetServer.getUuid();
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setDeviceHostnameOrIp(String deviceHostnameOrIp) {
    this.deviceHostnameOrIp = deviceHostnameOrIp;
  }

  public void setDeviceAdminUser(String deviceAdminUser) {
    this.deviceAdminUser = deviceAdminUser;
  }

  public void setDeviceAdminPass(String deviceAdminPass) {
    this.deviceAdminPass = deviceAdminPass;
  }

  public void setSiteServerName(String siteServerName) {
    this.siteServerName = siteServerName;
  }

  /**
   * Package-private and returning this, unlike the other setters; it is needed only when a site
   * server name is set.
   */
  DeviceCreationTaskBuilderFromCsv setServerManager(ServerManager serverManager) {
    this.serverManager = serverManager;
    return this;
  }

}
