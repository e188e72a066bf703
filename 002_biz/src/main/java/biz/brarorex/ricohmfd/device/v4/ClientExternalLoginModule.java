/*
 * Logs a device user in by attaching a principal with a fixed user id and one credential to the
 * subject saved by initialize, which must run first. The credential's function permissions follow
 * the copy, scan and fax flags held by ClientGlobal. It also adds printing, browser access and
 * four external application permissions. login returns false without touching the subject when
 * none was saved. abort, commit and logout only log and return false.
 */
package biz.brarorex.ricohmfd.device.v4;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jp.co.velralio.dsdk.auth.CopyPermission;
import jp.co.velralio.dsdk.auth.Credential;
import jp.co.velralio.dsdk.auth.DocServerPermission;
import jp.co.velralio.dsdk.auth.ExtApplicationPermission;
import jp.co.velralio.dsdk.auth.FaxPermission;
import jp.co.velralio.dsdk.auth.LoginException;
import jp.co.velralio.dsdk.auth.PrintPermission;
import jp.co.velralio.dsdk.auth.ScanPermission;
import jp.co.velralio.dsdk.auth.Subject;
import jp.co.velralio.dsdk.auth.external.ExternalCallbackHandler;
import jp.co.velralio.dsdk.auth.external.ExternalLoginModule;
import jp.co.velralio.dsdk.auth.external.ExternalPrincipal;

import org.apache.log4j.Logger;

/**
 * The client's external login module.
 */
public class ClientExternalLoginModule implements ExternalLoginModule {
  /** ClientExternalLoginModule instance Logger */
  private static final Logger logger = Logger.getLogger(ClientExternalLoginModule.class);

  /** The subject of this ClientExternalLoginModule instance */
  private Subject _subject = null;
  
  /* (non-Javadoc)
   * @see jp.co.velralio.dsdk.auth.external.ExternalLoginModule#abort()
   */
  public boolean abort() throws LoginException {
    // Nothing added to the subject by login is removed here, so a failed or aborted session keeps
    // its principal and credential.
    logger.debug("ext-login-module: abort");
    return false;
  }

  /* (non-Javadoc)
   * @see jp.co.velralio.dsdk.auth.external.ExternalLoginModule#commit()
   */
  public boolean commit() throws LoginException {
    logger.debug("ext-login-module: commit");
    return false;
  }

  /* (non-Javadoc)
   * @see jp.co.velralio.dsdk.auth.external.ExternalLoginModule#login()
   */
  public boolean login() throws LoginException {
    logger.debug("ext-login-module: login");

    // Create a dummy user.
    ExternalPrincipal user = new ExternalPrincipal();
    // Every login gets this same id; neither the callback handler nor the shared state passed to
    // initialize is read.
    user.setUserId("122337");
    logger.debug("Login userId: " + user.getUserId());

    // The three flags are read once per call, so a rule change after this point affects only the
    // next login.
    ClientGlobal global = ClientGlobal.getInstance();
    boolean canCopy = global.isCopyingPermitted();
    boolean canScan = global.isScanningPermitted();
    boolean canFax = global.isFaxingPermitted();
    logger.debug("can copy: " + canCopy + ", scan: " + canScan + ", fax: " + canFax);
    
    // Add individual permissions to access the relevant functions only, according to the 
    // client's current set rules.
    Credential limit = new Credential();
    if (canCopy) {
      // ud may be null, and then the check below falls to the unrestricted branch. For example,
      // null gives a full CopyPermission, and canColorCopy false gives the "MONOCHRO_COPY"
      // variant.
      ServerConnection.UserDetails ud = global.getLoggedInUserDetails();
      logger.debug("Enabling copier for: " + ud);

      CopyPermission copyPermission;
      
      // Only allow monochrome copying if the ud states so. Otherwise permit full color.
      if (ud != null && !ud.canColorCopy) {
        copyPermission = new CopyPermission("MONOCHRO_COPY");
      }
      else {
        copyPermission = new CopyPermission();
      }
      limit.addFunctionPermissions(copyPermission);
      // Document server access comes only together with copying and is never granted on its own.
      limit.addFunctionPermissions(new DocServerPermission());
    }
    if (canScan) {
      limit.addFunctionPermissions(new ScanPermission());
    }
    if (canFax) {
      limit.addFunctionPermissions(new FaxPermission());
    }
    // Always allow printing.
    limit.addFunctionPermissions(new PrintPermission());
    
    // The browser permission is added to the same credential, whatever the three flags say.
    RicohUtils.addBrowserPermission(limit);

    // Add permissions for the external applications.
    ExtApplicationPermission appPerm1 = new ExtApplicationPermission();
    // Applications 1 to 3 each get their own permission object, identified by an explicit
    // application number.
    appPerm1.setApplicationNumber(1);
    limit.addFunctionPermissions(appPerm1);

    ExtApplicationPermission appPerm2 = new ExtApplicationPermission();
    appPerm2.setApplicationNumber(2);
    limit.addFunctionPermissions(appPerm2);

    ExtApplicationPermission appPerm3 = new ExtApplicationPermission();
    appPerm3.setApplicationNumber(3);
    limit.addFunctionPermissions(appPerm3);

    ExtApplicationPermission appPerm4 = new ExtApplicationPermission();
    // The fourth permission is keyed by the product ids from ClientConfig rather than by a number;
    // those ids are first copied into a new ArrayList.
    RicohUtils.setProductIds(appPerm4, new ArrayList<String>(ClientConfig.getInstance().getPermissionProductIds()));
    limit.addFunctionPermissions(appPerm4);
    
    // The credential is fully built before this check, so when initialize has not run that work is
    // discarded and login answers false instead of throwing.
    if (_subject == null) {
      logger.debug("Subject not initialized, cannot login");
      return false;
    }

    // Adding the principal and credential to the subject's sets is what hands the grant to the
    // device framework; the method then returns true.
    _subject.getPrincipals().add(user);
    _subject.getPublicCredentials().add(limit);

    logger.debug("Authorized subject: " + _subject);
    logger.debug("Authorized user: " + user);
    
    // The loop only logs each principal and marks which are ExternalPrincipal instances; the
    // subject is left unchanged.
    Iterator iter = _subject.getPrincipals().iterator();
    while (iter.hasNext()) {
      Object o = iter.next();
      if (o instanceof ExternalPrincipal) {
        logger.debug("Ext Principal: " + o);
      }
      else {
        logger.debug("Something else: " + o);
      }
    }
    
    return true;
  }

  /* (non-Javadoc)
   * @see jp.co.velralio.dsdk.auth.external.ExternalLoginModule#initialize
   * (
   *  jp.co.velralio.dsdk.auth.Subject, 
   *  jp.co.velralio.dsdk.auth.external.ExternalCallbackHandler, 
   *  java.util.Map, 
   *  java.util.Map
   * )
   */
  public void initialize(Subject subject,
      ExternalCallbackHandler callbackHandler, Map sharedState, Map options) {
    logger.debug("ext-login-module: initialize");
    // subject must be non-null, since its principals and credentials are dereferenced here before
    // it is stored.
    logger.debug("subject: principals: " + subject.getPrincipals() + " pub-cred:" + subject.getPublicCredentials());
    logger.debug("callback: " + callbackHandler);
    logger.debug("shared-state: " + sharedState);
    logger.debug("options: " + options);
    // Kept so that a later login call can add to this subject; it is replaced on each initialize.
    _subject = subject;
  }

  /* (non-Javadoc)
   * @see jp.co.velralio.dsdk.auth.external.ExternalLoginModule#logout()
   */
  public boolean logout() throws LoginException {
    // The principal and credential added by login stay on the subject after this call.
    logger.debug("ext-login-module: logout");
    return false;
  }
}
