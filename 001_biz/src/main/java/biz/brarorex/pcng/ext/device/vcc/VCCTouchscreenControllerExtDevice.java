/*
 * Runs the user-facing flow of a touchscreen VCC controller terminal, replacing the keypad prompts
 * of VCCControllerExtDevice with touch screens, one-item selection lists and dialog boxes. It
 * first checks the connected terminal's type, then waits on a screen saver for a touch or card
 * swipe, picks a logon path from the enabled authentication options, and confirms the user name on
 * screen. At the release station it fetches held jobs, loads them into the terminal's print-job
 * buffer, and releases or deletes whichever the user selects. All terminal I/O goes through the
 * shared _conn connection, and every logon decision reads _authenticationOptions.
 */
package biz.brarorex.pcng.ext.device.vcc;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance each time this bean is requested, so no single
 * instance is shared.
 */
@Component
@Scope("prototype")
public class VCCTouchscreenControllerExtDevice extends VCCControllerExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(VCCTouchscreenControllerExtDevice.class);

    @Override
    protected void verifyConnectedDeviceType() {
        // The terminal type is checked before the touchscreen check, so a terminal that is not a
        // controller at all gets the type error rather than the touchscreen one.
        if (_conn.getTerminalCapabilities().getTerminalType() != VCCTerminalCapabilities.TerminalType.VCCController) {
            throw new ExtDeviceException("Unexpected terminal type: " + _conn.getTerminalCapabilities().getTerminalType() + ". A VCC Controller is required");
        }
        if (!isTouchscreen()) {
            throw new ExtDeviceException("The connected device is a non-touchscreen VCC Controller. You must delete and re-add this as a 'VCC Controller (Standard)' device.");
        }
    }

    @Override
    protected boolean isTouchscreen() {
        // Fixed to true, so verifyConnectedDeviceType passes its second check for this class.
        return true;
    }

    @Override
    protected char waitForKeyPressToBegin() throws IOException {
        // Any non-null response from the touch-only screen saver is treated as the start event.
        String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, 60, 0, 0, 1);
        // A null result from the screen saver means the wait was cancelled, and the char 0
        // reported to the caller carries that.
        if (s == null) {
            // Cancelled
            return (char) 0;
        } else {
            return 'E'; // Fake E key press
        }
    }

    @Override
    protected String handleUserAuthentication() throws IOException {
        String userName = null;
        // The branches test option combinations from widest to narrowest, so the order matters:
        // with card, ID and password all enabled, the later card-and-ID branch would also match if
        // this one came after it.
        if (_authenticationOptions.isAllowLoginByUsernamePassword() && _authenticationOptions.isAllowLoginByCard() && _authenticationOptions.isAllowLoginById()) {
            // Wait for a swipe or touch. On a touch, ask for the logon method.
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOrCard, VCCProtocol.ScreenSaverMode.TouchOrCard, -1, 0, 0, 1);

            // A blank result is taken as a touch without card data, so the user chooses a logon
            // method. A non-blank result is a swiped card number. Because isBlank is true for
            // null, a null result also lands on the chooser here rather than counting as a cancel.
            if (StringUtils.isBlank(s)) {
                userName = handleUserAuthCardOrIDOrPassword();
            } else {
                userName = authenticateCardNumber(s);
            }

        } else if (_authenticationOptions.isAllowLoginByCard() && _authenticationOptions.isAllowLoginById()) {
            // Wait for a swipe or touch. On a touch, ask for a card or ID number.
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOrCard, VCCProtocol.ScreenSaverMode.TouchOrCard, -1, 0, 0, 1);

            if (StringUtils.isBlank(s)) {
                userName = retrieveCardOrIDNumberAndAuthenticateUser(true, true, 60);
            } else {
                userName = authenticateCardNumber(s);
            }

        } else if (_authenticationOptions.isAllowLoginByCard() && _authenticationOptions.isAllowLoginByUsernamePassword()) {
            // Wait for a swipe or touch. On a touch, request a username/password.
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOrCard, VCCProtocol.ScreenSaverMode.TouchOrCard, -1, 0, 0, 1);

            if (StringUtils.isBlank(s)) {
                userName = handleUserAuthUsernamePassword();
            } else {
                userName = authenticateCardNumber(s);
            }

        } else if (_authenticationOptions.isAllowLoginById() && _authenticationOptions.isAllowLoginByUsernamePassword()) {
            // The screen saver's return value is ignored; the call only blocks until the screen is
            // touched, and then the ID-or-password chooser is shown.
            _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, -1, 0, 0, 1);

            userName = handleUserAuthIdOrPassword();

        } else if (_authenticationOptions.isAllowLoginByCard()) {
            // display /wait for card swipe
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.CardOnly, VCCProtocol.ScreenSaverMode.CardOnly, -1, 0, 0, 1);
            // In card-only mode a null from the screen saver reaches authenticateCardNumber, which
            // returns null for it.
            userName = authenticateCardNumber(s);

        } else if (_authenticationOptions.isAllowLoginById()) {
            _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, -1, 0, 0, 1);

            userName = retrieveCardOrIDNumberAndAuthenticateUser(true, false, 60);

        } else if (_authenticationOptions.isAllowLoginByUsernamePassword()) {
            _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, -1, 0, 0, 1);
            userName = handleUserAuthUsernamePassword();

        } else {
            // Reached only when none of the three login options is enabled.
            throw new VCCProtocolException("No authentication methods enabled.");
        }

        // A null or blank user name (failed or cancelled logon) shows nothing. A success goes
        // through the non-graphic display path rather than the dialog override below.
        if (StringUtils.isNotBlank(userName)) {
            // Display the user name for 2 seconds
            displayImmediateWithDelayNonGraphic("User: " + userName, 2000);
        }

        return userName;
    }

    private String handleUserAuthIdOrPassword() throws IOException {
        return selectAuthModeAndAuthenticate(false);
    }


    private String handleUserAuthCardOrIDOrPassword() throws IOException {
        return selectAuthModeAndAuthenticate(true);
    }

    /**
     * Builds two lists in step, one of values and one of on-screen labels, because
     * selectItemFromList maps the touched row's index back into the values list. With isCardOption
     * true the values are [CARD, ID, USERNAME_PASSWORD], so touching the second row yields ID.
     */
    private String selectAuthModeAndAuthenticate(boolean isCardOption) throws IOException {
        final String authMethodUsername = "USERNAME_PASSWORD";
        final String authMethodId = "ID";
        final String authMethodCard = "CARD";

        String authMethod;

        List<String> optionText = new ArrayList<>();
        List<String> optionValues = new ArrayList<>();

        if(isCardOption) {
            optionValues.add(authMethodCard);
            optionText.add("Swipe card");
        }

        optionValues.add(authMethodId);
        optionText.add("Enter ID number");

        optionValues.add(authMethodUsername);
        optionText.add("Username and password");

        // Any status other than Completed (timeout or cancel) returns null straight away. A
        // Completed response without a value repeats the list until a method is chosen.
        while(true) {
            ListSelectionResponse<String> r = selectItemFromList("Select logon method", optionValues, optionText);
            if (r.getStatus() != ListSelectionResponse.Status.Completed) {
                return null;
            } else if(r.getSelectedValue() != null) {
                authMethod = r.getSelectedValue();
                break;
            } else {
                displayImmediateWithDelay("No logon method select.  Please select at lease one login method.");
            }
        }

        String userName;
        // Switching on these strings compiles because they are final locals set from literals,
        // which makes them constant expressions. The ID and CARD cases make the same call with the
        // same arguments.
        switch(authMethod) {
            case authMethodUsername:
                userName = handleUserAuthUsernamePassword();
                break;
            case authMethodId:
                userName = retrieveCardOrIDNumberAndAuthenticateUser(true, isCardOption, 60);
                break;
            case authMethodCard:
                userName = retrieveCardOrIDNumberAndAuthenticateUser(true, isCardOption, 60);
                break;
            default:
                // Reached only if optionValues holds something other than the three constants
                // above.
                throw new VCCProtocolException("Unknown authentication method selected: " + authMethod);
        }

        return userName;
    }


    private String authenticateCardNumber(String cardNumber) throws IOException {

        if (cardNumber == null) {
            // Cancelled
            return null;
        }

        // Whitespace around the swiped data is trimmed before the number is wrapped as a
        // swipe-sourced account number.
        VCCAccountNumber acctNo = new VCCAccountNumber(VCCAccountNumber.AccountNumberSource.Swipe, cardNumber.trim());

        return authenticateCardOrID(acctNo);
    }

    private String handleUserAuthUsernamePassword() throws IOException {

        // The keypad mode set here is put back to 0 before returning, whether entry was blank,
        // cancelled or rejected.
        changeKeypadMode(2);

        String userNameResult = null;
        VCCAccountNumber userName = retrieveAccountNumber("Enter username", " *** Username ***", true, VCCProtocol.KeypadMaskMode.NoMasking, false, 60);
        // The password prompt appears only after a non-blank username. A null or blank entry at
        // either prompt leaves the result null and skips the server call.
        if (userName != null && StringUtils.isNotBlank(userName.getNumber())) {

            VCCAccountNumber password = retrieveAccountNumber("Enter password", " *** Password ***", true, VCCProtocol.KeypadMaskMode.FullMasking, false, 60);
            if (password != null && StringUtils.isNotBlank(password.getNumber())) {
                UserPasswordAuthResponse r = this.getDeviceAPI().authenticateUserWithPassword(getDeviceId(), userName.getNumber(), password.getNumber());
                // Only SUCCESS sets the returned name. Every other status shows a message and
                // returns null. On success, any jobs released automatically at logon are counted
                // on screen, for example "Released 3 print jobs".
                switch (r.getStatus()) {
                    case SUCCESS:
                        userNameResult = r.getUserName();
                        if (r.getAutoReleasedJobs() > 0) {
                            displayImmediateWithDelay("Released " + r.getAutoReleasedJobs() + " print jobs");
                        }
                        break;
                    case USER_DISABLED:
                        displayImmediateWithDelay("User disabled");
                        break;
                    case ACCESS_DENIED:
                        displayImmediateWithDelay("Access denied");
                        break;
                    case NOT_LICENSED:
                        displayImmediateWithDelay("Not licensed");
                        break;
                    default:
                        displayImmediateWithDelay("Login failed, try again");
                }
            }
        }

        changeKeypadMode(0);

        return userNameResult;
    }

    /**
     * Display non-graphic immediate message.
     */
    private void displayImmediateWithDelayNonGraphic(String s, long delayMillis) throws IOException {
        // Calls the superclass version directly, so the plain text display is used instead of this
        // class's dialog-box override.
        super.displayImmediateWithDelay(s, delayMillis);
    }

    /**
     * On a terminal we use a dialog. The body is split into at most 6 lines.
     */
    @Override
    protected void displayImmediateWithDelay(String s, long delayMillis) throws IOException {
        // The delay is turned into whole seconds rounded up: 2000 ms gives 2, 1500 ms gives 2, and
        // 0 gives 0.
        displayDialogBox("Message", s, 0, (int) Math.ceil(delayMillis / 1000.0));
    }

    /**
     * The title goes into display buffer slot 50 and body rows into slots 51 onward. The dialog is
     * then told which slots to show, and the key it returns goes back to the caller.
     */
    private char displayDialogBox(String title, String bodyText, int buttonOption, int timeOutSecs) throws IOException {
        _conn.setDisplayBufferedData(50, title);

        String[] rows = _conn.splitForDisplay(bodyText, 6);
        int entriesWithContent = 0;
        // Scans from the end to find the last non-blank row, so trailing blank rows are dropped
        // but blank rows in between stay. For rows ["a", "", "b", "", "", ""] the count is 3,
        // which fills slots 51 to 53. An all-blank body gives an empty index array.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (StringUtils.isNotBlank(rows[i])) {
                entriesWithContent = i + 1;
                break;
            }
        }

        int[] bodyIndexes = new int[entriesWithContent];
        for (int i = 0; i < entriesWithContent; i++) {
            _conn.setDisplayBufferedData(51 + i, rows[i]);
            bodyIndexes[i] = 51 + i;
        }

        return _conn.displayDialogBox(1, 1, buttonOption, timeOutSecs, 50, bodyIndexes);
    }

    @Override
    protected <T> ListSelectionResponse<T> selectItemFromList(String prompt, List<T> values, List<String> text) throws IOException {
        // On the controller we use a multiselect list of 1
        VCCMultiSelectResponse r = _conn.displayList(prompt, text, 1, 1, 60);
        // The terminal's multi-select statuses are mapped onto ListSelectionResponse. A Completed
        // response with no selection, and any status not named here, become Completed with a null
        // value, which selectAuthModeAndAuthenticate treats as "ask again".
        if (r.getStatus() == VCCMultiSelectResponse.Status.TimedOut) {
            return new ListSelectionResponse<>(ListSelectionResponse.Status.TimedOut, null);
        } else if (r.getStatus() == VCCMultiSelectResponse.Status.Cancelled) {
            return new ListSelectionResponse<>(ListSelectionResponse.Status.Cancelled, null);
        } else if (r.getStatus() == VCCMultiSelectResponse.Status.Completed && !r.getSelections().isEmpty()) {
            // The first selected index is used to look up the values list, so values and text must
            // be in the same order.
            return new ListSelectionResponse<>(ListSelectionResponse.Status.Completed, values.get(r.getSelections().getFirst()));
        } else {
            return new ListSelectionResponse<>(ListSelectionResponse.Status.Completed, null);
        }
    }

    @Override
    protected char selectCopyOrPrint() throws IOException {
        return _conn.waitForKeyPressImmediateGraphic("", 60, 1, VCCProtocol.GraphicButton.PrintAndCopy);
    }

    @Override
    protected String formatSharedAccountName(SharedAccount account) {
        // Parent accounts use their own name; sub-accounts are shown as parent\sub
        if (account.isParentAccount()) {
            return account.getParentAccountName();
        } else {
            return account.getParentAccountName() + "\\" + account.getSubAccountName();
        }
    }

    @Override
    protected void handleReleaseStationForUser(String userName) throws IOException {
        char ch;
        // The loop repeats only from the empty-list branch, when the re-check dialog returns 'Y'.
        // Every path through the job-list branch returns from inside it.
        do {
            List<HeldPrintJob> l = this.getDeviceAPI().getHeldPrintJobs(getDeviceId(), userName, -1, -1);
            if (l.isEmpty()) {
                ch = displayDialogBox("No print jobs", "Do you want to re-check for new jobs?", 6, 60);
            } else {
                // The start time is taken before the credit lookup, so the check below measures
                // how long that lookup took. Over 10 seconds, a short "Please wait" message is
                // shown before the account options are fetched.
                long startTime = System.currentTimeMillis();

                int balanceUnits = 0;
                VCCProtocol.PrintJobListMode mode;
                double availableCredit = this.getDeviceAPI().getAvailableCredit(getDeviceId(), userName, null);
                // Balance checks are turned off when an auto-login user name is configured or the
                // available credit is negative.
                if (StringUtils.isNotBlank(_authenticationOptions.getAutoLoginUserName()) || availableCredit < 0) {
                    mode = VCCProtocol.PrintJobListMode.BalanceChecksDisabled;
                } else {
                    if (System.currentTimeMillis() - startTime > 10000) {
                        logger.debug("Slow retrieval of available credit. Display 'Please wait ...' to keep VCC connection alive");
                        displayImmediateWithDelay("Please wait ...", 2000);
                    }

                    // if there are no account options, enable balance checks
                    AccountSelectionOptions opts = this.getDeviceAPI().getUserAccountSelectionOptions(userName, getDeviceId());
                    // Balance checks are used only when the user has no shared-account choices and
                    // no auto-charged shared account. The credit is then converted into the
                    // terminal's price units and passed to the job list.
                    if (!opts.isSharedAccountFromListAllowed() && !opts.isSharedAccountWithCodeAllowed() && opts.getAutoChargedSharedAccount() == null) {
                        mode = VCCProtocol.PrintJobListMode.BalanceChecksEnabled;
                        balanceUnits = _conn.convertCurrencyToPriceUnits(availableCredit);
                    } else {
                        // there ARE account options, users can't change credit balance so disabling balance checks
                        mode = VCCProtocol.PrintJobListMode.BalanceChecksDisabled;
                    }
                }

                // The job list shows at most 60 entries
                if (l.size() > 60) {
                    // Only an 'O' reply goes on; anything else returns. The list is then cut to
                    // its first 60 entries, in the order getHeldPrintJobs returned them.
                    ch = displayDialogBox("Message", "There are " + l.size() + " jobs awaiting release. Only the 60 most recent jobs will be displayed.", 1, 60);
                    if (ch != 'O') {
                        // timed out or user cancelled
                        return;
                    }
                    l = l.subList(0, 60);
                }

                // Buffer slot i holds job i of l, so the indexes in the terminal's selections map
                // straight back through l.get.
                int i = 0;
                for (HeldPrintJob job : l) {
                    String jobDesc = formatReleaseJobDescription(job, job.getDocumentName());
                    _conn.loadPrintJobBuffer(i, jobDesc, job.getTotalPages(), _conn.convertCurrencyToPriceUnits(job.getJobCost()));
                    i++;
                }

                while (true) {
                    VCCMultiSelectResponse r = _conn.displayPrintJobs(0, l.size() - 1, balanceUnits, mode, 60);
                    // A timeout or cancel leaves the release station without further action. An
                    // empty selection prompts the user and shows the list again.
                    if (r.getStatus() != VCCMultiSelectResponse.Status.Completed) {
                        return;
                    }
                    if (r.getSelections().isEmpty()) {
                        displayImmediateWithDelay("Select the jobs to print.");
                        continue;
                    }
                    // The 'D' key deletes each selected job with its own cancel call, while any
                    // other key releases the selection.
                    if (r.getKeyPressed() == 'D') {
                        for (Integer selection : r.getSelections()) {
                            String eventIdToDelete = l.get(selection).getJobEventId();
                            this.getDeviceAPI().cancelHeldPrintEvent(eventIdToDelete);
                        }

                        displayImmediateWithLongDelay("Deleting selected jobs.");

                        // If only some jobs were deleted, the method calls itself to fetch and
                        // show the remaining jobs, then returns once that call ends. For example,
                        // deleting 2 of 5 jobs re-displays a list of 3.
                        if (r.getSelections().size() < l.size()) {
                            logger.debug("Didn't delete all jobs, re-display job list.");
                            handleReleaseStationForUser(userName);
                        }
                    } else {
                        // The selected event ids are collected in selection order and released
                        // together in one server call, whose status picks the message shown.
                        List<String> eventIdsToRelease = new ArrayList<>();
                        for (Integer selection : r.getSelections()) {
                            eventIdsToRelease.add(l.get(selection).getJobEventId());
                        }
                        JobReleaseResponse response = this.getDeviceAPI().releaseHeldPrintEvents(getDeviceId(), userName, eventIdsToRelease);
                        switch (response.status) {
                            case SUCCESS:
                                displayImmediateWithLongDelay("Printing all selected jobs.");
                                break;
                            case NO_CREDIT:
                                displayImmediateWithDelay("Not enough credit to print all selected jobs.");
                                break;
                            default:
                                displayImmediateWithDelay("Unable to release jobs. Error: " + response.status.name());
                        }
                    }
                    return;
                }
            }
        }
        while (ch == 'Y');
    }

    @Override
    protected void handleUserSelfAssociation(String cardNumber) throws IOException {
        // Only a 'Y' reply goes on to associate the card. A 'No', a timeout or a cancel returns
        // without changes.
        char ch = displayDialogBox("Unknown card", "Associate with existing user?", 6, 60);
        if (ch != 'Y') {
            // Either No was selected or the operation timed-out/cancelled
            return;
        }

        associateCard(cardNumber);
    }
}
