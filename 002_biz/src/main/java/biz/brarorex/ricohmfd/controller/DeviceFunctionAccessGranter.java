/*
 * Decides which device functions a logged-in user may use and then starts the session. grantAccess
 * opens a device transaction, fetches copy, scan and fax pricing for tracked functions while
 * online, and turns off each function the remaining credit cannot cover. It also clears the
 * color-copy flag on the shared user details when a reference color page is unaffordable. The
 * surviving permissions go to ClientGlobal, and a UserDeviceSession is stored on the Controller
 * before the DeviceFunction begins. When nothing is left, or the server reports no credit, a
 * dialog explains why, and its listener may re-prompt for an account or log the user out.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.gui.MessageDialog;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

// Apply the user's credit and grant access to the device function if appropriate

public class DeviceFunctionAccessGranter {

    private static final Logger logger = Logger.getLogger(DeviceFunctionAccessGranter.class);

    /**
     * Any failure, including errors from server calls or from beginSession, is caught as a
     * Throwable and handed to restartDueToError.
     */
    public void grantAccess(DeviceFunction deviceFunction) {

        final Controller controller = Controller.getInstance();
        ClientGlobal global = ClientGlobal.getInstance();
        try {

            final String userName = global.getLoggedInUserName();
            logger.info("Checking account balance for user: "
                    + userName + " Account: "
                    + global.getSelectedAccountDescription());


            // A null result means the user was already shown the no-credit dialog or the
            // controller is restarting, so nothing else is done.
            ServerConnection.DeviceTransactionDetails txnDetails = beginDeviceTransaction();

            if (txnDetails == null)
                return;

            ClientConfig config = ClientConfig.getInstance();

            // Declared final so that the local PriceLineCostCalc class can read it.
            final Map priceLineCosts;
            ServerConnection.ScanCostModel scanCostModel = null;
            ServerConnection.FaxCostModel faxCostModel = null;

            boolean isCopyTracked = config.isDeviceFunctionCopier();
            boolean isScanTracked = config.isDeviceFunctionScanner();
            boolean isFaxTracked = config.isDeviceFunctionFax();

            boolean canCopy = deviceFunction.canCopy();
            boolean canScan = deviceFunction.canScan();
            boolean canFax = deviceFunction.canFax();

            // Costs are fetched only for tracked functions and only while online. Otherwise copy
            // costs are an empty map and the scan and fax models stay null.
            if (isCopyTracked && !controller.isOffline()) {

                Collection plComb = DeviceUtils.buildPriceLineCombinations(config.getSupportedPaperSizes(), false, false);

                priceLineCosts = controller.getConnection().calculateCopierPageCosts(userName, plComb);

            } else {

                priceLineCosts = Collections.EMPTY_MAP;
            }

            if (isScanTracked && !controller.isOffline()) {

                scanCostModel = controller.getConnection().getScanCostModel(userName);
            }

            if (isFaxTracked && !controller.isOffline()) {

                faxCostModel = controller.getConnection().getFaxCostModel(userName);
            }

            // Credit checks run only for a non-negative balance. Any negative value, such as the
            // -1 set when offline, skips them and keeps every function the DeviceFunction offers.
            if (txnDetails.availableCredit >= 0) {
                // We have some credit available

                DeviceUtils.CreditRemainingResponse balance = DeviceUtils.getCreditRemaining(txnDetails, priceLineCosts, scanCostModel, faxCostModel, null);

                // Copy is restricted only when it is both offered and tracked; untracked copying
                // keeps its permission whatever the balance.
                if (canCopy && isCopyTracked) {

                    if (!balance.hasCreditForMoreCopying()) {

                        logger.debug("Disabling copy permission");

                        canCopy = false;

                    } else if (global.getLoggedInUserDetails().canColorCopy) {
                        // he has color copying option - check balance too...

                        class PriceLineCostCalc {

                            /**
                             * Looks up the price line in the prefetched costs and falls back to a
                             * server call when that combination is missing.
                             */
                            double getCost(
                                    String size,
                                    boolean duplex,
                                    boolean grayscale) {

                                ServerConnection.PriceLine refPriceLine = new ServerConnection.PriceLine(
                                        size, duplex, grayscale);

                                Double refCost = (Double) priceLineCosts
                                        .get(refPriceLine);

                                if (refCost != null) {
                                    return refCost.doubleValue();
                                } else {
                                    return controller.getConnection()
                                            .calculateCopierPageCost(
                                                    userName,
                                                    size, true,
                                                    duplex);
                                }
                            }
                        }

                        // Cost of a color page at the reference paper size
                        double colorCost = new PriceLineCostCalc()
                                .getCost(
                                        config.getLimitReferencePaperSize(),
                                        config
                                                .isLimitReferenceDuplex(),
                                        false);

                        // Judges color affordability from the raw available credit against one
                        // page at the configured reference size and duplex setting, not from the
                        // balance response.
                        if (DeviceUtils.notEnoughCredit(
                                txnDetails.availableCredit,
                                colorCost)) {

                            logger
                                    .debug("User does not have credit for color copying - disabling color... "
                                            + "Available: "
                                            + txnDetails.availableCredit
                                            + " Color cost: "
                                            + colorCost);

                            // This writes to the shared logged-in user details, so the color
                            // restriction stays in effect for anything that reads those details
                            // later.
                            global
                                    .getLoggedInUserDetails().canColorCopy = false;

                        } else {
                            logger.debug("User can afford color.");
                        }
                    }
                }

                // Scan and fax are disabled only when they are tracked and the balance response
                // says no more can be afforded.
                if (canScan) {

                    if (isScanTracked && !balance.hasCreditForMoreScanning()) {

                        logger.debug("Disabling scan permission");

                        canScan = false;
                    }
                }

                if (canFax) {

                    if (isFaxTracked && !balance.hasCreditForMoreFaxing()) {

                        logger.debug("Disabling fax permission");

                        canFax = false;
                    }
                }

                // This is checked only in the credit branch. When it holds, the dialog is shown
                // and no permissions or session are stored.
                if (!canCopy && !canScan && !canFax)
                {

                    // No permission due to credit - explain....
                    displayNoCreditMessage();

                    // No effective permissions to allow.
                    return;
                }
            }

            // These reflect any credit-based disabling above. For a negative balance they are
            // simply the DeviceFunction's own flags.
            global.setCopyingPermitted(canCopy);
            global.setScanningPermitted(canScan);
            global.setFaxingPermitted(canFax);

            // Bundles the transaction with the pricing fetched above; offline, this is an empty
            // map and two nulls.
            UserDeviceSession userDeviceSession = new UserDeviceSession(txnDetails,
                    priceLineCosts, scanCostModel, faxCostModel);

            controller.storeDeviceSession(userDeviceSession);

            deviceFunction.beginSession(userDeviceSession);

        } catch (Throwable e) {

            controller.restartDueToError("Error checking account balance " +
                    "and accessing device functions. " + e.getMessage(), e);
        }
    }

    /**
     * Online, asks the server to open a transaction for the user and the selected shared account.
     * Offline, builds local details with credit -1, so grantAccess skips its credit checks.
     * Returns null after handling a failed start.
     */
    private ServerConnection.DeviceTransactionDetails beginDeviceTransaction() {

        ClientGlobal global = ClientGlobal.getInstance();
        Controller controller = Controller.getInstance();

        String userName = global.getLoggedInUserName();
        String cardNumber = global.getLoggedInCardNumber();
        String sharedAccountId = global.getSelectedAccountId();

        ServerConnection.DeviceTransactionDetails txnDetails;

        if (controller.isOffline()) {
            txnDetails = new ServerConnection.DeviceTransactionDetails();
            txnDetails.availableCredit = -1;
            txnDetails.sharedAccountId = sharedAccountId;
            txnDetails.userName = userName;
        } else {

            txnDetails = controller.getConnection().beginDeviceTransaction(
                                                    userName,
                                                    sharedAccountId);

            if (!txnDetails.isSuccess()) {
                // A NO_CREDIT status gets the user-facing no-credit dialog; any other failure
                // status restarts the controller with the server's message.
                if ("NO_CREDIT".equals(txnDetails.status)) {
                    // Insufficient credit for this user

                    displayNoCreditMessage();
                } else {

                    controller.restartDueToError("Unexpected error starting device transaction: " +
                            txnDetails.statusMessage, null);
                }

                return null;
            }
        }

        // Attach the card number to the transaction details
        txnDetails.cardNumber = cardNumber;
        return txnDetails;
    }

    /**
     * The extra text and the listener attached to the dialog depend on whether the user could pick
     * another account.
     */
    private void displayNoCreditMessage() {

        Controller controller = Controller.getInstance();

        ActionListener actionListener = null;

        String message = ClientConfig
                .getString("DeviceFunctionAccessGranter.insufficient-credit");

        // This is checked first, so a user who must choose an account is offered a re-prompt even
        // if only device functions are available.
        if (controller.isAccountSelectionRequiredForDeviceFunction()) {
            actionListener = createRepromptAccountActionListener(controller);

            // Tell the user that he may be able to change account
            message += "\n\n" +
                    ClientConfig.getString( "DeviceFunctionAccessGranter.insufficient-credit.change-account");

        } else if (controller.isOnlyDeviceFunctionsAvailable()) {
            // user has no panel actions
            actionListener = createLogoutActionListener(controller);
        }

        // When neither condition holds, the listener stays null and the dialog is built without
        // one.
        MessageDialog messageDialog = new MessageDialog(
                controller.getRootFrame(),
                actionListener);

        messageDialog
                .showMessage(ClientConfig
                        .getString("Controller.no-credit"),
                        message);
    }

    /**
     * Used when only device functions are available to the user.
     */
    private ActionListener createLogoutActionListener(final Controller controller) {

        return new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                logger.debug("No credit logout");
                controller.logoutUser();
            }
        };
    }

    private ActionListener createRepromptAccountActionListener(
            final Controller controller) {

        return new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                logger.debug("No credit account selection re-prompt");
                controller.accessDeviceFunctionViaAccountSelection();
            }
        };
    }
}
