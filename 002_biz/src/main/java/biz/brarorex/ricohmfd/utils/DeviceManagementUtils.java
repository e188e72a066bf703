/*
 * Uses the device's local directory to check administrator credentials and to keep one
 * address-book entry that points at the logged-in user's email. adminLogin opens the directory
 * under a shared lock only to test the login, then returns null on success or a message on
 * failure. updateScanToMeEntry takes an exclusive lock, removes each entry that carries the
 * configured label, and adds one with the current user's email. On a directory error it repeats
 * its pass only while retries are switched on through a shared flag. In the emulator neither
 * method touches the directory.
 */
package biz.brarorex.ricohmfd.utils;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;

import java.net.PasswordAuthentication;

import jp.co.velralio.dip.devicemanagement.DeviceManagementException;
import jp.co.velralio.dip.devicemanagement.DeviceManagementService;
import jp.co.velralio.dip.devicemanagement.LocalDirectory;
import jp.co.velralio.dip.devicemanagement.OpenMode;
import jp.co.velralio.dip.devicemanagement.UserEntry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DeviceManagementUtils {

    private static final Logger logger = Logger.getLogger(DeviceManagementUtils.class);

    /**
     * Retry switch read at the end of each pass in updateScanToMeEntry. Calling
     * disableScanToMeRetries from another thread therefore ends a retry loop that is already
     * running.
     */
    private static final AtomicBoolean _retryUpdateWhileBusy = new AtomicBoolean(false);

    /**
     * Returns null when the credentials open the directory and a user-facing message otherwise. In
     * the emulator it only waits two seconds and returns null.
     */
    public static String adminLogin(String adminUser, String adminPass) {
        if (RicohUtils.runningInEmulator()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
            }
        }
        else {
            try {
                ClientConfig config = ClientConfig.getInstance();

                DeviceManagementService dms = DeviceManagementService.createLocal(config.getXletProductID());
                LocalDirectory dir = dms.getLocalDirectory();

                logger.debug("Authenticating admin");

                // Opening the directory is the credential check itself: success under a shared
                // lock with a 10-second timeout proves the login, so the directory is closed again
                // at once.
                dir.open(new PasswordAuthentication(adminUser, adminPass.toCharArray()), 10, OpenMode.SHARED_LOCK);
                dir.close();

                logger.debug("Admin authenticated");
            }

            catch (DeviceManagementException ex) {

                // Code 3 gets its own invalid-credentials message, and code 2 swaps the numeric
                // description for a busy notice. Any other code is shown as number and text, e.g.
                // 6 gives "Error code: 6 (Open timeout)" after the error prefix.
                int code = ex.getErrorCode();

                // authentication failed
                if (code == 3) {
                    return ClientConfig.getString("AdminUsernamePasswordDialog.invalid-auth");
                }

                String exDescr = getExceptionDescription(code);

                logger.error("Device management exception, code=" + exDescr);

                String errorMsg = "Error code: " + exDescr;
                // system busy
                if (code == 2) {
                    errorMsg = "System is busy, please try again later.";
                }

                return ClientConfig.getString("AuthUsernamePasswordDialog.error-processing-login") + " " + errorMsg;
            }

            catch (java.lang.Exception ex) {
                // Any other failure returns the generic prefix followed by the exception message,
                // or by nothing if that message is null.
                logger.error(ex, ex);

                return ClientConfig.getString("AuthUsernamePasswordDialog.error-processing-login-msg")
                        + StringUtils.trimToEmpty(ex.getMessage());
            }
        }
        return null;
    }

    public static void enableScanToMeRetries() {
        _retryUpdateWhileBusy.set(true);
    }

    public static void disableScanToMeRetries() {
        _retryUpdateWhileBusy.set(false);
    }

    /**
     * Static synchronized, so only one thread at a time runs the open, delete and add sequence. It
     * returns true when there is nothing to do (emulator, blank admin user). Otherwise it returns
     * true only if the email stored in the new entry equals the current login email. With no one
     * logged in, success needs that email to be "", since StringUtils.equals treats null and "" as
     * different.
     */
    public static synchronized boolean updateScanToMeEntry() {

        if (RicohUtils.runningInEmulator()) {
            logger.debug("Don't add scan to me in emulator.");
            return true;
        }

        final ClientConfig config = ClientConfig.getInstance();

        final String adminUser = config.getAdminUsername();
        final String adminPass = config.getAdminPassword();

        if (StringUtils.isBlank(adminUser)) {
            logger.debug("No admin username set, do not set scan to me.");
            return true;
        }

        // The label is cut to its first 15 characters. That cut label is both the name searched
        // for deletion and the name given to the new entry, so later lookups match what was
        // written.
        final int MAX_LABEL_LENGTH = 15;
        final String scanToMeLabel = StringUtils.left(config.getScanToMeButtonLabel(), MAX_LABEL_LENGTH);
        final int adminOpenTimeout = config.getScanToMeAddressBookOpenTimeoutSecs();
        final long retryWaitMillis = 1000;

        logger.debug("Managing '" + scanToMeLabel + "' entry in address book for scan to me.");
        String addedEmailAddress = "";
        // retry is set only by a DeviceManagementException. authFailReported keeps the
        // invalid-admin warning to one application-log line per call, however many passes fail.
        boolean retry = false;
        boolean authFailReported = false;
        do {
            // From the second pass on, waits one second before reopening the directory.
            if (retry) {
                try {
                    Thread.sleep(retryWaitMillis);
                } catch (InterruptedException ie) {
                }
                logger.debug("Retrying directory.");
                retry = false;
            }
            final DeviceManagementService svc;
            try {
                // create a DeviceManagementService
                svc = DeviceManagementService.createLocal(config.getXletProductID());

                // get a LocalDirectory object
                LocalDirectory localDirectory = svc.getLocalDirectory();

                // open a directory
                logger.debug("Opening directory.");
                // Exclusive lock with the configured timeout. The finally block below closes the
                // directory even if deleting or adding fails.
                localDirectory.open(new PasswordAuthentication(adminUser, adminPass.toCharArray()), adminOpenTimeout,
                        OpenMode.EXCLUSIVE_LOCK);

                try {
                    logger.debug("Directory opened, removing existing users.");
                    // delete all users of the name
                    UserEntry[] existingUsers;
                    // Queries again after each round of deletes and stops only when no entry with
                    // the label remains. Every leftover from earlier runs is removed before one
                    // new entry is added.
                    while ((existingUsers = localDirectory.getUsersByName(scanToMeLabel)).length > 0) {
                        for (int i = 0; i < existingUsers.length; i++) {
                            logger.debug("Deleting user, index: " + (existingUsers[i]).getIndex());
                            localDirectory.deleteUser(existingUsers[i]);
                        }
                    }

                    // The email is read after the deletes. A blank email leaves the directory with
                    // no entry for the label.
                    String email = ClientGlobal.getInstance().getLoggedInEmailAddress();

                    if (StringUtils.isNotBlank(email)) {
                        // add a new user
                        logger.debug("Adding user - label: " + scanToMeLabel + ", email: " + email);
                        UserEntry u = new UserEntry();
                        u.setName(scanToMeLabel);
                        u.setMailAddress(email);
                        u.setDestination(true);
                        u.setKeyDisplayName(scanToMeLabel);

                        UserEntry addedEntry = localDirectory.addUser(u);
                        // Keeps the address the directory reports back, which the final comparison
                        // checks against the current login.
                        addedEmailAddress = addedEntry.getMailAddress();
                        logger.debug("Added user, index: " + (addedEntry.getIndex()));
                    }
                }

                finally {
                    // close the directory
                    localDirectory.close();
                    logger.debug("Directory closed.");
                }
            }

            catch (DeviceManagementException ex) {
                // Every DeviceManagementException asks for another pass. An authentication failure
                // (code 3) is also reported once to the server's application log, but only when a
                // connection exists, so a later pass can still report it if the connection was
                // absent before.
                int code = ex.getErrorCode();

                // authentication failed
                if (code == 3) {
                    if (!authFailReported) {
                        ServerConnection conn = Controller.getInstance().getConnection();
                        if (conn != null) {
                            conn.writeApplicationLog("WARN",
                                    ClientConfig.getString("Controller.scantome-admin-invalid"));
                            authFailReported = true;
                        }
                    }

                    logger.warn("Device management authentication failure.");
                }

                else {
                    String exDescr = getExceptionDescription(code);
                    logger.error("Device management exception, code=" + exDescr);
                }

                retry = true;
            }

            catch (java.lang.Exception ex) {
                // Other exceptions end the loop, since retry stays false for that pass.
                logger.error("Error adding/removing scan-to-me email address: " + ex, ex);
            }

        } while (retry && _retryUpdateWhileBusy.get());

        return (StringUtils.equals(addedEmailAddress, ClientGlobal.getInstance().getLoggedInEmailAddress()));
    }

    /**
     * Turns a device-management error code into "number (text)", e.g. 9 becomes "9 (Entry full)"
     * and 42 becomes "42 (Unknown)".
     */
    private static String getExceptionDescription(int code) {
        String ex;
        if (code == 1)
            ex = "System error";

        else if (code == 2)
            ex = "System busy";

        else if (code == 3)
            ex = "Authentication failed";

        else if (code == 4)
            ex = "Permission denied";

        else if (code == 5)
            ex = "Service unavailable";

        else if (code == 6)
            ex = "Open timeout";

        else if (code == 7)
            ex = "Connect error";

        else if (code == 8)
            ex = "SSL authentication failed";

        else if (code == 9)
            ex = "Entry full";

        else if (code == 10)
            ex = "Entry not found";

        else if (code == 11)
            ex = "Login user not found";

        else if (code == 12)
            ex = "System reboot rejected";

        else if (code == 13)
            ex = "No memory";

        else
            ex = "Unknown";

        return code + " (" + ex + ")";
    }
}
