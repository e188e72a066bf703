package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.service.device.autosetup.Status;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Reports this server's state and manages slave server registration. Both register methods may
 * return null, so callers must check the response before using it.
 */
public interface ServerStateManager {

  public ServerStateEnum getServerState();

  /**
   * @param locale
   *          Locale to localise the status message
   */
  String getServerStatusMessage(Locale locale);

  void triggerStateUpdate();

  /**
   * Unlike triggerStateUpdate, this returns the resulting state to the caller.
   */
  ServerStateEnum refreshSiteServerState();

  /**
   * Register this site server with the primary server as a new server.
   *
   * @param hostname
   *          Host name of this server
   * @param displayName
   *          Display name of this server
   * @param serverAddress
   *          Address of the primary server
   * @param port
   *          Port of the primary server
   * @param sslPort
   *          SSL port of the primary server
   * @param adminUsername
   *          Primary server admin username
   * @param adminPassword
   *          Primary server admin password
   */
  @Nullable
  ServerManager.RegisterResponse registerCreateSite(String hostname, String displayName, String serverAddress, int port,
      int sslPort, String adminUsername, String adminPassword);

  /**
   * Update this site server's registration with the primary server.
   *
   * @param hostname
   *          Host name of this server
   * @param serverAddress
   *          Address of the primary server
   * @param port
   *          Port of the primary server
   * @param sslPort
   *          SSL port of the primary server
   */
  @Nullable
  ServerManager.RegisterResponse registerUpdateSite(String hostname, String serverAddress, int port, int sslPort);

  void setAutoSetupTaskStatus(String taskName, Status status);
}
