package biz.brarorex.pcng.domain.highavailabilityguard;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.status.ApplicationServerStatusReporter;
import biz.brarorex.pcng.service.status.DatabaseHealthReporter;

/**
 * High Availability Guard: decides whether this application server runs as the active or a passive
 * server and is notified of server startup and shutdown.
 */
public interface HighAvailabilityGuard {
  /**
   * Obtained from HighAvailabilityGuardFactory.getInstance. That method returns
   * HighAvailabilityGuardNullImpl unless the guard is enabled on a master server with a supported
   * database.
   */
  boolean isPassiveServer ();

  void beginPassiveMonitoring();
  boolean continueAsActiveServer ();

  void notifyServerShutdown ();

  /**
   * Called from HighAvailabilityGuardEventListener when the SystemStarted event fires.
   */
  void notifyServerStartupComplete (ApplicationLogManager appLogMgr,
                                    DatabaseHealthReporter databaseHealthReporter,
                                    ApplicationServerStatusReporter applicationServerStatusReporter);

  void notifyServerStartup();
}
