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
  ServerStateEnum refreshSlaveServerState();

  /**
   * Register a new slave server.
   *
   * @param name
   *          Name of server
   * @param uid
   *          Unique server ID
   * @param host
   *          Host of server
   * @param port
   *          Port of server
   * @param timeoutSecs
   *          Server connection timeout in seconds
   * @param username
   *          Server username
   * @param password
   *          Server password
   */
  @Nullable
  ServerManager.RegisterResponse registerCreateSlave(String name, String uid, String host, int port, int timeoutSecs,
      String username, String password);

  /**
   * Update a slave server registration.
   *
   * @param name
   *          Name of server
   * @param uid
   *          Unique server ID
   * @param port
   *          Port of server
   * @param timeoutSecs
   *          Server connection timeout in seconds
   */
  @Nullable
  ServerManager.RegisterResponse registerUpdateSlave(String name, String uid, int port, int timeoutSecs);

  void setAutoSetupTaskStatus(String taskName, Status status);
}
