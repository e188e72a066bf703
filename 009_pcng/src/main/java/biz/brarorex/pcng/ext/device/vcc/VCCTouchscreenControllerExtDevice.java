/*
 * Drives a touchscreen VCC controller: it checks that the attached terminal is a touchscreen
 * controller, logs a user in by card swipe, keyed ID or username and password depending on which
 * authentication options are enabled, and runs a held-print-job release screen. Screens, key
 * presses and display buffers go through the connection `_conn`, while login results, credit, held
 * jobs and releases come from `getDeviceIntegrationAPI()`. Message display is overridden to use
 * dialog boxes built in display buffer slots 50 onward, so the base class's plain display is
 * reached only through `displayImmediateWithDelayNonGraphic`.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.ExtDeviceException;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VCCTouchscreenControllerExtDevice extends VCCControllerExtDevice {

    public VCCTouchscreenControllerExtDevice() {
    }

    @Override
    protected void verifyConnectedDeviceType() {
        // The terminal type is checked first and `isTouchscreen()` second; because this class
        // returns true from `isTouchscreen`, the second check can only fail in a subclass that
        // overrides it to return false.
        if (_conn.getTerminalCapabilities().getTerminalType() != VCCTerminalCapabilities.TerminalType.VCCController) {
            throw new ExtDeviceException("Unexpected terminal type: " + _conn.getTerminalCapabilities().getTerminalType() + ". A VCC Controller is required");
        }
        if (!isTouchscreen()) {
            throw new ExtDeviceException("The connected device is a non-touchscreen VCC Controller. You must delete and re-add this as a 'VCC Controller (Standard)' device.");
        }
    }

    @Override
    protected boolean isTouchscreen() {
        // Fixed value: this device class always reports a touchscreen.
        return true;
    }

    @Override
    protected char waitForKeyPressToBegin() throws IOException {
        // The returned string's content is not used: null maps to 0 and any other string, even an
        // empty one, maps to 'E'.
        String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, 60, 0, 0, 1);
        if (s == null) {
            return 0;
        } else {
            return 'E';
        }
    }

    @Override
    protected String handleUserAuthentication() throws IOException {
        String userName;

        // The three-method combination is tested first, then the pairs, then the single methods,
        // so each set of enabled options takes exactly one branch. For example, card and ID
        // enabled without password skips the first branch and takes the second; with nothing
        // enabled the final else throws.
        if (_authenticationOptions.isAllowLoginByUsernamePassword() && _authenticationOptions.isAllowLoginByCard() && _authenticationOptions.isAllowLoginById()) {
            // All authentication methods available. Ask the user to swipe a card. They can
            // switch to other modes from there
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOrCard, VCCProtocol.ScreenSaverMode.TouchOrCard, -1, 0, 0, 1);
            // A null or whitespace-only screen saver result leads to the menu of all three logon
            // methods; any other string is treated as swiped card data.
            if (StringUtils.isBlank(s)) {
                userName = handleUserAuthCardOrIDOrPassword();
            } else {
                userName = authenticateCardNumber(s);
            }
        } else if (_authenticationOptions.isAllowLoginByCard() && _authenticationOptions.isAllowLoginById()) {
            // Card or ID number.  Ask the user to swipe a card. They can switch to keying in
            // their ID from there.
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOrCard, VCCProtocol.ScreenSaverMode.TouchOrCard, -1, 0, 0, 1);
            if (StringUtils.isBlank(s)) {
                // A blank result goes to keyed entry with both flags true and a value of 60, the
                // same call used when ID or card is picked from the menu with the card option
                // shown.
                userName = retrieveCardOrIDNumberAndAuthenticateUser(true, true, 60);
            } else {
                userName = authenticateCardNumber(s);
            }
        } else if (_authenticationOptions.isAllowLoginByCard() && _authenticationOptions.isAllowLoginByUsernamePassword()) {
            // Swipe card or username/password
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOrCard, VCCProtocol.ScreenSaverMode.TouchOrCard, -1, 0, 0, 1);
            if (StringUtils.isBlank(s)) {
                userName = handleUserAuthUsernamePassword();
            } else {
                userName = authenticateCardNumber(s);
            }
        } else if (_authenticationOptions.isAllowLoginById() && _authenticationOptions.isAllowLoginByUsernamePassword()) {
            // ID or username/password
            _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, -1, 0, 0, 1);
            userName = handleUserAuthIdOrPassword();
        } else if (_authenticationOptions.isAllowLoginByCard()) {
            // Swipe card only
            String s = _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.CardOnly, VCCProtocol.ScreenSaverMode.CardOnly, -1, 0, 0, 1);
            // If the screen saver returns null, `authenticateCardNumber` returns null without
            // contacting the server, so `userName` can be null here.
            userName = authenticateCardNumber(s);
        } else if (_authenticationOptions.isAllowLoginById()) {
            // Key in ID number only
            _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, -1, 0, 0, 1);
            userName = retrieveCardOrIDNumberAndAuthenticateUser(true, false, 60);
        } else if (_authenticationOptions.isAllowLoginByUsernamePassword()) {
            // Key in username and password only
            _conn.displayScreenSaver(VCCProtocol.ScreenSaverScreen.TouchOnly, VCCProtocol.ScreenSaverMode.TouchOnly, -1, 0, 0, 1);
            userName = handleUserAuthUsernamePassword();
        } else {
            throw new VCCProtocolException("No authentication methods enabled.");
        }

        // Only non-blank names are shown, for 2000 ms through the non-graphic base display rather
        // than the dialog box override; a null or blank result is still returned unchanged.
        if (StringUtils.isNotBlank(userName)) {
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
     * Builds two parallel lists so that `optionValues[i]` matches `optionText[i]`;
     * `selectItemFromList` maps the chosen index back to a value. With `showCardOption` true, card
     * is index 0, ID 1 and username/password 2; with it false, ID is 0 and username/password 1.
     */
    private String selectAuthModeAndAuthenticate(boolean showCardOption) throws IOException {
        final String userNamePasswordValue = "USERNAME_PASSWORD";
        final String idValue = "ID";
        final String cardValue = "CARD";
        List<String> optionText = new ArrayList<String>();
        List<String> optionValues = new ArrayList<String>();

        if (showCardOption) {
            optionValues.add(cardValue);
            optionText.add("Swipe card");
        }
        optionValues.add(idValue);
        optionText.add("Enter ID number");
        optionValues.add(userNamePasswordValue);
        optionText.add("Username and password");

        String authMethod;

        // The loop repeats only while the list completes with no value selected; timeout or cancel
        // ends logon with null.
        while (true) {
            ListSelectionResponse<String> r = selectItemFromList("Select logon method", optionValues, optionText);
            if (r.getStatus() == ListSelectionResponse.Status.Completed) {
                authMethod = r.getSelectedValue();
                if (authMethod != null) {
                    break;
                }

                displayImmediateWithDelay("No logon method select.  Please select at lease one login method.");
            } else {
                return null;
            }
        }

        if (userNamePasswordValue.equals(authMethod)) {
            return handleUserAuthUsernamePassword();
        } else if (idValue.equals(authMethod)) {
            // The ID and card choices make the same keyed-entry call, passing `showCardOption` as
            // the second flag.
            return retrieveCardOrIDNumberAndAuthenticateUser(true, showCardOption, 60);
        } else if (cardValue.equals(authMethod)) {
            return retrieveCardOrIDNumberAndAuthenticateUser(true, showCardOption, 60);
        } else {
            // Reached only if the list returns a value that is not one of the three constants
            // above.
            throw new VCCProtocolException("Unknown authentication method selected: " + authMethod);
        }
    }

    private String authenticateCardNumber(String cardNumber) throws IOException {
        if (cardNumber == null) {
            return null;
        }

        // Surrounding whitespace is trimmed, and the number is tagged as coming from a swipe
        // before authentication.
        VCCAccountNumber acctNo = new VCCAccountNumber(VCCAccountNumber.AccountNumberSource.Swipe, cardNumber.trim());
        return authenticateCardOrID(acctNo);
    }

    private String handleUserAuthUsernamePassword() throws IOException {
        // Keypad mode 2 is set for typed entry, and mode 0 is set again at the end whether or not
        // login succeeds.
        changeKeypadMode(2);

        String userNameResult = null;
        VCCAccountNumber userName = retrieveAccountNumber("Enter username",
                " *** Username ***", true, VCCProtocol.KeypadMaskMode.NoMasking, false, 60);
        // The password is asked for only after a non-blank username; a cancelled or blank username
        // skips authentication and returns null.
        if (userName != null && StringUtils.isNotBlank(userName.getNumber())) {
            VCCAccountNumber password = retrieveAccountNumber("Enter password",
                    " *** Password ***", true, VCCProtocol.KeypadMaskMode.FullMasking, false, 60);
            if (password != null && StringUtils.isNotBlank(password.getNumber())) {
                // Only SUCCESS sets the result, and it uses the name the server returns rather
                // than the typed one; every other status shows a message and leaves the result
                // null. A released-jobs message appears only when the auto-released count is above
                // zero.
                ExtDeviceIntegrationAPI.UserPasswordAuthResponse r = getDeviceIntegrationAPI().authenticateUserWithPassword(getDeviceId(), userName.getNumber(), password.getNumber());
                switch (r.getStatus()) {
                    case SUCCESS:
                        userNameResult = r.getRealUserName();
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

                    default:
                        displayImmediateWithDelay("Login failed, try again");
                        break;
                }
            }
        }

        changeKeypadMode(0);
        return userNameResult;
    }

    private void displayImmediateWithDelayNonGraphic(String s, long delayMillis) throws IOException {
        // Calls the base implementation directly, because this class overrides
        // `displayImmediateWithDelay` to show a dialog box instead.
        super.displayImmediateWithDelay(s, delayMillis);
    }

    @Override
    protected void displayImmediateWithDelay(String s, long delayMillis) throws IOException {
        // The delay is turned into whole seconds, rounding up: 2000 ms gives 2, 1500 ms gives 2
        // and 0 ms gives 0. Buttons is 0 here, unlike the callers that pass 1 or 6.
        displayDialogBox("Message", s, 0, (int) Math.ceil(delayMillis / 1000d));
    }

    private char displayDialogBox(String title, String bodyText, int buttons, int timeOutSecs) throws IOException {
        // The title goes in buffer slot 50 and the body rows in slots 51 and up; the device dialog
        // is then told which slots to show.
        _conn.setDisplayBufferedData(50, title);

        String[] rows = _conn.splitForDisplay(bodyText, 6);

        // Find last filled row
        int entriesWithContent = 0;
        // Scans from the end to find the last non-blank row, so trailing blank rows are dropped
        // while blank rows between text rows are kept. For example, rows ["a", "", "b", ""] give 3
        // entries in slots 51–53, and all-blank rows give an empty index array.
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

        // Returns the key character from the device; callers compare it with 'O' or 'Y'.
        char ch = _conn.displayDialogBox(1, 1, buttons, timeOutSecs, 50, bodyIndexes);

        return ch;
    }

    @Override
    protected <T> ListSelectionResponse<T> selectItemFromList(String prompt, List<T> values, List<String> text) throws IOException {
        // Only the first selection is used, as an index into `values`. A completed response with
        // no selections, or any status other than the three tested, yields Completed with a null
        // value, which `selectAuthModeAndAuthenticate` treats as "choose again".
        VCCMultiSelectResponse r = _conn.displayList(prompt, text, 1, 1, 60);
        if (r.getStatus() == VCCMultiSelectResponse.Status.TimedOut) {
            return new ListSelectionResponse<T>(ListSelectionResponse.Status.TimedOut, null);
        } else if (r.getStatus() == VCCMultiSelectResponse.Status.Cancelled) {
            return new ListSelectionResponse<T>(ListSelectionResponse.Status.Cancelled, null);
        } else if (r.getStatus() == VCCMultiSelectResponse.Status.Completed && r.getSelections().size() != 0) {
            return new ListSelectionResponse<T>(ListSelectionResponse.Status.Completed, values.get(r.getSelections().get(0)));
        } else {
            return new ListSelectionResponse<T>(ListSelectionResponse.Status.Completed, null);
        }
    }

    @Override
    protected char selectCopyOrPrint() throws IOException {
        // Returns whatever key character the print/copy graphic screen reports.
        return _conn.waitForKeyPressImmediateGraphic("", 60, 1, VCCProtocol.GraphicButton.PrintAndCopy);
    }

    @Override
    protected String formatSharedAccountName(ExtDeviceIntegrationAPI.SharedAccount account) {
        if (account.isParentAccount()) {
            return account.getParentAccountName();
        } else { // subaccount
            // A sub-account is shown as parent and sub name joined by a backslash, for example
            // "Sales" and "East" give "Sales\East".
            return account.getParentAccountName() + '\\' + account.getSubAccountName();
        }
    }

    @Override
    protected void handleReleaseStationForUser(String userName) throws IOException {
        // The outer loop repeats only from the no-jobs branch when the user answers 'Y'; every
        // path through the job list ends in a return.
        while (true) {

            // List the jobs
            List<ExtDeviceIntegrationAPI.HeldPrintJob> l = getDeviceIntegrationAPI().getHeldPrintJobs(getDeviceId(), userName, -1, -1);

            if (l.size() > 0) {

                // `startTime` is taken just before `getAvailableCredit`, so the 10-second check
                // measures that call; if it was slower, a short message is shown before the next
                // server call.
                long startTime = System.currentTimeMillis();
                // Balance checks are only enabled when there is no fixed login user name, the available
                // credit is not negative and jobs are not charged to a shared account.
                int balanceUnits = 0;
                double availableCredit = getDeviceIntegrationAPI().getAvailableCredit(getDeviceId(), userName, null);
                VCCProtocol.PrintJobListMode mode;
                // `balanceUnits` stays 0 unless there is no auto-login user name, credit is zero
                // or more, and none of the three shared-account charging options is set; only then
                // is the credit converted to price units and balance checks enabled.
                if (StringUtils.isBlank(_authenticationOptions.getAutoLoginUserName()) && availableCredit >= 0) {
                    if (System.currentTimeMillis() - startTime > 10 * 1000) {
                        logger.debug("Slow retrieval of available credit. Display 'Please wait ...' to keep VCC connection alive");
                        displayImmediateWithDelay("Please wait ...", 2000);
                    }
                    ExtDeviceIntegrationAPI.AccountSelectionOptions opts = getDeviceIntegrationAPI().getUserAccountSelectionOptions(userName);
                    if (!opts.isChargeSharedAccountFromList() && !opts.isChargeSharedAccountWithCode() && opts.getAutoChargeToSharedAccount() == null) {
                        mode = VCCProtocol.PrintJobListMode.BalanceChecksEnabled;
                        balanceUnits = _conn.convertCurrencyToPriceUnits(availableCredit);
                    } else {
                        mode = VCCProtocol.PrintJobListMode.BalanceChecksDisabled;
                    }
                } else {
                    mode = VCCProtocol.PrintJobListMode.BalanceChecksDisabled;
                }

                // If > 60 jobs, tell them only the most recent ones will be displayed
                if (l.size() > 60) {
                    int jobsToDisplay = 60;
                    char ch = displayDialogBox("Message", "There are " + l.size() + " jobs awaiting release. " +
                            "Only the " + jobsToDisplay + " most recent jobs will be displayed.", 1, 60);
                    if (ch != 'O') {
                        return;
                    }
                    l = l.subList(0, jobsToDisplay);
                }

                // The buffer index matches each job's position in `l`, so the selection indexes
                // returned by the device can be used directly with `l.get`.
                int i = 0;
                for (ExtDeviceIntegrationAPI.HeldPrintJob job : l) {
                    String jobDesc = formatReleaseJobDescription(job, job.getDocumentName());
                    _conn.loadPrintJobBuffer(i, jobDesc, job.getTotalPages(), _conn.convertCurrencyToPriceUnits(job.getJobCost()));
                    i++;
                }

                while (true) {
                    // Shows buffer entries 0 through `l.size() - 1`, for example 0–59 for 60 jobs.
                    VCCMultiSelectResponse r = _conn.displayPrintJobs(0, l.size() - 1, balanceUnits, mode, 60);
                    if (r.getStatus() == VCCMultiSelectResponse.Status.Completed) {

                        if (r.getSelections().size() > 0) {
                            // Key 'D' cancels every selected job; any other completing key
                            // releases them.
                            if (r.getKeyPressed() == 'D') {
                                // Delete
                                for (Integer selection : r.getSelections()) {
                                    String eventIdToDelete = l.get(selection).getJobEventId();
                                    getDeviceIntegrationAPI().cancelHeldPrintEvent(eventIdToDelete);
                                }
                                displayImmediateWithLongDelay("Deleting selected jobs.");

                                // If fewer jobs were deleted than were listed, the method calls
                                // itself to fetch and show the list again; when that call returns,
                                // this one returns too.
                                if (r.getSelections().size() < l.size()) {
                                    // Didn't delete all jobs, re-list jobs
                                    logger.debug("Didn't delete all jobs, re-display job list.");
                                    handleReleaseStationForUser(userName);
                                }
                            } else {
                                List<String> eventIdsToRelease = new ArrayList<String>();
                                for (Integer selection : r.getSelections()) {
                                    eventIdsToRelease.add(l.get(selection).getJobEventId());
                                }
                                // Only the status part of the result decides the message; the
                                // Integer part is not used.
                                Pair<ExtDeviceIntegrationAPI.ReleaseEventStatus, Integer> rr = getDeviceIntegrationAPI().releaseHeldPrintEvents(getDeviceId(), userName, eventIdsToRelease);
                                switch (rr.get0()) {
                                    case Success:
                                        displayImmediateWithLongDelay("Printing all selected jobs.");
                                        break;

                                    case NotEnoughCredit:
                                        displayImmediateWithDelay("Not enough credit to print all selected jobs.");
                                        break;

                                    default:
                                        displayImmediateWithDelay("Unable to release jobs. Error: " + rr.get0().name());
                                        break;
                                }
                            }
                            return;
                        } else {
                            // Nothing selected, don't allow them to do anything. Pop up text at bottom of the screen
                            displayImmediateWithDelay("Select the jobs to print.");
                            // Allow loop around again to re-display job list
                        }

                    } else {
                        // A timed-out or cancelled job list ends the release screen.
                        return;
                    }
                } // forever

            } else {
                // No print jobs
                char ch = displayDialogBox("No print jobs", "Do you want to re-check for new jobs?", 6, 60);
                // Only 'Y' from the six-button dialog fetches the job list again; any other key
                // returns.
                if (ch == 'Y') {
                    continue; // Redisplay jobs
                } else {
                    return;
                }
            }

        } // Forever
    }

    @Override
    protected void handleUserSelfAssociation(String cardNumber) throws IOException {
        // Any answer other than 'Y', including what a timeout returns, leaves the card
        // unassociated.
        char ch = displayDialogBox("Unknown card", "Associate with existing user?", 6, 60);
        if (ch != 'Y') {
            return;
        }

        associateCard(cardNumber);

    }
}
