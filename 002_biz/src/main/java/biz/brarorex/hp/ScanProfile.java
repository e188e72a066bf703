/*
 * Security profile built on CopyProfile with its own fixed GUID and display name. Authentication
 * requests go to the parent's internalRequestAuthentication, with the flags fixed to true and
 * false, rather than to CopyProfile's own handling.
 */
package biz.brarorex.hp;

import hp.laserjet.GUID;
import hp.laserjet.security.agent.AuthCallback;
import hp.laserjet.security.agent.SecuritySubject;

import org.apache.log4j.Logger;

class ScanProfile extends CopyProfile {
  private static final Logger logger = Logger.getLogger(ScanProfile.class);

  ScanProfile() {
    super(new GUID(0xB0AD0F79, (short)0xDA98, (short)0x445D, (byte)0x99,
            (byte)0x62, (byte)0x19, (byte)0xCC, (byte)0x5A, (byte)0xC6, (byte)0x11, (byte)0x14));
    setName("PaperCut Scan Control");
  }

  @Override
  public void requestAuthentication(final SecuritySubject subject,
                                    final AuthCallback authCallback) {
    logger.debug("requestAuthentication");

    internalRequestAuthentication(subject, authCallback, true, false);
  }
}
