package biz.brarorex.hp;

import hp.laserjet.GUID;
import hp.laserjet.security.agent.AuthCallback;
import hp.laserjet.security.agent.BaseAuthAgent;
import hp.laserjet.security.agent.SecuritySubject;
import hp.laserjet.security.services.SecurityServices;

import org.apache.log4j.Logger;

/**
 * Base of the agents that guard a device function (copy, scan). The function is allowed only
 * while a user is signed in at the panel.
 */
abstract class CopyProfile extends BaseAuthAgent {
  private static final Logger logger = Logger.getLogger(CopyProfile.class);

  CopyProfile(GUID guid) {
    super(guid);
  }

  /**
   * Result 0 when a signed-in session is active, else 2; the callback is always told.
   *
   * @param scan true when the guarded function is scanning
   * @param copy true when the guarded function is copying
   */
  void internalRequestAuthentication(SecuritySubject subject, AuthCallback authCallback, boolean scan, boolean copy) {
    boolean active = SecurityServices.isSessionActive();
    logger.debug("internalRequestAuthentication: scan=" + scan + ", copy=" + copy + ", session active=" + active);

    subject.setResult(active ? 0 : 2);
    authCallback.authDone(subject);
  }
}
