/*
 * Device helpers. logout and resetButton write the same PML object and value; logout does so only
 * while a security session is active.
 */
package biz.brarorex.hp;

import hp.laserjet.security.services.SecurityServices;
import hp.pml.PMLCommunicator;

import org.apache.log4j.Logger;

public class Utils {
  private static final Logger logger = Logger.getLogger(Utils.class);

  static boolean deviceAbility(final Context context, final String name) throws MessageKeyException {
    return false;
  }

  static int deviceCharacteristicInt(final Context context, final String key) {
    return 0;
  }

  static void logout() {
    // When no session is active, nothing is written.
    boolean active = SecurityServices.isSessionActive();

    logger.debug("session active: " + active);

    //revoke authentication

    if (active) {
      logger.debug("revoking authentication");

      PMLCommunicator.SetPMLSignedIntegerObject("1.1.2.66", new Integer(131));
    }
  }

  /**
   * Simulates pressing the reset button.
   */
  static void resetButton() {
    logger.debug("press reset button");
    PMLCommunicator.SetPMLSignedIntegerObject("1.1.2.66", new Integer(131));
  }
}
