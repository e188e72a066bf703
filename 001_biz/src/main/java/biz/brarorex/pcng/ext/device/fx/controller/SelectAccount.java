/*
 * Puts the logged-in user on a personal or shared account at a device and decides which page
 * follows. If the device already has an open transaction, it goes straight to account
 * confirmation. Otherwise it may first collect comment or invoice choices through
 * accountDetails.jsp, which come back through setaccountdetails. It then starts a transaction and
 * shows confirmation, the device access page, or a message explaining a refusal.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.ext.device.fx.BooleanReference;
import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.google.common.primitives.Doubles;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserDetails;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/selectaccount")
public class SelectAccount extends BaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(SelectAccount.class);

    @GET
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") final long deviceId, @QueryParam("id") @DefaultValue("-1") final long id,
                          @QueryParam("deviceUser") final String deviceUser) {
        return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, id, deviceUser));
    }

    private Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession deviceSession,
                             final RequestModel request, final long id, final String deviceUser) {
        logger.debug("> selectaccount");

        Response targetPage = null;

        SharedAccount sharedAccount = null;

        String username = getLoggedInUsername(deviceSession, true);

        // Let the page know the user name
        request.put("username", username);

        logger.debug("-- username={}, id={}", username, id);
        // Any negative id takes the personal path and leaves sharedAccount null. The transaction
        // is then started without a shared account, and the details check is skipped.
        if (id < 0) {
            request.put("account", Message.getString("AccountPrompt.personalAccount"));
        } else {
            sharedAccount = xeroxManager.getExtDevAPI().getSharedAccountById(id);
            request.put("account", sharedAccount.getAccountFullName());
        }

        // Determine if another (or the same) user has unlocked the device
        if (StringUtils.isNotBlank(deviceUser) && deviceSession.getCurrentTxn() != null) {
            logger.debug("Device already unlocked by {}, proceed to account confirmation", deviceUser);
            request.put("existingLogin", true);

            // Only show the logout button on the account confirmation page for device generation 10 and later.
            if (Doubles.compare(getDeviceGeneration(deviceSession), 10.0) >= 0) {
                request.put("showLogout", true);
            }

            // Show the balance of the current transaction
            return accountConfirmation(deviceSession, request, deviceSession.getCurrentTxn());
        }
        
        UserDetails userDetails = xeroxManager.getExtDevAPI().getUserDetails(deviceSession.getDeviceId(), username);

        AccountSelectionOptions selectionOptions = xeroxManager.getExtDevAPI().getUserAccountSelectionOptions(username, _deviceId);
        // The details step runs only for a shared account while neither an invoice choice nor a
        // comment is stored in the session. Once setaccountdetails stores either one, the next
        // pass skips this step and starts the transaction.
        if (sharedAccount != null && deviceSession.getInvoiced() == null && deviceSession.getComment() == null) {
            // check comments and invoicing
            targetPage = showAccountDetails(sharedAccount, selectionOptions, deviceSession, request);
        }
        
        logger.debug("-- showAccountDetails={} based on selectionOptions={}", targetPage != null, selectionOptions);

        if (targetPage != null) {
            // comments/invoicing selections are collected first and come back here through setaccountdetails
            logger.debug("comment/invoice required but not entered yet, request account details screen...");
        } else {

            // Start a transaction on the selected shared/personal account; if that is
            // refused, show why and where to go next.

            BooleanReference multipleTxnRef = new BooleanReference();
            // A null txn means no transaction was started; the flag written into multipleTxnRef
            // then picks between the other-jobs and out-of-credit messages.
            DeviceSession.TxnWrapper txn = deviceSession.startTxn(sharedAccount, multipleTxnRef);
            logger.debug("-- new txn={} (multiple txn={})", txn, multipleTxnRef.get());

            if (txn == null) {
                request.put("message", Message.getString(multipleTxnRef.get() ? "TxnProfile.restrictedOtherJobs" : "TxnProfile.outOfCredit"));

                // When the user may pick a shared account neither from a list nor by code, the
                // target skips account selection. It is loginok on a copier release station and
                // init otherwise.
                if (!userDetails.getAccountSelectionOptions().isSharedAccountFromListAllowed() && !userDetails.getAccountSelectionOptions().isSharedAccountWithCodeAllowed()) {
                    if (deviceSession.isCopier() && deviceSession.isReleaseStation()) {
                        request.put("target", "loginok");
                    } else {
                        request.put("target", "init");
                    }
                } else {
                    request.put("target", "accountselection");
                }

                targetPage = getRequestDispatcher("message.jsp", request);
            } else {
                // Drops any back target already in the model before the transaction pages are
                // rendered.
                request.remove("backTarget");
                request.put("sessionInfo", txn.getEncodedUserSession());

                if( deviceSession.isShowAccountConfirmation() ) {
                    logger.debug("Show account confirmation");

                    targetPage = accountConfirmation( deviceSession, request, txn);
                } else {
                    logger.debug("Do not show account confirmation, just enable device");

                    targetPage = getRequestDispatcher( "deviceAccess.jsp", request );
                }
            }
        }

        return targetPage;
    }

    /**
     * Shows the unrestricted label instead of a number when the transaction has no limit;
     * otherwise it shows the balance as formatted by the session. Used both for a newly started
     * transaction and for one already open.
     */
    Response accountConfirmation( final DeviceSession deviceSession, final RequestModel request, final DeviceSession.TxnWrapper txn ) {
        request.put("balance", txn.isUnrestricted() ? Message.getString("CopyProfile.unrestricted")
                : deviceSession.formatBalance(txn.getBalance()));

        return getRequestDispatcher("accountConfirmation.jsp", request);
    }


    /**
     * Returns accountDetails.jsp only when the account has advanced options and there is a comment
     * or invoice choice to make; otherwise it returns null and the caller starts the transaction.
     * Even when it returns null, fixed invoice options are written into the session and account
     * fields are put in the model.
     */
    @Nullable
    Response showAccountDetails(final SharedAccount sharedAccount, final AccountSelectionOptions selectionOptions, final DeviceSession deviceSession,
                                       final RequestModel request) {
        Response targetPage = null;
        AccountInvoiceOption invoiceOption = sharedAccount.getInvoiceOption();
        AccountCommentOption commentOption = sharedAccount.getCommentOption();

        request.put("account_name", sharedAccount.getAccountFullName());
        request.put("account_id", sharedAccount.getAccountId());

        boolean showInvoice = false;
        boolean showComment = false;

        // Only the two user-choice options show the invoice control, and USER_CHOICE_ON also
        // pre-checks it. ALWAYS_INVOICE and NEVER_INVOICE need no input and set the session value
        // directly; any other option leaves it untouched.
        if (invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
            showInvoice = true;

            if (invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
                request.put("invoice", true);
            }
        } else {
            if (invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE) {
                deviceSession.setInvoiced(true);
            } else if (invoiceOption == AccountInvoiceOption.NEVER_INVOICE) {
                deviceSession.setInvoiced(false);
            }
        }

        // Any comment option other than NO_COMMENT shows the comment field; comment_required is
        // true only for COMMENT_REQUIRED.
        if (commentOption != AccountCommentOption.NO_COMMENT) {
            showComment = true;
            request.put("comment_required", commentOption == AccountCommentOption.COMMENT_REQUIRED);
        }

        request.put("show_invoice", showInvoice);
        request.put("show_comment", showComment);

        if (isShowAccountDetails( sharedAccount, selectionOptions )) {
            boolean showAccountOptions = showComment || showInvoice;

            logger.debug("-- username={}, id={}, showInvoice={}, showComment={} => showAccountOptions={}",
                    deviceSession.getLoggedInUsername(), sharedAccount.getAccountId(),
                    showInvoice, showComment, showAccountOptions);

            if (showAccountOptions) {
                request.put("backTarget", "accountselection");

                targetPage = getRequestDispatcher("accountDetails.jsp", request);
            }
        }

        return targetPage;
    }
    
	/**
	 * True only when both arguments are non-null and the options report advanced account options.
	 */
	static boolean isShowAccountDetails(@Nullable SharedAccount sharedAccount, @Nullable AccountSelectionOptions selectionOptions) {
		return sharedAccount != null && selectionOptions != null && selectionOptions.hasAdvancedAccountOptions();
	}
}
