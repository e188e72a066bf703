/*
 * Reads a command name and its arguments from the command line and forwards each command to the
 * local application server through a ServerCommandProxy, printing either the result or a fixed
 * status line on standard output. main first obtains the shared ServerConfig and stores it in the
 * static _config field. It then builds one proxy against localhost with the configured port and
 * admin password, and dispatches on args[0] in one large switch. Small helpers check argument
 * counts, validate booleans and files, and format output. usage prints the full help text and ends
 * the process with status 1, so every failed check stops main at that point.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.boot.ConfigException;
import biz.brarorex.pcng.ldap.LdapTool;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.papercut.server.snmp.SNMPTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * A client command line tool to interact with the local PaperCut server.
 */
public class ServerCommand {

    /**
     * Set once in main before any command runs. It supplies the port and admin password for the
     * proxy and, for generate-printer-qr-codes, the install home used to resolve relative output
     * folders. It stays null when only help is requested, because the help branch never loads the
     * config.
     */
    private static ServerConfig _config;

    /**
     * Only static entry points exist, so instances are never created.
     */
    private ServerCommand() {}

    /**
     * The first argument selects the command and the rest are that command's arguments, so the
     * counts passed to checkArgCount include the command name itself. A case that finishes
     * normally leaves exit status 0. Every reported failure ends with status 1, because usage,
     * both catch blocks and the explicit failure paths all call System.exit(1).
     */
    public static void main(String[] args) {
        // Without arguments there is no command to dispatch. usage exits with status 1, so the
        // return after it is never reached at run time.
        if (args.length == 0) {
            usage("Missing required COMMAND argument.");
            return;
        }

        // Help is handled before the config is loaded, so it works without the rights the config
        // load needs. usage still ends with exit status 1, the same status as an error.
        if (args[0].equals("-h") || args[0].equals("--help")) {
            usage();
        } else {
            try {
                _config = ServerConfig.getInstance();
            } catch (ConfigException e) {
                System.err.println("Error: Access denied. (insufficient rights)\n");
                // SystemUtils.IS_OS_WINDOWS picks the Administrator wording on Windows and a
                // generic privileges line elsewhere. Both branches end at the same exit.
                if (SystemUtils.IS_OS_WINDOWS) {
                    System.err.println("    This command must be run with appropriated elevated privileges.");
                    System.err.println("    Did you run the command as Administrator or equivalent?\n");
                } else {
                    System.err.println("    This command must be run with appropriate privileges.\n");
                }
                System.exit(1);
            }

            // Each run creates exactly one proxy, bound to the local host. The port and the raw
            // admin password both come from _config, so this line depends on the successful load
            // above.
            ServerCommandProxy serverProxy =
                    new ServerCommandProxy("localhost", _config.getServerPort(), _config.getAdminPasswordRaw());

            // Everything inside this try shares the two catch blocks at its end. A positional read
            // past the end of args becomes an ArrayIndexOutOfBoundsException with its own message.
            // Any other exception, including parse failures from Double.parseDouble and
            // Integer.parseInt, is printed with an Error prefix and exit status 1.
            try {

                // Several locals (account, b, adjustment, balance, disableMins, success) are
                // declared in one unbraced case and reassigned in later ones, because a switch
                // body is a single scope in Java. Moving the declaring case below its users, or
                // wrapping it in braces, would stop the later cases from compiling. Cases that
                // declare names used again elsewhere, such as offset, list, username or
                // enoughCredit, wrap themselves in braces to keep them separate.
                switch (args[0]) {

                    case "user-exists":
                        // An args length of 2 means exactly one user argument, as in
                        // server-command user-exists alice. Any other count prints usage and exits
                        // before the proxy is called.
                        checkArgCount(args, 2);
                        // outputBoolean turns the proxy's answer into the literal TRUE or FALSE
                        // line that scripts can compare against.
                        outputBoolean(serverProxy.isUserExists(args[1]));
                        break;

                    case "get-user-property":
                        // Takes exactly the user name and the property name. The proxy's return
                        // value is printed as-is through println.
                        checkArgCount(args, 3);
                        System.out.println(serverProxy.getUserProperty(args[1], args[2]));
                        break;

                    case "clear-user-advanced-printer-settings":
                        checkArgCount(args, 2);
                        // The success line is printed only after the proxy call returns. If the
                        // call throws, the outer catch prints the error instead and the process
                        // exits with status 1.
                        serverProxy.clearUserAdvancedPrinterSettings(args[1]);
                        commandSuccess();
                        break;

                    case "get-user-account-balance":
                        // Takes one or two user arguments: the user name and an optional account
                        // name.
                        checkArgCount(args, 2, 3);
                        // An omitted account becomes the empty string, which the help text
                        // describes as asking for the total balance.
                        String account = (args.length == 3) ? args[2] : "";
                        double b = serverProxy.getUserAccountBalance(args[1], account);
                        // Balances print with five decimal places and the platform line ending, so
                        // 12.5 shows as 12.50000.
                        System.out.printf("%.5f%n", b);
                        break;

                    case "get-shared-account-account-balance":
                        checkArgCount(args, 2);
                        // Reuses b, declared in the previous case, and prints it in the same
                        // five-decimal format.
                        b = serverProxy.getSharedAccountAccountBalance(args[1]);
                        System.out.printf("%.5f%n", b);
                        break;

                    case "set-user-property":
                        // Takes three user arguments: user name, property and value. All three are
                        // passed through unchanged as strings.
                        checkArgCount(args, 4);
                        serverProxy.setUserProperty(args[1], args[2], args[3]);
                        commandSuccess();
                        break;

                    case "adjust-user-account-balance":
                        // Takes three or four user arguments: user name, adjustment, comment and
                        // an optional account name.
                        checkArgCount(args, 4, 5);
                        // The adjustment is parsed before the proxy call. A non-numeric value such
                        // as 1,5 throws NumberFormatException and reaches the outer catch without
                        // contacting the server.
                        double adjustment = Double.parseDouble(args[2]);
                        // account was declared in get-user-account-balance. An omitted account is
                        // again sent as the empty string.
                        account = (args.length == 5) ? args[4] : "";
                        serverProxy.adjustUserAccountBalance(
                                args[1], adjustment, args[3], account);
                        commandSuccess();
                        break;

                    // Braces limit enoughCredit to this case, so the next case can declare its own
                    // variable with the same name.
                    case "adjust-user-account-balance-if-available": {
                        checkArgCount(args, 4, 5);
                        adjustment = Double.parseDouble(args[2]);
                        account = (args.length == 5) ? args[4] : "";
                        // The proxy reports whether the adjustment was applied. That answer is
                        // printed as TRUE or FALSE instead of the generic success line.
                        boolean enoughCredit =
                                serverProxy.adjustUserAccountBalanceIfAvailable(
                                        args[1], adjustment, args[3], account);
                        outputBoolean(enoughCredit);
                        break;
                    }

                    case "adjust-user-account-balance-if-available-leave-remaining": {
                        // Takes four or five user arguments: user name, adjustment, amount to
                        // leave, comment and an optional account.
                        checkArgCount(args, 5, 6);
                        adjustment = Double.parseDouble(args[2]);
                        // Both amounts are parsed before the call. For example, an adjustment of
                        // -5 with leave-remaining 2 sends -5.0 and 2.0, with the comment taken
                        // from args[4] and the account from args[5].
                        double leaveRemaining = Double.parseDouble(args[3]);
                        account = (args.length == 6) ? args[5] : "";
                        boolean enoughCredit =
                                serverProxy.adjustUserAccountBalanceIfAvailableLeaveRemaining(
                                        args[1], adjustment, leaveRemaining, args[4], account);
                        outputBoolean(enoughCredit);
                        break;
                    }

                    case "adjust-user-account-balance-by-group":
                        // Same argument layout as adjust-user-account-balance, except that the
                        // first argument names a group.
                        checkArgCount(args, 4, 5);
                        adjustment = Double.parseDouble(args[2]);
                        account = (args.length == 5) ? args[4] : "";
                        serverProxy.adjustUserAccountBalanceByGroup(
                                args[1], adjustment, args[3], account);
                        // Prints the background notice instead of the success line, since this
                        // call only starts the group-wide work.
                        commandBackgrounded();
                        break;

                    case "adjust-user-account-balance-by-group-up-to":
                        // Takes five or six entries counting the command: group, adjustment,
                        // limit, comment and an optional account.
                        checkArgCount(args, 5, 6);
                        adjustment = Double.parseDouble(args[2]);
                        // The limit follows the adjustment on the command line. With arguments
                        // staff 10 50 topup, the adjustment is 10.0, the limit is 50.0 and topup
                        // is the comment.
                        double limit = Double.parseDouble(args[3]);
                        account = (args.length == 6) ? args[5] : "";
                        serverProxy.adjustUserAccountBalanceByGroupUpTo(
                                args[1], adjustment, limit, args[4], account);
                        commandBackgrounded();
                        break;

                    case "set-user-account-balance":
                        checkArgCount(args, 4, 5);
                        // balance is declared here and reused further down the switch by
                        // set-shared-account-account-balance.
                        double balance = Double.parseDouble(args[2]);
                        account = (args.length == 5) ? args[4] : "";
                        serverProxy.setUserAccountBalance(args[1], balance, args[3], account);
                        commandSuccess();
                        break;

                    case "set-user-account-balance-by-group":
                        checkArgCount(args, 4, 5);
                        // The balance is parsed inline in the call below. Java evaluates call
                        // arguments first, so a parse failure still happens before the proxy
                        // method runs.
                        account = (args.length == 5) ? args[4] : "";
                        serverProxy.setUserAccountBalanceByGroup(
                                args[1], Double.parseDouble(args[2]), args[3], account);
                        commandSuccess();
                        break;

                    case "reset-user-counts":
                        // Takes the user name and the name recorded as having reset the counts. No
                        // status line is printed, so success shows only as empty output and exit
                        // status 0.
                        checkArgCount(args, 3);
                        serverProxy.resetUserCounts(args[1], args[2]);
                        break;

                    case "re-apply-initial-user-settings":
                        checkArgCount(args, 2);
                        // Like reset-user-counts, prints nothing when the call returns.
                        serverProxy.reapplyInitialUserSettings(args[1]);
                        break;

                    case "disable-printing-for-user":
                        checkArgCount(args, 3);
                        // The minutes are parsed as an int; the help text documents -1 as
                        // disabling indefinitely. A fractional value such as 1.5 fails to parse
                        // and goes to the outer catch.
                        int disableMins = Integer.parseInt(args[2]);
                        serverProxy.disablePrintingForUser(args[1], disableMins);
                        commandSuccess();
                        break;

                    case "disable-shared-account":
                        checkArgCount(args, 3);
                        // Reuses disableMins from the previous case, with the same integer
                        // parsing.
                        disableMins = Integer.parseInt(args[2]);
                        serverProxy.disableSharedAccount(args[1], disableMins);
                        commandSuccess();
                        break;

                    case "add-new-user":
                        // The username is forwarded exactly as given.
                        checkArgCount(args, 2);
                        serverProxy.addNewUser(args[1]);
                        commandSuccess();
                        break;

                    case "rename-user":
                        // Takes the current name first and the new name second.
                        checkArgCount(args, 3);
                        serverProxy.renameUserAccount(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "delete-existing-user":
                        // The optional third argument is a flag word, not a boolean.
                        checkArgCount(args, 2, 3);
                        // Only the exact, case-sensitive text permanently-redact-user-data turns
                        // redaction on. Any other third argument passes the count check and is
                        // treated as false.
                        boolean redactUserData =
                                (args.length > 2) && args[2].equals("permanently-redact-user-data");
                        serverProxy.deleteExistingUser(args[1], redactUserData);
                        commandSuccess();
                        break;

                    case "add-new-internal-user": {
                        // Takes between two and seven user arguments. Username and password are
                        // required; the rest are positional, so a card ID can only be given if
                        // full name and email appear before it.
                        checkArgCount(args, 3, 8);

                        String username = args[1];
                        String password = args[2];
                        // Each missing optional field is sent as the empty string. With args of
                        // length 4, only fullName is set, and email, cardId and pin stay empty.
                        String fullName = ((args.length > 3) ? args[3] : "");
                        String email = ((args.length > 4) ? args[4] : "");
                        String cardId = ((args.length > 5) ? args[5] : "");
                        String pin = ((args.length > 6) ? args[6] : "");
                        // Boolean.parseBoolean accepts true in any letter case and treats every
                        // other text, including yes or 1, as false. Without an eighth entry no
                        // email is requested.
                        boolean sendEmail = args.length > 7 && Boolean.parseBoolean(args[7]);

                        serverProxy.addNewInternalUser(
                                username, password, fullName, email, cardId, pin, sendEmail);
                        commandSuccess();
                        // The extra notice follows the success line only when an email was
                        // requested.
                        if (sendEmail) {
                            System.out.println("A user creation email will be sent to the provided email shortly.");
                        }
                        break;
                    }

                    case "look-up-user-name-by-id-no": {
                        checkArgCount(args, 2);
                        // The proxy result is printed directly. The help text says an empty line
                        // appears when no match is found.
                        String userName = serverProxy.lookUpUserNameByIDNo(args[1]);
                        System.out.println(userName);
                        break;
                    }

                    case "look-up-user-name-by-card-no": {
                        checkArgCount(args, 2);
                        // Same flow as the ID-number lookup, keyed by card number.
                        String userName = serverProxy.lookUpUserNameByCardNo(args[1]);
                        System.out.println(userName);
                        break;
                    }

                    case "look-up-user-name-by-email": {
                        checkArgCount(args, 2);
                        // Same flow, keyed by email address.
                        String userName = serverProxy.lookUpUserNameByEmail(args[1]);
                        System.out.println(userName);
                        break;
                    }

                    case "look-up-user-name-by-secondary-user-name": {
                        checkArgCount(args, 2);
                        // Same flow, keyed by secondary user name.
                        String userName = serverProxy.lookUpUserNameBySecondaryUserName(args[1]);
                        System.out.println(userName);
                        break;
                    }

                    case "look-up-user-name-by-full-name": {
                        checkArgCount(args, 2);
                        // A full name may match several users, so this lookup returns a Vector
                        // rather than a single name.
                        Vector<String> userNames = serverProxy.lookUpUsersByFullName(args[1]);
                        // Names are joined with the platform line separator, giving one per line.
                        // An empty result joins to the empty string and prints a single empty
                        // line.
                        System.out.println(StringUtils.join(userNames.iterator(), SystemUtils.LINE_SEPARATOR));
                        break;
                    }

                    case "generate-scheduled-report": {
                        // Takes the report title and the save location.
                        checkArgCount(args, 3);
                        serverProxy.generateScheduledReport(args[1], args[2]);
                        // The location echoed back is the argument as typed, not a resolved path.
                        System.out.println("Successfully generated report in " + args[2]);
                        break;
                    }

                    case "add-user-to-group":
                        // Takes the user name first, then the group name.
                        checkArgCount(args, 3);
                        serverProxy.addUserToGroup(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "remove-user-from-group":
                        // Same argument order as add-user-to-group.
                        checkArgCount(args, 3);
                        serverProxy.removeUserFromGroup(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "add-admin-access-user":
                        // Takes a single user name. The success line appears only if the proxy
                        // call returns without throwing.
                        checkArgCount(args, 2);
                        serverProxy.addAdminAccessUser(args[1]);
                        commandSuccess();
                        break;

                    case "remove-admin-access-user":
                        // Mirrors add-admin-access-user.
                        checkArgCount(args, 2);
                        serverProxy.removeAdminAccessUser(args[1]);
                        commandSuccess();
                        break;

                    case "add-admin-access-group":
                        // Takes a single group name.
                        checkArgCount(args, 2);
                        serverProxy.addAdminAccessGroup(args[1]);
                        commandSuccess();
                        break;

                    case "remove-admin-access-group":
                        // Mirrors add-admin-access-group.
                        checkArgCount(args, 2);
                        serverProxy.removeAdminAccessGroup(args[1]);
                        commandSuccess();
                        break;

                    case "set-user-account-selection-auto-select-shared-account":
                        // Takes three user arguments: the user, the shared account name and the
                        // charge-personal flag.
                        checkArgCount(args, 4);
                        // The flag is read with Boolean.parseBoolean, so any text other than true
                        // (in any case) becomes false without an error.
                        serverProxy.setUserAccountSelectionAutoSelectSharedAccount(
                                args[1], args[2], Boolean.parseBoolean(args[3]));
                        commandSuccess();
                        break;

                    case "set-user-account-selection-auto-charge-personal":
                        checkArgCount(args, 2, 3);
                        // When the optional second argument is present it is parsed as the popup
                        // flag. Otherwise false is sent, matching the default in the help text.
                        if (args.length > 2) {
                            serverProxy.setUserAccountSelectionAutoChargePersonal(
                                    args[1], Boolean.parseBoolean(args[2]));
                        } else {
                            serverProxy.setUserAccountSelectionAutoChargePersonal(
                                    args[1], false);
                        }
                        commandSuccess();
                        break;

                    case "set-user-account-selection-standard-popup":
                        // Takes six or seven user arguments: the user, five boolean flags and an
                        // optional default shared account.
                        checkArgCount(args, 7, 8);
                        // Unlike the advanced popup case, these flags are not validated, so a typo
                        // such as ture silently becomes false. An omitted default shared account
                        // is sent as null, not as an empty string.
                        serverProxy.setUserAccountSelectionStandardPopup(
                                args[1],
                                Boolean.parseBoolean(args[2]),
                                Boolean.parseBoolean(args[3]),
                                Boolean.parseBoolean(args[4]),
                                Boolean.parseBoolean(args[5]),
                                Boolean.parseBoolean(args[6]),
                                (args.length > 7 ? args[7] : null));
                        commandSuccess();
                        break;

                    case "set-user-account-selection-advanced-popup":
                        checkArgCount(args, 4, 5);
                        // checkBoolean rejects anything other than true or false (ignoring case)
                        // for the two flags, printing usage and exiting. Boolean.parseBoolean
                        // below therefore only sees valid values.
                        checkBoolean(args[2], args[3]);
                        serverProxy.setUserAccountSelectionAdvancedPopup(
                                args[1],
                                Boolean.parseBoolean(args[2]),
                                Boolean.parseBoolean(args[3]),
                                (args.length > 4 ? args[4] : null));
                        commandSuccess();
                        break;

                    case "list-user-accounts": {
                        // Allows one optional argument, which this case never reads.
                        checkArgCount(args, 1, 2);

                        // offset counts the names already printed. It is sent with each request so
                        // the next page starts after them.
                        int offset = 0;
                        // Pages of 1000 names keep each proxy response bounded.
                        final int batchSize = 1000;
                        Vector<String> list;
                        // Each batch is printed as soon as it arrives, and a batch shorter than
                        // batchSize ends the loop. With 2500 accounts the calls use offsets 0,
                        // 1000 and 2000 and stop after the 500-name batch. With exactly 2000
                        // accounts, a third call returns nothing and prints one empty line.
                        do {
                            list = serverProxy.listUserAccounts(offset, batchSize);
                            // Advancing by the returned size rather than by batchSize keeps the
                            // offset correct when a batch comes back short.
                            offset += list.size();
                            System.out.println(StringUtils.join(list.iterator(), SystemUtils.LINE_SEPARATOR));
                        } while (list.size() == batchSize);

                        // The success line is printed after the last batch, so it follows the
                        // listing on standard output.
                        commandSuccess();
                        break;
                    }
                    case "list-deleted-users": {
                        // Exactly two user arguments are required, even though either may be 0 to
                        // mean no filter.
                        checkArgCount(args, 3);
                        int offset = 0;
                        // Deleted-user pages hold 200 entries, fewer than the other listings.
                        final int batchSize = 200;
                        // A date of "0" means that date filter is not applied.
                        if (args.length > 1) {
                            // args[1] is the before date and args[2] the after date, per the help
                            // text. The count check above guarantees both exist, so the
                            // surrounding length test always passes here.
                            if (args[1].equals("0")) {
                                args[1] = "";
                            }
                            if (args[2].equals("0")) {
                                args[2] = "";
                            }
                        }
                        Vector<String> list;
                        do {
                            // Both date strings are sent as given, apart from the 0 conversion.
                            // The help text shows a yyyy-MM-ddTHH:mm form, but this code does not
                            // check it.
                            list = serverProxy.listDeletedUsers(args[1], args[2], offset, batchSize);
                            offset += list.size();
                            System.out.println(StringUtils.join(list.iterator(), SystemUtils.LINE_SEPARATOR));
                        } while (list.size() == batchSize);
                        // No success line follows the listing.
                        break;
                    }

                    case "get-total-users":
                        // No count check is done here, so extra arguments are ignored.
                        System.out.println(serverProxy.getTotalUsers());
                        break;

                    case "list-shared-accounts": {
                        // Takes no arguments. The loop below follows the same paging and stop rule
                        // as list-user-accounts.
                        checkArgCount(args, 1);

                        int offset = 0;
                        final int batchSize = 1000;
                        Vector<String> list;
                        do {
                            list = serverProxy.listSharedAccounts(offset, batchSize);
                            offset += list.size();
                            System.out.println(
                                    StringUtils.join(list.iterator(), SystemUtils.LINE_SEPARATOR));
                        } while (list.size() == batchSize);
                        break;
                    }

                    case "list-user-shared-accounts": {
                        // Takes a user name plus an optional flag.
                        checkArgCount(args, 2, 3);

                        int offset = 0;
                        final int batchSize = 1000;
                        // The flag is false when omitted. When given, it is true only for the text
                        // true in any case.
                        boolean ignoreAccountMode = args.length >= 3 && Boolean.parseBoolean(args[2]);
                        Vector<String> list;
                        do {
                            // The user name and flag are sent again with every page, so each
                            // request is complete on its own.
                            list = serverProxy.listUserSharedAccounts(args[1], offset, batchSize, ignoreAccountMode);
                            offset += list.size();
                            System.out.println(StringUtils.join(list.iterator(), SystemUtils.LINE_SEPARATOR));
                        } while (list.size() == batchSize);
                        break;
                    }

                    case "shared-account-exists": {
                        checkArgCount(args, 2);
                        // Prints TRUE or FALSE for an account looked up by name.
                        outputBoolean(serverProxy.isSharedAccountExists(args[1]));
                        break;
                    }
                    case "shared-account-exists-by-id":
                        checkArgCount(args, 2);
                        // Same output as shared-account-exists, looked up by the account ID string
                        // as typed.
                        outputBoolean(serverProxy.isSharedAccountExistsById(args[1]));
                        break;

                    case "child-shared-account-exists-by-pin": {
                        checkArgCount(args, 3);
                        // Takes the parent PIN first, then the sub PIN.
                        outputBoolean(serverProxy.childSharedAccountExistsByPin(args[1], args[2]));
                        break;
                    }
                    case "get-shared-account-property":
                        checkArgCount(args, 3);
                        // The property value is printed with println.
                        System.out.println(serverProxy.getSharedAccountProperty(args[1], args[2]));
                        break;

                    case "set-shared-account-property":
                        checkArgCount(args, 4);
                        // Takes the account name, property and value, all passed as strings. The
                        // help text notes that any boolean value other than true counts as false.
                        serverProxy.setSharedAccountProperty(args[1], args[2], args[3]);
                        commandSuccess();
                        break;

                    case "set-shared-account-property-by-id":
                        checkArgCount(args, 4);
                        // Same as set-shared-account-property, except that the first argument is
                        // an account ID.
                        serverProxy.setSharedAccountPropertyById(args[1], args[2], args[3]);
                        commandSuccess();
                        break;

                    case "adjust-shared-account-account-balance":
                        checkArgCount(args, 4);
                        // Reuses adjustment from the user balance cases. Shared accounts take no
                        // optional account argument, so exactly three user arguments are needed.
                        adjustment = Double.parseDouble(args[2]);
                        serverProxy.adjustSharedAccountAccountBalance(args[1], adjustment, args[3]);
                        commandSuccess();
                        break;

                    case "set-shared-account-account-balance":
                        checkArgCount(args, 4);
                        // Reuses balance from set-user-account-balance.
                        balance = Double.parseDouble(args[2]);
                        serverProxy.setSharedAccountAccountBalance(args[1], balance, args[3]);
                        commandSuccess();
                        break;

                    case "add-new-shared-account":
                        checkArgCount(args, 2);
                        // Takes a single account name.
                        serverProxy.addNewSharedAccount(args[1]);
                        commandSuccess();
                        break;

                    case "rename-shared-account":
                        checkArgCount(args, 3);
                        // Takes the current name, then the new name. The help text uses a
                        // backslash to address a sub-account.
                        serverProxy.renameSharedAccount(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "rename-shared-account-by-id":
                        checkArgCount(args, 3);
                        // Takes the account ID, then the new name.
                        serverProxy.renameSharedAccountById(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "delete-existing-shared-account":
                        checkArgCount(args, 2);
                        // Takes a single account name.
                        serverProxy.deleteExistingSharedAccount(args[1]);
                        commandSuccess();
                        break;

                    case "add-shared-account-access-user":
                        checkArgCount(args, 3);
                        // Takes the account name first, then the user name.
                        serverProxy.addSharedAccountAccessUser(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "add-shared-account-access-group":
                        checkArgCount(args, 3);
                        // Takes the account name first, then the group name.
                        serverProxy.addSharedAccountAccessGroup(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "list-printer-access-groups": {
                        // Takes the server name and the printer name.
                        checkArgCount(args, 3);
                        Vector<String> groups =
                                serverProxy.listPrinterAccessGroups(args[1], args[2]);
                        // The groups print one per line, using the same join as the other
                        // listings.
                        System.out.println(
                                StringUtils.join(groups.iterator(), SystemUtils.LINE_SEPARATOR));
                        break;
                    }

                    case "remove-shared-account-access-user":
                        checkArgCount(args, 3);
                        serverProxy.removeSharedAccountAccessUser(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "remove-shared-account-access-group":
                        checkArgCount(args, 3);
                        serverProxy.removeSharedAccountAccessGroup(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "set-printer-restricted-access":
                        checkArgCount(args, 4);
                        // success is declared here and reused later by save-thread-snapshot.
                        boolean success = serverProxy.setPrinterRestrictedAccess(args[1], args[2], args[3]);
                        outputBoolean(success);
                        // The success line is printed whatever the boolean is, so the output is
                        // TRUE or FALSE followed by the success line.
                        commandSuccess();
                        break;

                    case "get-printer-property":
                        checkArgCount(args, 4);
                        System.out.println(
                                serverProxy.getPrinterProperty(args[1], args[2], args[3]));
                        break;

                    case "set-printer-property":
                        // Takes four user arguments: server, printer, property and value.
                        checkArgCount(args, 5);
                        // This one property is rejected before any proxy call. The match ignores
                        // case, so EXT-DEVICE.DOC-PROC.ENABLED is refused too.
                        if ("ext-device.doc-proc.enabled".equalsIgnoreCase(args[3])) {
                            System.err.println(
                                    "Enabling/disabling DocProc on device over server command is not supported.");
                            System.exit(1);
                            // System.exit does not return normally, but the compiler cannot know
                            // that. The break keeps the code from falling through to
                            // setPrinterProperty as far as the language is concerned.
                            break;
                        }

                        serverProxy.setPrinterProperty(args[1], args[2], args[3], args[4]);
                        commandSuccess();
                        break;

                    case "apply-device-settings":
                        // Takes a single device name. The help text ties this command to changes
                        // made with set-printer-property.
                        checkArgCount(args, 2);
                        serverProxy.applyDeviceSettings(args[1]);
                        commandSuccess();
                        break;

                    case "get-printer-snmpv3":
                        // Takes the server and printer name. The returned configuration text is
                        // printed as-is.
                        checkArgCount(args, 3);
                        System.out.println(serverProxy.getPrinterSnmpv3(args[1], args[2]));
                        break;

                    case "get-device-snmpv3":
                        // Takes a single device name.
                        checkArgCount(args, 2);
                        System.out.println(serverProxy.getDeviceSnmpv3(args[1]));
                        break;

                    case "enable-printer-snmpv3":
                        // Takes seven or eight user arguments. The context name is the optional
                        // one, and it sits in third position when present.
                        checkArgCount(args, 8, 9);
                        if (args.length == 9) {
                            // With nine entries the arguments map in order: server, printer,
                            // context, user, auth password, privacy password, auth protocol,
                            // privacy protocol.
                            serverProxy.enablePrinterSnmpv3(
                                    args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
                        } else {
                            // With eight entries the context is absent. An empty string is
                            // inserted after the printer name and the remaining arguments shift up
                            // one slot, so args[3] becomes the user name instead of the context.
                            serverProxy.enablePrinterSnmpv3(
                                    args[1], args[2], "", args[3], args[4], args[5], args[6], args[7]);
                        }
                        commandSuccess();
                        break;

                    case "enable-device-snmpv3":
                        // Takes six or seven user arguments. As with printers, the context name is
                        // the optional one.
                        checkArgCount(args, 7, 8);
                        if (args.length == 8) {
                            // With eight entries the order is device, context, user, auth
                            // password, privacy password, auth protocol, privacy protocol.
                            serverProxy.enableDeviceSnmpv3(
                                    args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
                        } else {
                            // With seven entries an empty context is inserted right after the
                            // device name, and the other arguments move up one position.
                            serverProxy.enableDeviceSnmpv3(
                                    args[1], "", args[2], args[3], args[4], args[5], args[6]);
                        }
                        commandSuccess();
                        break;

                    case "disable-printer-snmpv3":
                        // Takes the server and printer name.
                        checkArgCount(args, 3);
                        serverProxy.disablePrinterSnmpv3(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "disable-device-snmpv3":
                        // Takes a single device name.
                        checkArgCount(args, 2);
                        serverProxy.disableDeviceSnmpv3(args[1]);
                        commandSuccess();
                        break;

                    case "list-printers": {
                        // Takes an optional device type filter.
                        checkArgCount(args, 1, 2);

                        int offset = 0;
                        final int batchSize = 1000;
                        Vector<String> list;
                        do {
                            // The filter is the same on every pass. Without an argument, all is
                            // sent, which the help text describes as printers and devices
                            // together.
                            String filter = args.length > 1 ? args[1]: "all";
                            list = serverProxy.listPrinters(offset, batchSize, filter);
                            offset += list.size();
                            System.out.println(
                                    StringUtils.join(list.iterator(), SystemUtils.LINE_SEPARATOR));
                        } while (list.size() == batchSize);
                        break;
                    }

                    case "set-printer-cost-simple": {
                        checkArgCount(args, 4);
                        // The cost is the third user argument and must parse as a double; for
                        // example, 0.10 sends 0.1.
                        double costPerPage = Double.parseDouble(args[3]);
                        serverProxy.setPrinterCostSimple(args[1], args[2], costPerPage);
                        commandSuccess();
                        break;
                    }

                    case "get-printer-cost-simple": {
                        checkArgCount(args, 3);
                        double costPerPage = serverProxy.getPrinterCostSimple(args[1], args[2]);
                        // Printed with five decimals like the balances, so 0.1 shows as 0.10000.
                        System.out.printf("%.5f%n", costPerPage);
                        break;
                    }

                    case "reset-printer-counts":
                        // Takes the server, the printer and the name to record as having reset the
                        // counts.
                        checkArgCount(args, 4);
                        serverProxy.resetPrinterCounts(args[1], args[2], args[3]);
                        commandSuccess();
                        break;

                    case "add-printer-group":
                        checkArgCount(args, 4);
                        // Takes the server, the printer and one group name, which is added to the
                        // existing membership.
                        serverProxy.addPrinterGroup(args[1], args[2], args[3]);
                        commandSuccess();
                        break;

                    case "set-printer-groups":
                        checkArgCount(args, 4);
                        // Takes the server, the printer and a comma-separated list that replaces
                        // the existing membership.
                        serverProxy.setPrinterGroups(args[1], args[2], args[3]);
                        commandSuccess();
                        break;

                    case "enable-printer":
                        checkArgCount(args, 3);
                        // Takes the server and printer name.
                        serverProxy.enablePrinter(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "disable-printer":
                        // Takes the server, printer and minutes. Here the minutes sit in args[3],
                        // unlike disable-printing-for-user, where they are in args[2].
                        checkArgCount(args, 4);
                        disableMins = Integer.parseInt(args[3]);
                        serverProxy.disablePrinter(args[1], args[2], disableMins);
                        commandSuccess();
                        break;

                    case "delete-printer":
                        checkArgCount(args, 3);
                        // Takes the server and printer name.
                        serverProxy.deletePrinter(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "rename-printer": {
                        checkArgCount(args, 5);
                        // Takes the old server, old printer, new server and new printer, in that
                        // order.
                        serverProxy.renamePrinter(args[1], args[2], args[3], args[4]);
                        commandSuccess();
                        break;
                    }

                    case "add-printer-access-group": {
                        checkArgCount(args, 4);
                        // Takes the server, printer and group name.
                        serverProxy.addPrinterAccessGroup(args[1], args[2], args[3]);
                        commandSuccess();
                        break;
                    }

                    case "remove-printer-access-group": {
                        checkArgCount(args, 4);
                        // Same argument order as add-printer-access-group.
                        serverProxy.removePrinterAccessGroup(args[1], args[2], args[3]);
                        commandSuccess();
                        break;
                    }

                    case "add-new-group":
                        // Takes a single group name.
                        checkArgCount(args, 2);
                        serverProxy.addNewGroup(args[1]);
                        commandSuccess();
                        break;

                    case "sync-group": {
                        // Takes a single group name.
                        checkArgCount(args, 2);
                        serverProxy.syncGroup(args[1]);
                        commandSuccess();
                        break;
                    }

                    case "list-user-groups": {
                        // Takes no arguments. Pages through groups 1000 at a time until a short
                        // batch arrives.
                        checkArgCount(args, 1);

                        int offset = 0;
                        final int batchSize = 1000;
                        Vector<String> list;
                        do {
                            list = serverProxy.listUserGroups(offset, batchSize);
                            offset += list.size();
                            System.out.println(StringUtils.join(list.iterator(), SystemUtils.LINE_SEPARATOR));
                        } while (list.size() == batchSize);
                        break;
                    }

                    case "remove-group": {
                        // Takes a single group name.
                        checkArgCount(args, 2);
                        serverProxy.removeGroup(args[1]);
                        commandSuccess();
                        break;
                    }

                    case "get-user-groups": {
                        checkArgCount(args, 2);
                        // Returns all groups for one user in a single call, without paging.
                        Vector<String> groups = serverProxy.getUserGroups(args[1]);
                        System.out.println(StringUtils.join(groups.iterator(), SystemUtils.LINE_SEPARATOR));
                        break;
                    }

                    case "get-group-members": {
                        checkArgCount(args, 2);

                        int offset = 0;
                        final int batchSize = 1000;
                        // Equivalent to the do-while loops above, written as an endless loop with
                        // an explicit exit. The group name is sent with each page.
                        while (true) {
                            Vector<String> groups = serverProxy.getGroupMembers(args[1], offset, batchSize);
                            offset += groups.size();
                            System.out.println(StringUtils.join(groups.iterator(), SystemUtils.LINE_SEPARATOR));
                            // The loop stops when a page is not full. A member count that is an
                            // exact multiple of 1000 therefore costs one extra empty call and
                            // prints one empty line.
                            if (groups.size() != batchSize) {
                                break;
                            }
                        }
                        break;
                    }

                    case "group-exists":
                        checkArgCount(args, 2);
                        // Prints TRUE or FALSE.
                        outputBoolean(serverProxy.isGroupExists(args[1]));
                        break;

                    case "set-group-quota":
                        // Takes four user arguments: group, amount, period and maximum
                        // accumulation.
                        checkArgCount(args, 5);
                        // The amount comes from args[2] and the maximum accumulation from args[4].
                        // The period in args[3] stays a string such as WEEKLY.
                        double quotaAmount = Double.parseDouble(args[2]);
                        double quotaMaxAccum = Double.parseDouble(args[4]);
                        serverProxy.setGroupQuota(
                                args[1], quotaAmount, args[3], quotaMaxAccum);
                        commandSuccess();
                        break;

                    case "get-group-quota": {
                        checkArgCount(args, 2);
                        Hashtable<String, Object> quotas = serverProxy.getGroupQuota(args[1]);
                        // Each entry prints as key : value, in the Hashtable's iteration order,
                        // which is unspecified.
                        for (Map.Entry<String, Object> e : quotas.entrySet()) {
                            System.out.println(e.getKey() + " : " + e.getValue().toString());
                        }
                        break;
                    }

                    case "use-card":
                        // Takes the user name first, then the card number. The proxy result is
                        // printed directly.
                        checkArgCount(args, 3);
                        System.out.println(serverProxy.useCard(args[1], args[2]));
                        break;

                    case "get-task-status": {
                        checkArgCount(args, 1);
                        // Fetches the status once, so the completion flag and the message printed
                        // below come from the same snapshot.
                        ServerCommandProxy.TaskStatus ts = serverProxy.getTaskStatus();
                        System.out.print("COMPLETED: ");
                        if (ts.isCompleted()) {
                            System.out.println("TRUE");
                        } else {
                            System.out.println("FALSE");
                        }

                        System.out.print("MESSAGE: ");
                        System.out.println(ts.getMessage());
                        break;
                    }

                    case "is-task-complete": {
                        checkArgCount(args, 1);
                        // Prints only the completion flag, from the same kind of status call that
                        // get-task-status uses.
                        ServerCommandProxy.TaskStatus ts = serverProxy.getTaskStatus();
                        outputBoolean(ts.isCompleted());
                        break;
                    }

                    case "perform-online-backup":
                        // Takes no arguments. The success line only confirms that the call
                        // returned.
                        checkArgCount(args, 1);
                        serverProxy.performOnlineBackup();
                        commandSuccess();
                        break;

                    case "perform-group-sync":
                        // Takes no arguments. The success line confirms only that the call
                        // returned.
                        checkArgCount(args, 1);
                        serverProxy.performGroupSync();
                        commandSuccess();
                        break;

                    case "perform-user-and-group-sync":
                        // Takes no arguments.
                        checkArgCount(args, 1);
                        serverProxy.performUserAndGroupSync();
                        commandSuccess();
                        break;

                    case "perform-user-and-group-sync-advanced": {
                        checkArgCount(args, 3);
                        // Both flags go through Boolean.parseBoolean, so anything other than true
                        // becomes false.
                        boolean deleteUsers = Boolean.parseBoolean(args[1]);
                        boolean updateUserDetails = Boolean.parseBoolean(args[2]);
                        serverProxy.performUserAndGroupSyncAdvanced(deleteUsers, updateUserDetails);
                        commandSuccess();
                        break;
                    }

                    case "add-new-users":
                        // Takes no arguments.
                        checkArgCount(args, 1);
                        serverProxy.addNewUsers();
                        commandSuccess();
                        break;

                    case "batch-import-shared-accounts": {
                        // Takes the file, the test flag and the delete flag.
                        checkArgCount(args, 4);
                        boolean test = Boolean.parseBoolean(args[2]);
                        boolean deleteNonExistentAccounts = Boolean.parseBoolean(args[3]);
                        // checkFileAndReturnAbsolutePath runs before the proxy call and exits if
                        // nothing exists at the path. When the call is made, the server receives
                        // an absolute path resolved against the current working directory.
                        serverProxy.batchImportSharedAccounts(
                                checkFileAndReturnAbsolutePath(args[1]),
                                test,
                                deleteNonExistentAccounts);
                        // The test notice is printed after the call has returned, just before the
                        // background notice.
                        if (test) {
                            System.out.println("Starting test operation (no changes will be made)");
                        }
                        commandBackgrounded();
                        break;
                    }

                    case "batch-import-internal-users": {
                        // Only the file is required. Up to three optional flags follow, in fixed
                        // order.
                        checkArgCount(args, 2, 5);
                        // Both overwrite flags default to true, so omitting them overwrites
                        // existing passwords and PINs.
                        boolean overwriteExistingPasswords = true;
                        boolean overwriteExistingPINs = true;
                        // A Boolean object is used so that an omitted email flag reaches the proxy
                        // as null, which is distinct from an explicit false.
                        Boolean emailUserOnCreation = null;

                        if (args.length > 2) {
                            overwriteExistingPasswords = Boolean.parseBoolean(args[2]);
                        }

                        if (args.length > 3) {
                            overwriteExistingPINs = Boolean.parseBoolean(args[3]);
                        }
                        if (args.length > 4) {
                            // Boolean.valueOf follows the parseBoolean rules: true in any case
                            // gives TRUE, and any other text gives FALSE.
                            emailUserOnCreation = Boolean.valueOf(args[4]);
                        }

                        serverProxy.batchImportInternalUsers(
                                checkFileAndReturnAbsolutePath(args[1]),
                                overwriteExistingPasswords,
                                overwriteExistingPINs, emailUserOnCreation);
                        commandBackgrounded();
                        break;
                    }

                    case "batch-import-user-card-id-numbers": {
                        checkArgCount(args, 2, 3);
                        // PINs are overwritten by default when the flag is omitted.
                        boolean overwriteExistingPINs = true;

                        if (args.length == 3) {
                            overwriteExistingPINs = Boolean.parseBoolean(args[2]);
                        }

                        serverProxy.batchImportUserCardIdNumbers(
                                checkFileAndReturnAbsolutePath(args[1]), overwriteExistingPINs);
                        commandBackgrounded();
                        break;
                    }

                    case "batch-import-printers": {
                        // Takes only the file path.
                        checkArgCount(args, 2);

                        serverProxy.batchImportPrinters(checkFileAndReturnAbsolutePath(args[1]));
                        commandBackgrounded();
                        break;
                    }

                    case "batch-import-users": {
                        // The file and the create flag are required; the email flag is optional.
                        checkArgCount(args, 3, 4);
                        boolean createNewUsers = Boolean.parseBoolean(args[2]);
                        // The email flag is false unless a fourth entry is present and reads as
                        // true.
                        boolean emailUsersOnCreation = args.length == 4 && Boolean.parseBoolean(args[3]);
                        serverProxy.batchImportUsers(
                                checkFileAndReturnAbsolutePath(args[1]), createNewUsers, emailUsersOnCreation);
                        commandBackgrounded();
                        break;
                    }

                    case "batch-create-devices": {
                        checkArgCount(args, 2, 3);
                        // The optional throughput must parse as an int, and 0 is sent when it is
                        // omitted. The proxy's text result is printed.
                        System.out.println(serverProxy.batchCreateDevices(checkFileAndReturnAbsolutePath(args[1]),
                                args.length >= 3 ?  Integer.parseInt(args[2]) : 0));
                        break;
                    }

                    case "deploy-staged-device": {
                        checkArgCount(args, 2);
                        // Takes a single device name; the proxy result is printed.
                        System.out.println(serverProxy.deployStagedDevice(args[1]));
                        break;
                    }

                    case "is-device-staged": {
                        checkArgCount(args, 2);
                        // The result is printed as returned rather than through outputBoolean.
                        System.out.println(serverProxy.isDeviceStaged(args[1]));
                        break;
                    }

                    case "get-device-status": {
                        checkArgCount(args, 2);
                        // Takes a single device name.
                        System.out.println(serverProxy.getDeviceStatus(args[1]));
                        break;
                    }

                    case "create-user-client-accounts-file":
                        // Takes no arguments.
                        checkArgCount(args, 1);
                        serverProxy.createUserClientAccountsFile();
                        commandSuccess();
                        break;

                    case "get-config":
                        // Takes a single config name; the value is printed as returned.
                        checkArgCount(args, 2);
                        System.out.println(serverProxy.getConfigValue(args[1]));
                        break;

                    case "set-config":
                        checkArgCount(args, 3);
                        // This key is refused before any proxy call, regardless of letter case.
                        // The break after exit serves the same purpose as in set-printer-property.
                        if ("system.scan.ocr.mode".equalsIgnoreCase(args[1])) {
                            System.err.println("Changing DocProc mode over server command is not supported.");
                            System.exit(1);
                            break;
                        }

                        serverProxy.setConfigValue(args[1], args[2]);
                        commandSuccess();
                        break;

                    case "process-job":
                        // The whole job description is one argument, so it must be quoted on the
                        // command line if it contains spaces.
                        checkArgCount(args, 2);
                        serverProxy.processJob(args[1]);
                        commandSuccess();
                        break;

                    case "change-internal-admin-password":
                        checkArgCount(args, 2);
                        // A false result counts as failure: the message goes to standard error and
                        // the exit status is 1.
                        if (serverProxy.changeInternalAdminPassword(args[1])) {
                            commandSuccess();
                        } else {
                            System.err.println("Failed to change password.");
                            System.exit(1);
                        }
                        break;

                    case "run-command":
                        // usage exits, so with fewer than two entries the subList call below is
                        // never reached. There is no upper limit on the number of arguments.
                        if (args.length < 2) {
                            usage();
                        }
                        // Collects everything after the command name. For run-command foo a b, the
                        // command is foo and the arguments are [a, b]; with only the name, the
                        // list is empty.
                        Vector<String> commandArgs = new Vector<>(Arrays.asList(args).subList(2, args.length));

                        System.out.println(serverProxy.runCommand(args[1], commandArgs));
                        break;

                    case "ldap-tool": {
                        // Drops the leading ldap-tool entry. With args of length 1, the copy is an
                        // empty array.
                        String[] ldapArgs = new String[args.length - 1];
                        System.arraycopy(args, 1, ldapArgs, 0, ldapArgs.length);

                        // Control passes to LdapTool.main in this same process. The config load
                        // and proxy construction above still run first, even though the proxy is
                        // not used here.
                        LdapTool.main(ldapArgs);
                        break;
                    }

                    case "snmp-tool": {
                        // Uses the same shift as ldap-tool and hands SNMPTool.main everything
                        // after the command name.
                        String[] snmpArgs = new String[args.length - 1];
                        System.arraycopy(args, 1, snmpArgs, 0, snmpArgs.length);

                        SNMPTool.main(snmpArgs);
                        break;
                    }

                    case "export-user-data-history": {
                        // There is no count check here. A missing user name or location raises
                        // ArrayIndexOutOfBoundsException, which the first catch reports as missing
                        // arguments; extra arguments are ignored.
                        String username = args[1];
                        String saveLocation = args[2];
                        serverProxy.exportUserDataHistory(username, saveLocation);
                        commandSuccess();
                        break;
                    }

                    case "get-user-overdraft-mode": {
                        // Takes a single user name; the mode is printed as returned.
                        checkArgCount(args, 2);
                        String username = args[1];
                        System.out.println(serverProxy.getUserOverdraftMode(username));
                        break;
                    }
                    case "set-user-overdraft-mode": {
                        // Takes the user name and the mode text, passed unchanged.
                        checkArgCount(args, 3);
                        String username = args[1];
                        String mode = args[2];
                        serverProxy.setUserOverdraftMode(username, mode);
                        commandSuccess();
                        break;
                    }
                    case "get-shared-account-overdraft-mode": {
                        // Takes a single account name.
                        checkArgCount(args, 2);
                        String accountName = args[1];
                        System.out.println(serverProxy.getSharedAccountOverdraftMode(accountName));
                        break;
                    }
                    case "set-shared-account-overdraft-mode": {
                        // Takes the account name and the mode text, passed unchanged.
                        checkArgCount(args, 3);
                        String accountName = args[1];
                        String mode = args[2];
                        serverProxy.setSharedAccountOverdraftMode(accountName, mode);
                        commandSuccess();
                        break;
                    }
                    case "save-thread-snapshot": {
                        checkArgCount(args, 1);
                        // Reuses success, declared in set-printer-restricted-access.
                        success = serverProxy.saveThreadSnapshot();
                        if (success) {
                            commandSuccess();
                        } else {
                            // commandFail only prints to stderr, so the exit status is set here
                            // like the other failure paths in main.
                            commandFail();
                            System.exit(1);
                        }
                        break;
                    }
                    case "generate-printer-qr-codes": {
                        checkArgCount(args, 5);
                        // Takes four user arguments: the https flag, server name, port and output
                        // folder.
                        boolean useHttps = Boolean.parseBoolean(args[1]);
                        String serverName = args[2];
                        // Set to 0 only so the variable is definitely assigned. The catch below
                        // exits, so the 0 is never used.
                        int serverPort = 0;
                        try {
                            serverPort = Integer.parseInt(args[3]);
                        } catch (NumberFormatException e) {
                            // A port such as 91a9 is reported here with its own message, rather
                            // than through the generic catch.
                            System.err.printf("Expected <server_port> to be a number. Got `%s`.", args[3]);
                            System.out.println();
                            System.exit(1);
                        }
                        String saveLocation = args[4];
                        // An absolute path is used as given. A relative one such as qr is placed
                        // under the install home from _config, not under the working directory.
                        File saveLocationDir = new File(saveLocation);
                        if (!saveLocationDir.isAbsolute()) {
                            saveLocationDir = new File(_config.getInstallHome(), saveLocationDir.getPath());
                        }
                        try {
                            // Creates any missing parent folders, and succeeds if the folder
                            // already exists.
                            Files.createDirectories(saveLocationDir.toPath());
                            QRCodeWriter qrCodeWriter = new QRCodeWriter();
                            int offset = 0;
                            final int batchSize = 1000;
                            Vector<String> list;
                            // Requests printers only, with the same 1000-entry paging and
                            // short-page stop as list-printers.
                            do {
                                list = serverProxy.listPrinters(offset, batchSize, "printers");
                                for (String printer : list) {
                                    // Entries with this exact name are skipped and get no QR code.
                                    if (printer.equals("!!template printer!!")) {
                                        continue;
                                    }
                                    // The printer name is reduced to a file name. Two printers
                                    // whose names differ only in replaced characters, such as a b
                                    // and a/b, both map to a_b.png, and the later write replaces
                                    // the earlier file.
                                    String fileName = printerNameToFileName(printer) + ".png";
                                    // MobileReleaseUrlEncoder.encode receives the https flag,
                                    // server, port and the printer name as listed, not the reduced
                                    // file name.
                                    String url = MobileReleaseUrlEncoder.encode(
                                            useHttps,
                                            serverName,
                                            serverPort,
                                            printer);
                                    // Each code is encoded at 300 by 300. ZXing's WriterException
                                    // is not an IOException, so an encoding failure reaches the
                                    // outer generic catch, not the folder message below.
                                    BitMatrix qrCode = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, 300, 300);
                                    File qrCodeFile = new File(saveLocationDir, fileName);
                                    System.out.printf("Saving QR code for `%s` in `%s`.", printer, qrCodeFile);
                                    System.out.println();
                                    // Each PNG is written as soon as its code is ready, so after a
                                    // failure the files written earlier stay in the folder.
                                    MatrixToImageWriter.writeToPath(qrCode, "PNG", qrCodeFile.toPath());
                                }
                                // The offset advances after the batch is processed, by the number
                                // of entries returned, skipped ones included.
                                offset += list.size();
                            } while (list.size() == batchSize);
                            commandSuccess();
                        } catch (IOException e) {
                            System.err.printf("Cannot create directory `%s`.", saveLocation);
                            System.out.println();
                            System.exit(1);
                        }
                        break;
                    }
                    case "install-license":
                        checkArgCount(args, 2);
                        // The license path is checked and made absolute first. The confirmation is
                        // printed only after the proxy returns.
                        serverProxy.installLicense(checkFileAndReturnAbsolutePath(args[1]));
                        System.out.println("License successfully installed");
                        break;
                    default:
                        // An unknown command prints the error, a blank line and then the full help
                        // text. usage exits with status 1 itself, so the exit below is not
                        // reached.
                        System.err.println("Error: no command: '" + args[0] + "'");
                        System.out.println();
                        usage();
                        System.exit(1);
                        break;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Covers the cases without a count check and any positional read past the end of
                // args, naming the command that was run.
                System.err.println("Error: running command: '" + args[0]
                        + "'. There were arguments missing. See help for more information.");
                System.out.println();
                System.exit(1);
            } catch (Exception e) {
                // Only the exception message is shown, without a stack trace. An exception with no
                // message prints Error: null.
                System.err.println("Error: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * Turns a printer name into a file name. Every character outside ASCII letters, digits,
     * underscore and hyphen becomes an underscore, and the result is cut to 250 characters, so
     * with .png appended the name is at most 254 characters. For example, Office Printer (2F)
     * becomes Office_Printer__2F_.
     */
    private static String printerNameToFileName(String printerName) {
        // The replacement is one character for one, so the length is unchanged: accented letters,
        // spaces, dots and slashes each become a single underscore.
        String escaped = printerName.replaceAll("[^A-Za-z0-9_\\-]", "_");
        // Names shorter than 250 characters are returned whole, while a 300-character name keeps
        // only its first 250.
        return escaped.length() < 250
                ? escaped
                : escaped.substring(0, 250);
    }

    /**
     * Resolves an import or license file argument to an absolute path against the current working
     * directory, or ends the process if nothing exists at that path.
     */
    private static String checkFileAndReturnAbsolutePath(String fileName) {
        File f = new File(fileName);
        String absolutePath = "";

        // exists is also true for a directory, so a folder passes this check.
        if (f.exists()) {
            absolutePath = f.getAbsolutePath();
        } else {
            System.err.println("Cannot access '" + fileName + "': No such file.");
            // The process ends here, so the empty absolutePath is never returned to a caller.
            System.exit(1);
        }

        return absolutePath;
    }

    /**
     * Prints the uppercase literals TRUE or FALSE, one per line. Every yes/no command uses this
     * format.
     */
    private static void outputBoolean(boolean b) {
        if (b) {
            System.out.println("TRUE");
        } else {
            System.out.println("FALSE");
        }
    }

    /**
     * Prints the fixed confirmation line used after a proxy call returns without throwing.
     */
    private static void commandSuccess() {
        System.out.println("Command executed successfully.");
    }

    /**
     * Writes to standard error only and does not exit; the caller sets the exit status.
     */
    private static void commandFail() {
        System.err.println("Command failed to execute.");
    }

    /**
     * Printed by commands that only start server-side work, in place of the success line.
     */
    private static void commandBackgrounded() {
        System.out.println(
                "Operation started in the background.  Check the App. Log tab for details.");
    }

    /**
     * expecting counts the command name too, so the message subtracts one: checkArgCount(args, 3)
     * called with two entries reports Expecting 2. A mismatch never returns, because usage exits.
     */
    private static void checkArgCount(String[] args, int expecting) {
        if (args.length != expecting) {
            usage("Invalid number of arguments. Expecting " + (expecting - 1) + ".");
        }
    }

    /**
     * Checks args.length against an inclusive range. For checkArgCount(args, 4, 5), a length of 3
     * reports Expecting between 3 and 4.
     */
    private static void checkArgCount(String[] args, int expectingLower, int expectingUpper) {
        if (args.length < expectingLower || args.length > expectingUpper) {
            usage("Invalid number of arguments. Expecting between " +
                    (expectingLower - 1) + " and " + (expectingUpper - 1) + ".");
        }
    }

    /**
     * Shows the help without a hint line, because the empty string fails the blank test in
     * usage(String).
     */
    private static void usage() {
        usage("");
    }

    /**
     * Validates each value strictly, unlike Boolean.parseBoolean, which quietly treats unknown
     * text as false.
     */
    private static void checkBoolean(String... values) {
        for (String value : values) {
            // Case is ignored, so TRUE and False both pass. The first bad value triggers usage,
            // which exits.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                usage("Invalid boolean values given");
            }
        }
    }

    /**
     * Builds the whole help text in one StringBuilder, prints it to standard output and then
     * always exits with status 1. No caller continues after calling it, which the argument checks
     * rely on.
     */
    private static void usage(String usageHint) {
        String lf = SystemUtils.LINE_SEPARATOR;
        StringBuilder usage = new StringBuilder();

        // Whitespace-only hints are skipped as well as empty ones, so the help then starts
        // directly at the Usage line.
        if (StringUtils.isNotBlank(usageHint)) {
            usage.append(usageHint).append(lf);
            usage.append(lf);
        }

        // Every help line ends with the platform line separator held in lf, matching the separator
        // used when listings are printed.
        usage.append("Usage: server-command COMMAND [ARGS...]").append(lf);
        usage.append(lf);
        usage.append("   COMMAND  : The server command name.").append(lf);
        usage.append("   ARGS     : A list of arguments to supply to the command.").append(lf);
        usage.append(lf);
        usage.append("COMMANDS: ").append(lf);
        
        // Command entries follow, each ending with a blank line. The argument lists shown match
        // the counts that main checks for each case.
        usage.append("    user-exists <username>").append(lf);
        usage.append("        Test to see if a user exists.").append(lf);
        usage.append("        <username> - the username to test.").append(lf);
        usage.append(lf);
        
        // The optional account corresponds to the empty-string default that main sends when it is
        // left out.
        usage.append("    get-user-account-balance <username> [<account>]").append(lf);
        usage.append("        Get a user's current account balance.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled. Leave blank to get total balance.").append(lf);
        usage.append(lf);
        
        // main passes the property name to the proxy without checking it against this list.
        usage.append("    get-user-property <username> <property>").append(lf);
        usage.append("        Gets a user property.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <property> - the name of the property to get. Valid properties include:").append(lf);
        usage.append("            balance - the user's current account balance").append(lf);
        usage.append("            primary-card-number - the user's primary card number").append(lf);
        usage.append("            secondary-card-number - the user's secondary card number").append(lf);
        usage.append("            default-shared-account - the user's default shared account name").append(lf);
        usage.append("            auto-shared-account - the user's automatically selected shared account").append(lf);
        usage.append("            department - the user's department").append(lf);
        usage.append("            disabled-net - whether or not the user's internet access is").append(lf);
        usage.append("                           currently disabled").append(lf);
        usage.append("            disabled-print - whether or not the user's printing is currently").append(lf);
        usage.append("                             disabled").append(lf);
        usage.append("            email - the user's email").append(lf);
        usage.append("            full-name - the user's full name").append(lf);
        usage.append("            notes - notes for the user").append(lf);
        usage.append("            office - the user's office").append(lf);
        usage.append("            print-stats.job-count - the total print job count for the user").append(lf);
        usage.append("            print-stats.page-count - the total printed page count for the user").append(lf);
        usage.append("            net-stats.data-mb - the internet data used by the user (in MB)").append(lf);
        usage.append("            net-stats.time-hours - the internet time used by the user (in hours)").append(lf);
        usage.append("            restricted - whether or not the user is currently restricted").append(lf);
        usage.append("            account-selection.mode - the user's current account selection mode").append(lf);
        usage.append("            account-selection.can-charge-personal - whether or not the user     ").append(lf);
        usage.append("                                   can charge to their personal account").append(lf);
        usage.append("            account-selection.can-charge-shared-from-list - whether or not the").append(lf);
        usage.append("                      user can charge to a shared account, selected from a list").append(lf);
        usage.append("            account-selection.can-charge-shared-by-pin - whether or not the user").append(lf);
        usage.append("                      can charge to a shared account, selected by PIN").append(lf);
        usage.append("            other-emails - the user's other emails").append(lf);
        usage.append("            username-alias - the user's alias. Only used when username aliasing").append(lf);
        usage.append("                          is enabled ").append(lf);
        usage.append("            home - the user's home folder (a double-quoted UNC path) ").append(lf);
        usage.append("            unauthenticated - whether or not the user is an unauthenticated user").append(lf);
        usage.append("            dont-hold-jobs-in-release-station - whether the user's job will").append(lf);
        usage.append("                                                bypass release queues").append(lf);
        usage.append("            dont-apply-printer-filter-rules - whether the user's job will").append(lf);
        usage.append("                                                bypass printer filters").append(lf);
        usage.append("            printer-cost-adjustment-rate-percent - percentage rate to adjust the").append(lf);
        usage.append("                                                   user's job cost by").append(lf);
        usage.append("            dont-archive - whether the user's jobs will be archived").append(lf);
        usage.append("            dont-archive-scan - whether the user's scan jobs will be archived").append(lf);
        usage.append("            auto-release-jobs - whether the user's jobs will always release on  ").append(lf);
        usage.append("                                device login or not").append(lf);
        usage.append("            overdraft-amount - the user's individual overdraft amount           ").append(lf);
        usage.append("            last-user-activity - the date and time the user was last active     ").append(lf);
        usage.append("            delegated-groups - the group names the given user can release       ").append(lf);
        usage.append("                               print jobs for                                   ").append(lf);
        usage.append("            delegated-users - the user names the given user can release print   ").append(lf);
        usage.append("                              jobs for                                          ").append(lf);
        usage.append("            print-script-property - Get the property saved on the user during   ").append(lf);
        usage.append("                              a print script.                                   ").append(lf);
        usage.append(lf);
        
        // As with get-user-property, main passes the property and value through without checking
        // either.
        usage.append("    set-user-property <username> <property> <value>").append(lf);
        usage.append("        Sets a user property.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <property> - the name of the property to set. Valid properties and").append(lf);
        usage.append("                     values include:").append(lf);
        usage.append("            balance - the user's current account balance (a decimal number)").append(lf);
        usage.append("            primary-card-number - the user's card number (any text)").append(lf);
        usage.append("            secondary-card-number - the user's secondary card number (any text)").append(lf);
        usage.append("            card-pin - the user's card pin number (any text)").append(lf);
        usage.append("            default-shared-account - the user's default shared account name").append(lf);
        usage.append("            department - the user's department (any text)").append(lf);
        usage.append("            disabled-net - whether or not the user's internet access is").append(lf);
        usage.append("                           currently disabled (TRUE or FALSE)").append(lf);
        usage.append("            disabled-print - whether or not the user's printing is currently").append(lf);
        usage.append("                             disabled (TRUE or FALSE)").append(lf);
        usage.append("            email - the user's email (an email address, or any text)").append(lf);
        usage.append("            full-name - the user's full name (any text)").append(lf);
        usage.append("            notes - notes for the user (any text)").append(lf);
        usage.append("            office - the user's office (any text)").append(lf);
        usage.append("            password - the user's password (for internal users only) (any text)").append(lf);
        usage.append("            restricted - whether or not the user is currently restricted").append(lf);
        usage.append("                         (TRUE or FALSE)").append(lf);
        usage.append("            other-emails - the user's other emails").append(lf);
        usage.append("                           (a comma separated list)").append(lf);
        usage.append("                           Use blank to clear all other emails ").append(lf);
        usage.append("            username-alias - the user's alias. Only used when username aliasing").append(lf);
        usage.append("                          is enabled ").append(lf);
        usage.append("            home - the user's home folder (a double-quoted UNC path) ").append(lf);
        usage.append("            unauthenticated - whether or not the user is an unauthenticated user").append(lf);
        usage.append("            dont-hold-jobs-in-release-station - whether the user's job will").append(lf);
        usage.append("                                                bypass release queues").append(lf);
        usage.append("                                                (TRUE or FALSE)").append(lf);
        usage.append("            dont-apply-printer-filter-rules - whether the user's job will").append(lf);
        usage.append("                                              bypass printer filters ").append(lf);
        usage.append("                                              (TRUE or FALSE)").append(lf);
        usage.append("            printer-cost-adjustment-rate-percent - percentage rate to adjust the").append(lf);
        usage.append("                                                   user's job cost by").append(lf);
        usage.append("                                                   (a decimal number)").append(lf);
        usage.append("            dont-archive - whether the user's jobs will be archived").append(lf);
        usage.append("                           (TRUE or FALSE)").append(lf);
        usage.append("            dont-archive-scan - whether the user's scan jobs will be archived").append(lf);
        usage.append("                           (TRUE or FALSE)").append(lf);
        usage.append("            auto-release-jobs - whether the user's jobs will always release on").append(lf);
        usage.append("                                device login or not (TRUE or FALSE)").append(lf);
        usage.append("            overdraft-amount - the user's individual overdraft amount").append(lf);
        usage.append("                               (a decimal number). This value is only relevant").append(lf);
        usage.append("                               if the user account is restricted and the user's").append(lf);
        usage.append("                               overdraft mode is set to 'individual'.").append(lf);
        usage.append("            delegated-groups - the group names the given user can release       ").append(lf);
        usage.append("                               print jobs for (a comma separated list)          ").append(lf);
        usage.append("            delegated-users - the user names the given user can release print   ").append(lf);
        usage.append("                              jobs for (a comma separated list)                 ").append(lf);
        usage.append("            print-script-property - Set a property that can be used during      ").append(lf);
        usage.append("                              a print script.                                   ").append(lf);
        usage.append(lf);
        usage.append("        <value> - the value to set (see <property> for valid values).").append(lf);
        usage.append(lf);

        // Takes a single user name, matching the count of two that main checks.
        usage.append("    clear-user-advanced-printer-settings <username>").append(lf);
        usage.append("        Clear a user's override printer/device settings").append(lf);
        usage.append("        <username> - the user's username").append(lf);
        usage.append(lf);
        
        // Three required arguments plus the optional account, matching checkArgCount(args, 4, 5)
        // in main.
        usage.append("    adjust-user-account-balance <username> <adjustment> <comment> [<account>]")
                .append(lf);
        usage.append("        Adjust a user's account balance.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append(lf);
        
        // The doubled backslash in the Java literal prints one backslash, used here to mark that
        // the entry continues on the next line.
        usage.append("    adjust-user-account-balance-if-available <username> <adjustment> \\").append(lf);
        usage.append("                <comment> [<account>]").append(lf);
        usage.append("        Adjust a user's account balance if there is enough credit available.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append(lf);
        
        // main checks for five or six entries here, because the extra leave-remaining amount comes
        // before the comment.
        usage.append("    adjust-user-account-balance-if-available-leave-remaining <username> \\")
                .append(lf);
        usage.append("                <adjustment> <leave-remaining> <comment> [<account>]").append(lf);
        usage.append("        Adjust a user's account balance if there is enough credit available")
                .append(lf);
        usage.append("        to leave the given amount available in the account.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <leave-remaining> - the amount to leave in the account.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple")
                .append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append(lf);
        
        // main reports this command with the background notice rather than the success line.
        usage.append("    adjust-user-account-balance-by-group <group> <adjustment> <comment> \\")
                .append(lf);
        usage.append("                [<account>]").append(lf);
        usage.append(
                        "        Adjust the account balance for all users in a group.  This process ")
                .append(lf);
        usage.append("        happens in the background.").append(lf);
        usage.append("        <group> - the group for which all users' accounts are to be adjusted.")
                .append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple")
                .append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append(lf);

        // main accepts five or six entries and parses the limit from the third user argument.
        usage.append("    adjust-user-account-balance-by-group-up-to <group> <adjustment> <limit>")
                .append(lf);
        usage.append("                <comment> [<account>]").append(lf);
        usage.append(
                        "        Adjust the account balance for all users in a group, but don't increase")
                .append(lf);
        usage.append("        user balance beyond the given limit.  This process happens in the")
                .append(lf);
        usage.append("        background.").append(lf);
        usage.append("        <group> - the group for which all users' accounts are to be adjusted.")
                .append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. Must be +ve")
                .append(lf);
        usage.append("        <limit> - don't increase user balance beyond this limit.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple")
                .append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append(lf);

        // main parses the balance as a double before calling the proxy.
        usage.append("    set-user-account-balance <username> <balance> <comment> [<account>]")
                .append(lf);
        usage.append("        Set a user's account balance to a set value.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <balance> - set the account to this value. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple")
                .append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append(lf);
        // main parses the balance inline and prints the success line when the call returns.
        usage.append("    set-user-account-balance-by-group <group> <balance> <comment> [<account>]")
                .append(lf);
        usage.append("        Set the balance for each member of a group to the given value.  This ")
                .append(lf);
        usage.append("        process happens in the background. ").append(lf);
        usage.append("        <group> - the group for which all users' balance is to be set.")
                .append(lf);
        usage.append("        <balance> - the value to set all users' balance to. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple")
                .append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append(lf);
        
        // main prints nothing on success for this command.
        usage.append("    reset-user-counts <username> <reset_by>").append(lf);
        usage.append("        Reset the page and job counts associated with a user.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <reset_by> - name of the user/script/process resetting the counts.")
                .append(lf);
        usage.append(lf);
        
        // Like reset-user-counts, main prints nothing on success.
        usage.append("    re-apply-initial-user-settings <username>").append(lf);
        usage.append("        Re-applies initial settings on the user. Initial user settings are based")
                .append(lf);
        usage.append("        on group membership.").append(lf);
        usage.append("        <username> - the user's username. ").append(lf);
        usage.append(lf);

        // The device name is forwarded as a single argument.
        usage.append("    apply-device-settings <device name>").append(lf);
        usage.append(
                        "        Initiates an update to the device of any outstanding configuration      ")
                .append(lf);
        usage.append(
                        "        changes  applied via the set-printer-property                           ")
                .append(lf);
        usage.append("        or set-printer-properties commands                                      ")
                .append(lf);
        usage.append("        <device name> - the device name ").append(lf);
        usage.append(lf);
        
        // The minutes are parsed as an int in main, so -1 is accepted and a fraction is not.
        usage.append("    disable-printing-for-user <username> <minutes_disabled>").append(lf);
        usage.append("        Disable printing for a user for a set period of time.").append(lf);
        usage.append("        <username> - the name of the user to disable printing for.").append(lf);
        usage.append(
                        "        <minutes_disabled> - the time in minutes to disable. -1 indicates ")
                .append(lf);
        usage.append("        forever.").append(lf);
        usage.append(lf);
        
        // main forwards the name as given and prints the success line once the call returns.
        usage.append("    add-new-user <username>").append(lf);
        usage.append(
                        "        Trigger the process of adding a new user account. Assuming the user ")
                .append(lf);
        usage.append(
                        "        exists in the OS/Network/Domain user directory, the account will be ")
                .append(lf);
        usage.append("        created with the correct initial settings as defined by the rules ")
                .append(lf);
        usage.append("        set up in the admin interface under the Groups section.").append(lf);
        usage.append("        <username> - the user's system username.").append(lf);
        usage.append(lf);
        
        // The order matches main: current name first, new name second.
        usage.append("    rename-user <current_username> <new_username>").append(lf);
        usage.append("        Rename the given existing user. Use this method with care. Renaming a")
                .append(lf);
        usage.append(
                        "        user should be performed in conjunction with renaming the user in the")
                .append(lf);
        usage.append("        OS/Network/Domain.").append(lf);
        usage.append("        <current_username> - the name of the user to rename.").append(lf);
        usage.append("        <new_username> - the user's new name.").append(lf);
        usage.append(lf);
        
        // main does no count check for this command, so missing arguments surface through the
        // missing-arguments message.
        usage.append("    export-user-data-history <username> <savelocation> ").append(lf);
        usage.append(
                        "      Export user data from the following reports into five CSV files")
                .append(lf);
        usage.append("          User list").append(lf);
        usage.append("          User printing - logs").append(lf);
        usage.append("          Shared account security access").append(lf);
        usage.append("          User environmental impact - summary").append(lf);
        usage.append("          Transaction logs").append(lf);
        usage.append("      <username> - the user's system username.").append(lf);
        usage.append(
                        "      <savelocation> - the storage location for the five CSV files.")
                .append(lf);
        usage.append(
                        "      Please note the csv files will be owned by the system account running the ")
                .append(lf);
        usage.append("      PaperCut process, and so <savelocation> must also have write permissions ")
                .append(lf);
        usage.append("      for this user.").append(lf);
        usage.append(lf);
        // main matches the flag text exactly and case-sensitively; any other flag value leaves
        // redaction off.
        usage.append("    delete-existing-user <username> [<flags>]").append(lf);
        usage.append("        Delete a user account from the system.  Use this method with care. ")
                .append(lf);
        usage.append(
                        "        Calling this will permanently delete the user account from the user ")
                .append(lf);
        usage.append("        list (print history records remain).").append(lf);
        usage.append("        <username> - the user's system username.").append(lf);
        usage.append("        [<flags>] - Available flags include:").append(lf);
        usage.append(
                        "          permanently-redact-user-data - permanently redact user data stored ")
                .append(lf);
        usage.append(
                        "          in PaperCut. This is not a placeholder and must be used with care. ")
                .append(lf);
        usage.append("          This is a one-way operation that cannot be undone.").append(lf);
        usage.append("          The Application Log displays the redact event associated with the user")
                .append(lf);
        usage.append("          Data identifying the user is redacted in the following sections: ").append(lf);
        usage.append("            User Details").append(lf);
        usage.append("            Job Logs").append(lf);
        usage.append("            Reports.").append(lf);
        usage.append("          Data identifying the user is not shown in the following sections: ").append(lf);
        usage.append("            Audit Log").append(lf);
        usage.append("            Environmental dashboard").append(lf);
        usage.append("          The following user-identifying data elements are unaffected: ").append(lf);
        usage.append("            Email addresses in other sections of PaperCut excluding User Details").append(lf);
        usage.append("            Archived print jobs in Job Log of the redacted user").append(lf);
        usage.append("            Previous events associated with the redacted user in Application Log").append(lf);
        usage.append(lf);
        
        // The fields are positional in main, and the send-email flag is true only for the text
        // true in any case.
        usage.append("    add-new-internal-user <username> <password> <full_name> <email> <card-id>")
                .append(lf);
        usage.append("                          <pin> [<send email>]").append(lf);
        usage.append(
                        "        Create a new internal user.  Username and password are required.  Other")
                .append(lf);
        usage.append("        properties may be omitted.  Properties may be changed after creation")
                .append(lf);
        usage.append(
                        "        using 'set-user-property'.  For more information about internal users")
                .append(lf);
        usage.append("        See the user manual chapter 'Internal Users'.").append(lf);
        usage.append("        <username> - (required) the username of the new internal user.")
                .append(lf);
        usage.append("        <password> - (required) user's password.").append(lf);
        usage.append("        <full_name> - (optional) user's full name.").append(lf);
        usage.append("        <email> - (optional) user's email address.").append(lf);
        usage.append("        <card-id> - the user's card or identity number.").append(lf);
        usage.append("        <pin> - the user's card/id PIN.").append(lf);
        usage.append("        [<send email>] - Whether we want to email the user with their created")
                .append(lf);
        usage.append("        details. (Optional)").append(lf);
        usage.append(lf);

        // main prints whatever the proxy returns, which is the empty line the entry describes when
        // nothing matches.
        usage.append("    look-up-user-name-by-id-no <id-no>").append(lf);
        usage.append(
                        "        Looks up the user with the given user id number and prints out their")
                .append(lf);
        usage.append(
                        "        user name.  If no match was found an empty line is printed out.")
                .append(lf);
        usage.append("        <id-no> - The user id number to look up.").append(lf);
        usage.append(lf);

        // Same behaviour as the ID-number lookup.
        usage.append("    look-up-user-name-by-card-no <card-no>").append(lf);
        usage.append(
                        "        Looks up the user with the given user card number and prints out their")
                .append(lf);
        usage.append(
                        "        user name.  If no match was found an empty line is printed out.")
                .append(lf);
        usage.append("        <card-no> - The user card number to look up.").append(lf);
        usage.append(lf);

        // Same behaviour as the other single-name lookups.
        usage.append("    look-up-user-name-by-email <email>").append(lf);
        usage.append(
                        "        Looks up the user with the given email address and prints out their")
                .append(lf);
        usage.append(
                        "        user name.  If no match was found an empty line is printed out.")
                .append(lf);
        usage.append("        <email> - The user email address to look up.").append(lf);
        usage.append(lf);

        // Same behaviour as the other single-name lookups.
        usage.append("    look-up-user-name-by-secondary-user-name <username>").append(lf);
        usage.append(
                "        Looks up the user with the given secondary user name").append(lf);
        usage.append(
                "        and prints out their user name.").append(lf);
        usage.append(
                "        If no match was found an empty line is printed out.").append(lf);
        usage.append("        <user name> - The secondary user name to look up.").append(lf);
        usage.append(lf);

        // Several matches print one per line, joined with the platform separator.
        usage.append("    look-up-user-name-by-full-name <full name>").append(lf);
        usage.append(
                "        Looks up the users with the given full name").append(lf);
        usage.append(
                "        and prints out their user names.").append(lf);
        usage.append(
                "        If no match was found an empty line is printed out.").append(lf);
        usage.append("        <full name> - The full name of the user to look up.").append(lf);
        usage.append(lf);

        // main passes the user then the group, in this order.
        usage.append("    add-user-to-group <username> <group>").append(lf);
        usage.append("          Add a user to the specified group. It changes the group ").append(lf);
        usage.append("          membership within the application not in the OS/Network/Domain user")
                .append(lf);
        usage.append("          directory.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <group> - the name of the group to which the user needs to be added.")
                .append(lf);
        usage.append(lf);
        
        usage.append("    remove-user-from-group <username> <group>").append(lf);
        usage.append("          Remove a user from the specified group. It changes the group ")
                .append(lf);
        usage.append("          membership within the application not in the OS/Network/Domain user")
                .append(lf);
        usage.append("          directory.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <group> - the name of the group from which the user needs to be removed.")
                .append(lf);
        usage.append(lf);

        // main takes exactly one name for each of the four admin access commands.
        usage.append("    add-admin-access-user <username>").append(lf);
        usage.append("        Add a user as an admin with default admin rights.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append(lf);
        
        usage.append("    remove-admin-access-user <username>").append(lf);
        usage.append("        Remove an admin user from the list of admins.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append(lf);
        
        usage.append("    add-admin-access-group <groupname>").append(lf);
        usage.append("        Add a group as an admin group with default admin rights.").append(lf);
        usage.append("        <groupname> - the name of the group.").append(lf);
        usage.append(lf);
        
        usage.append("    remove-admin-access-group <groupname>").append(lf);
        usage.append("        Remove a group from the list of admin groups.").append(lf);
        usage.append("        <groupname> - the name of the group.").append(lf);
        usage.append(lf);
        
        // The last flag is parsed without validation, so anything other than true counts as false.
        usage.append("    set-user-account-selection-auto-select-shared-account <username>")
                .append(lf);
        usage.append("                                                          <account_name>")
                .append(lf);
        usage.append("                                                          <charge_personal>")
                .append(lf);
        usage.append("        Sets a user's account selection to charge to a single shared account.")
                .append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <account_name> - Full name of the shared account to charge to.")
                .append(lf);
        usage.append("        <charge_personal> - whether or not personal account should be charged.")
                .append(lf);
        usage.append("                            (TRUE or FALSE)").append(lf);
        usage.append(lf);
        
        // main sends false when the optional flag is left out.
        usage.append("    set-user-account-selection-auto-charge-personal <username> [<withPopup>]")
                .append(lf);
        usage.append(
                        "        Sets a user's account selection to automatically charge to their ")
                .append(lf);
        usage.append("        personal account.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append(
                        "       [<withPopup>] - (optional) whether or not a confirmation popup is     ")
                .append(lf);
        usage.append("                       displayed. (TRUE or FALSE). Default FALSE.").append(lf);
        usage.append(lf);
        
        // main does not validate these five flags, and it sends null when the default account is
        // omitted.
        usage.append(
                        "    set-user-account-selection-standard-popup <username> <allow_personal>")
                .append(lf);
        usage.append("                                              <allow_list_selection>")
                .append(lf);
        usage.append("                                              <allow_pin_code>").append(lf);
        usage.append("                                              <allow_printing_as_another_user>")
                .append(lf);
        usage.append("                                              <charge_to_personal>").append(lf);
        usage.append("                                              [<default_shared_account>]")
                .append(lf);
        usage.append(
                        "        Sets a user's account selection to standard account selection popup.")
                .append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <allow_personal> - allow user to charge to personal account.").append(lf);
        usage.append("                           (TRUE  or FALSE)                                     ")
                .append(lf);
        usage.append("        <allow_list_selection> - allow user to select a shared account from")
                .append(lf);
        usage.append("                                 list. (TRUE  or FALSE)").append(lf);
        usage.append("        <allow_pin_code> - allow user to select a shared account using pin.")
                .append(lf);
        usage.append("                           (TRUE  or FALSE)                                     ")
                .append(lf);
        usage.append(
                        "        <allow_printing_as_another_user> - allow user to print as another user.")
                .append(lf);
        usage.append("                                           (TRUE  or FALSE)                     ")
                .append(lf);
        usage.append("        <charge_to_personal> - when shared account is selected charge to")
                .append(lf);
        usage.append("                               personal account. (TRUE or FALSE)").append(lf);
        usage.append("        [<default_shared_account>] - Optional. The default shared account")
                .append(lf);
        usage.append(lf);
        
        // main validates both flags with checkBoolean, so values other than true or false stop
        // with usage.
        usage.append(
                        "    set-user-account-selection-advanced-popup <username> <allow_personal>")
                .append(lf);
        usage.append("                                              <charge_to_personal>")
                .append(lf);
        usage.append("                                              [<default_shared_account>]")
                .append(lf);
        usage.append(
                        "        Sets a user's account selection to standard account selection popup.")
                .append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <allow_personal> - allow user to charge to personal account.")
                .append(lf);
        usage.append("                           (TRUE or FALSE)").append(lf);
        usage.append("                           FALSE sets \"Charge shared account\"(Default)")
                .append(lf);
        usage.append("                           TRUE sets \"Charge personal account (and allocate to")
                .append(lf);
        usage.append("                           shared account for reporting)\"").append(lf);
        usage.append("        <charge_to_personal> - when shared account is selected charge to")
                .append(lf);
        usage.append("                               personal account. (TRUE or FALSE)").append(lf);
        usage.append("        [<default_shared_account>] - Optional. The default shared account")
                .append(lf);
        usage.append(lf);
        
        // main also accepts one extra argument here, which it ignores.
        usage.append("    list-user-accounts").append(lf);
        usage.append(
                        "        List the names of all the user accounts in the system, sorted by")
                .append(lf);
        usage.append("        username, one per line.").append(lf);
        usage.append(lf);
        
        // main turns 0 into an empty string before sending it, as the entry describes.
        usage.append("    list-deleted-users <before-date> <after-date>").append(lf);
        usage.append("        List the ids and names of all the deleted user accounts in the system").append(lf);
        usage.append("        <before-date> - Users deleted before this date (0 if we want to ignore ").append(lf);
        usage.append("        this parameter)").append(lf);
        usage.append("        <after-date> - Users deleted after this date (0 if we want to ignore").append(lf);
        usage.append("        ignore this parameter)").append(lf);
        usage.append("        Date format required: yyyy-MM-ddTHH:mm (E.g 2019-10-05T00:00)").append(lf);
        usage.append("                                                                                ").append(lf);
        usage.append(lf);
        
        // main does no count check for this command.
        usage.append("    get-total-users").append(lf);
        usage.append("        Gets a count of all the users in the system.").append(lf);
        usage.append(lf);
        
        // Paging in main fetches 1000 names per request.
        usage.append("    list-shared-accounts").append(lf);
        usage.append(
                        "        List the names of all the shared accounts in the system, sorted by")
                .append(lf);
        usage.append("        shared account name, one per line.").append(lf);
        usage.append(lf);
        
        // The optional flag defaults to false in main.
        usage.append("    list-user-shared-accounts <username> [<ignoreAccountMode>]").append(lf);
        usage.append("        List the names of all the shared accounts accessible by the given user")
                .append(lf);
        usage.append("        sorted by account name, one per line.").append(lf);
        usage.append("        <username> - User for which to list accounts").append(lf);
        usage.append("        [<ignoreAccountMode>] - Optional. Specify TRUE to ignore user's")
                .append(lf);
        usage.append("                                account selection mode. (TRUE or FALSE)")
                .append(lf);
        usage.append(lf);
        
        // The output is the TRUE or FALSE line from outputBoolean.
        usage.append("    shared-account-exists <account_name>").append(lf);
        usage.append("        Test to see if a shared account exists.").append(lf);
        usage.append("        <account_name> - the shared account name to test.").append(lf);
        usage.append(lf);

        usage.append("    shared-account-exists-by-id <account_id>").append(lf);
        usage.append("        Test to see if a shared account exists.").append(lf);
        usage.append("        <account_id> - the shared account id to test.").append(lf);
        usage.append(lf);

        usage.append("    child-shared-account-exists-by-pin <parent_pin> <sub_pin>").append(lf);
        usage.append("        Test to see if a shared account exists.").append(lf);
        usage.append("        <parent_pin> - the parent pin of the account name to test.").append(lf);
        usage.append("        <sub_pin> - the sub_pin of the account to test.").append(lf);
        usage.append(lf);

        // The balance prints with five decimal places.
        usage.append("    get-shared-account-account-balance <account_name>").append(lf);
        usage.append("        Get shared account's current account balance.").append(lf);
        usage.append("        <account_name> - the shared account's full name.").append(lf);
        usage.append(lf);

        // main passes the property through without checking it against this list.
        usage.append("    get-shared-account-property <account_name> <property>").append(lf);
        usage.append("        Gets a shared account property.").append(lf);
        usage.append("        <account_name> - the name of the shared account.").append(lf);
        usage.append("        <property> - the name of the property to get. Valid properties include:").append(lf);
        usage.append("            access-groups - the shared account's access groups").append(lf);
        usage.append("                            (a comma separated list)").append(lf);
        usage.append("                            Use blank to clear all groups").append(lf);
        usage.append("            access-users - the shared account's access users").append(lf);
        usage.append("                           (a comma separated list)").append(lf);
        usage.append("                            Use blank to clear all users").append(lf);
        usage.append("            account-id - the shared account's unique identifier").append(lf);
        usage.append("            balance - the shared account's current balance").append(lf);
        usage.append("            comment-option - the shared account's commenting option").append(lf);
        usage.append("            disabled - whether or not the shared account is currently disabled").append(lf);
        usage.append("            invoice-option - the shared account's invoicing option").append(lf);
        usage.append("            notes - notes for the shared account").append(lf);
        usage.append("            overdraft-amount - the shared account's individual overdraft ").append(lf);
        usage.append("                                balance").append(lf);
        usage.append("            pin - the shared account's PIN").append(lf);
        usage.append("            restricted - whether or not the shared account is currently").append(lf);
        usage.append("                         restricted").append(lf);
        usage.append(lf);

        // main passes the property and value through as strings.
        usage.append("    set-shared-account-property <account_name> <property> <value>").append(lf);
        usage.append("        Sets a shared account property.").append(lf);
        usage.append("        <account_name> - the name of the shared account.").append(lf);
        usage.append("        <property> - the name of the property to set. Valid properties and").append(lf);
        usage.append("                     values include:").append(lf);
        usage.append("            access-groups - the shared account's access groups)").append(lf);
        usage.append("                            (a comma separated list)").append(lf);
        usage.append("            access-users - the shared account's access users").append(lf);
        usage.append("                           (a comma separated list)").append(lf);
        usage.append("            balance - the shared account's current balance (a decimal number)").append(lf);
        usage.append("            comment-option - the shared account's commenting option. One of:").append(lf);
        usage.append("                NO_COMMENT - no comment may be entered").append(lf);
        usage.append("                COMMENT_REQUIRED - a comment must be entered").append(lf);
        usage.append("                COMMENT_OPTIONAL - the user may enter a comment or not").append(lf);
        usage.append("            disabled - whether or not the shared account is currently disabled").append(lf);
        usage.append("                       (TRUE or FALSE)").append(lf);
        usage.append("            invoice-option - the shared account's invoicing option. One of:").append(lf);
        usage.append("                ALWAYS_INVOICE - print jobs will always be invoiced").append(lf);
        usage.append("                NEVER_INVOICE - print jobs will never be invoiced").append(lf);
        usage.append("                USER_CHOICE_ON - the user can choose (default on/yes)").append(lf);
        usage.append("                USER_CHOICE_OFF - the user can choose (default off/no)").append(lf);
        usage.append("            notes - notes for the shared account (any text)").append(lf);
        usage.append("            pin - the shared account's PIN (any text, must be unique)").append(lf);
        usage.append("            restricted - whether or not the shared account is currently").append(lf);
        usage.append("                         restricted (TRUE or FALSE)").append(lf);
        usage.append("            overdraft-amount - the shared accounts's individual overdraft ").append(lf);
        usage.append("                                amount (a decimal number). This value is only ").append(lf);
        usage.append("                                relevant if the shared account is restricted and").append(lf);
        usage.append("                                the shared account's overdraft mode is set to").append(lf);
        usage.append("                                'individual'.").append(lf);
        usage.append("        <value> - the value to set (see <property> for valid values).").append(lf);
        usage.append("        NOTE: Any value other than true is treated as false, when passing in")
                .append(lf);
        usage.append("        boolean values.").append(lf);
        usage.append(lf);

        // Same as the entry above, but the first argument is the account ID.
        usage.append("    set-shared-account-property-by-id <accountId> <property> <value>").append(lf);
        usage.append("        Sets a shared account property.").append(lf);
        usage.append("        <accountId> - the id of the shared account.").append(lf);
        usage.append("        <property> - the name of the property to set. Valid properties and").append(lf);
        usage.append("                     values include:").append(lf);
        usage.append("            access-groups - the shared account's access groups)").append(lf);
        usage.append("                            (a comma separated list)").append(lf);
        usage.append("            access-users - the shared account's access users").append(lf);
        usage.append("                           (a comma separated list)").append(lf);
        usage.append("            balance - the shared account's current balance (a decimal number)").append(lf);
        usage.append("            comment-option - the shared account's commenting option. One of:").append(lf);
        usage.append("                NO_COMMENT - no comment may be entered").append(lf);
        usage.append("                COMMENT_REQUIRED - a comment must be entered").append(lf);
        usage.append("                COMMENT_OPTIONAL - the user may enter a comment or not").append(lf);
        usage.append("            disabled - whether or not the shared account is currently disabled").append(lf);
        usage.append("                       (TRUE or FALSE)").append(lf);
        usage.append("            invoice-option - the shared account's invoicing option. One of:").append(lf);
        usage.append("                ALWAYS_INVOICE - print jobs will always be invoiced").append(lf);
        usage.append("                NEVER_INVOICE - print jobs will never be invoiced").append(lf);
        usage.append("                USER_CHOICE_ON - the user can choose (default on/yes)").append(lf);
        usage.append("                USER_CHOICE_OFF - the user can choose (default off/no)").append(lf);
        usage.append("            notes - notes for the shared account (any text)").append(lf);
        usage.append("            pin - the shared account's PIN (any text, must be unique)").append(lf);
        usage.append("            restricted - whether or not the shared account is currently").append(lf);
        usage.append("                         restricted (TRUE or FALSE)").append(lf);
        usage.append("            overdraft-amount - the shared accounts's individual overdraft ").append(lf);
        usage.append("                                amount (a decimal number). This value is only ").append(lf);
        usage.append("                                relevant if the shared account is restricted and").append(lf);
        usage.append("                                the shared account's overdraft mode is set to").append(lf);
        usage.append("                                'individual'.").append(lf);
        usage.append("        <value> - the value to set (see <property> for valid values).").append(lf);
        usage.append("        NOTE: Any value other than true is treated as false, when passing in")
                .append(lf);
        usage.append("        boolean values.").append(lf);
        usage.append(lf);

        // main expects exactly three user arguments here, with no optional account.
        usage.append("    adjust-shared-account-account-balance <account_name> <adjustment> <comment>")
                .append(lf);
        usage.append("        Adjust a shared account's account balance.").append(lf);
        usage.append("        <account_name> - the shared account's full name.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append(lf);
        
        // main expects exactly three user arguments, like the adjust entry.
        usage.append("    set-shared-account-account-balance <account_name> <balance> <comment>").append(lf);
        usage.append("        Set a shared account's balance to a set value.").append(lf);
        usage.append("        <account_name> - the shared account's full name.").append(lf);
        usage.append("        <balance> - set the account to this value. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append(lf);
        
        usage.append("    add-new-shared-account <shared_account_name>").append(lf);
        usage.append("        Add a new shared account.").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account.").append(lf);
        usage.append(lf);
        
        // The doubled backslashes in the literals below print single backslashes in the help
        // output.
        usage.append("    rename-shared-account <curr_shared_account_name> <new_shared_account_name>")
                .append(lf);
        usage.append("        Rename an existing shared account.").append(lf);
        usage.append(
                        "        <curr_shared_account_name> - Current shared account name. Use a '\\' to")
                .append(lf);
        usage.append(
                        "                                     denote a subaccount e.g.: 'parent\\sub'")
                .append(lf);
        usage.append("        <new_shared_account_name> - New shared account name.").append(lf);

        usage.append("    rename-shared-account-by-id <accountId> <new_shared_account_name>")
                .append(lf);
        usage.append("        Rename an existing shared account.").append(lf);
        usage.append("        <accountId> - Current account Id.").append(lf);
        usage.append("        <new_shared_account_name> - New shared account name.").append(lf);
        
        // main takes exactly one name and prints the success line once the call returns.
        usage.append("    delete-existing-shared-account <shared_account_name>").append(lf);
        usage.append(
                        "        Delete a shared account from the system.  Use this method with care.")
                .append(lf);
        usage.append(
                        "        Calling this will permanently delete it from the shared account list")
                .append(lf);
        usage.append("        (print history records will remain).").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account to delete.")
                .append(lf);
        usage.append(lf);
        
        // The argument order is the account first, then the user.
        usage.append("    add-shared-account-access-user <shared_account_name> <username>").append(lf);
        usage.append(
                        "        Allow the given user access to the given shared account without using")
                .append(lf);
        usage.append("        a pin.").append(lf);
        usage.append(
                        "        <shared_account_name> - the name of the shared account to allow access")
                .append(lf);
        usage.append("                                to.").append(lf);
        usage.append("        <username> - the name of the user to give access to.").append(lf);
        usage.append(lf);
        
        usage.append("    add-shared-account-access-group <shared_account_name> <group_name>")
                .append(lf);
        usage.append(
                        "        Allow the given group access to the given shared account without using")
                .append(lf);
        usage.append("        a pin.").append(lf);
        usage.append(
                        "        <shared_account_name> - the name of the shared account to allow access")
                .append(lf);
        usage.append("                                to.").append(lf);
        usage.append("        <group_name> - the name of the group to give access to.").append(lf);
        usage.append(lf);
        
        // main prints the groups one per line.
        usage.append("    list-printer-access-groups <server_name> <printer_name>").append(lf);
        usage.append("        List all printer access groups for the given printer,").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.")
                .append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append(lf);
        
        // main takes exactly two arguments here: the account, then the user.
        usage.append("    remove-shared-account-access-user <shared_account_name> <username>")
                .append(lf);
        usage.append(
                        "        Revoke the given user'- access to the given shared account.")
                .append(lf);
        usage.append(
                        "        <shared_account_name> - the name of the shared account to revoke access")
                .append(lf);
        usage.append("                                to.").append(lf);
        usage.append("        <username> - the name of the user to revoke access for.").append(lf);
        usage.append(lf);
        
        usage.append("    remove-shared-account-access-group <shared_account_name> <group_name>")
                .append(lf);
        usage.append(
                        "        Revoke the given group's access to the given shared account.")
                .append(lf);
        usage.append(
                        "        <shared_account_name> - the name of the shared account to revoke access")
                .append(lf);
        usage.append("                                to.").append(lf);
        usage.append(
                        "        <group_name> - the name of the group to revoke access for.")
                .append(lf);
        usage.append(lf);
        
        // main requires exactly three user arguments and prints the value as returned.
        usage.append("    get-printer-property <server_name> <printer_name> <property>").append(lf);
        usage.append("        Gets a printer property.").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.")
                .append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append("        <property> - the name of the property to get. Valid properties include:")
                .append(lf);
        usage.append("            cost-model - the cost model used by the printer (e.g. SIMPLE)")
                .append(lf);
        usage.append("            custom-field-1 - the value for custom field 1 if set.")
                .append(lf);
        usage.append("            custom-field-2 - the value for custom field 2 if set.")
                .append(lf);
        usage.append("            custom-field-3 - the value for custom field 3 if set.")
                .append(lf);
        usage.append("            custom-field-4 - the value for custom field 4 if set.")
                .append(lf);
        usage.append("            custom-field-5 - the value for custom field 5 if set.")
                .append(lf);
        usage.append("            custom-field-6 - the value for custom field 6 if set.")
                .append(lf);
        usage.append("            disabled - whether or not the printer is currently disabled")
                .append(lf);
        usage.append("            print-stats.job-count - the total print job count for this printer")
                .append(lf);
        usage.append("            print-stats.page-count - the total printed page count for this")
                .append(lf);
        usage.append("                                     printer").append(lf);
        usage.append("            printer-id - the printer's unique identifier").append(lf);
        usage.append("            virtual - If the printer is a virtual queue").append(lf);
        usage.append("            device-functions - The the functions of the device. E.g COPIER")
                .append(lf);
        usage.append("            release-station - Returns the held job mode. I.e User held(STANDARD)")
                .append(lf);
        usage.append(lf);
        
        // main also refuses the ext-device.doc-proc.enabled property before contacting the server.
        usage.append("    set-printer-property <server_name> <printer_name> <property> <value>")
                .append(lf);
        usage.append("        Sets a printer property.").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.")
                .append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append("        <property> - the name of the property to set. Valid properties and")
                .append(lf);
        usage.append("                     values include:").append(lf);
        usage.append("            disabled - whether or not the printer is currently disabled")
                .append(lf);
        usage.append("                       (TRUE or FALSE)").append(lf);
        usage.append("            cost-model - the cost model used by the printer:").append(lf);
        usage.append("                          SIMPLE, AREA, SIZE_TABLE, SIZE_CATEGORY,").append(lf);
        usage.append("                          SIZE_DETAILED, SIZE_LENGTH, ").append(lf);
        usage.append("            custom-field-1 - the value for custom field 1").append(lf);
        usage.append("            custom-field-2 - the value for custom field 2").append(lf);
        usage.append("            custom-field-3 - the value for custom field 3").append(lf);
        usage.append("            custom-field-4 - the value for custom field 4").append(lf);
        usage.append("            custom-field-5 - the value for custom field 5").append(lf);
        usage.append("            custom-field-6 - the value for custom field 6").append(lf);
        usage.append("            override-user-level-settings - whether or not printer should")
                .append(lf);
        usage.append("                                           override user level settings.")
                .append(lf);
        usage.append("                                           (TRUE or FALSE)").append(lf);
        usage.append("            override-user-level-settings-charge-to - the name of the shared ")
                .append(lf);
        usage.append("                                    account. Use \"[personal]\" for personal")
                .append(lf);
        usage.append("                                    account. Use blank to disable charge to")
                .append(lf);
        usage.append("                                    settings.").append(lf);
        usage.append("            virtual - If the printer is virtual (TRUE or False)").append(lf);
        usage.append("            release-station - If the printer should hold release jobs").append(lf);
        usage.append("            Valid values: STANDARD(User held jobs), MANAGER_ONLY, DISABLED").append(lf);
        usage.append("            device-functions - The the functions of the device. E.g COPIER")
                .append(lf);
        usage.append("            Valid Values: RELEASE,COPIER,FAX,SCANNER").append(lf);
        usage.append("        <value> - the value to set (see <property> for valid values).")
                .append(lf);
        usage.append(lf);

        // main sends all when the device type is omitted.
        usage.append("    list-printers [<device type>]").append(lf);
        usage.append(
                        "        List the names of all the printers in the system, sorted by")
                .append(lf);
        usage.append("        printer name, one per line.").append(lf);
        usage.append("        <device type>(Optional) - Specify what kind of printer we want")
                .append(lf);
        usage.append("        the list to return. I.e printers, devices or all.").append(lf);
        usage.append("        If no device type is specified, a list of printers and devices is")
                .append(lf);
        usage.append("        returned.").append(lf);
        usage.append(lf);
        
        // The cost is parsed as a double in main.
        usage.append("    set-printer-cost-simple <server_name> <printer_name> <cost_per_page>")
                .append(lf);
        usage.append("        Sets the printer's page cost (using SIMPLE charging model).").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.")
                .append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append("        <cost_per_page> - the cost per page (simple charging model)")
                .append(lf);
        usage.append(lf);
        
        // The cost prints with five decimal places.
        usage.append("    get-printer-cost-simple <server_name> <printer_name>").append(lf);
        usage.append("        Get the printer's page cost (using SIMPLE charging model).").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.")
                .append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append(lf);
        
        // main takes the server, printer and reset-by name, in that order.
        usage.append("    reset-printer-counts <server_name> <printer_name> <reset_by>").append(lf);
        usage.append("        Reset the page and job counts associated with a printer.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("        <reset_by> - name of the user/script/process resetting the counts.")
                .append(lf);
        usage.append(lf);

        usage.append("    add-printer-group <server_name> <printer_name> <printer_group_name>")
                .append(lf);
        usage.append("        Add a printer to a single printer group in addition to existing printer")
                .append(lf);
        usage.append("        group membership.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("        <printer_group_name> -  name of a printer group.").append(lf);
        usage.append(lf);

        // The list is passed to the proxy as one string, so it must be a single command-line
        // argument.
        usage.append("    set-printer-groups <server_name> <printer_name> <printer_group_names>")
                .append(lf);
        usage.append("        Set the printer groups a printer belongs to, overwriting any existing")
                .append(lf);
        usage.append("        group membership.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("        <printer_group_names> - a comma separated list of printer group names.")
                .append(lf);
        usage.append("                                To clear all group association set to \" \".")
                .append(lf);
        usage.append(lf);
        
        usage.append("    enable-printer <server_name> <printer_name>").append(lf);
        usage.append("        Enable a printer.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.")
                .append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append(lf);

        // In this command the minutes are the third user argument.
        usage.append("    disable-printer <server_name> <printer_name> <minutes_disabled>")
                .append(lf);
        usage.append("        Disable a printer for a set period of time.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.")
                .append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append(
                        "        <minutes_disabled> - the time in minutes to disable. -1 indicates ")
                .append(lf);
        usage.append("        forever.").append(lf);
        usage.append(lf);
        
        // The printer name is forwarded as typed, including the bracketed all-printers form.
        usage.append("    delete-printer <server_name> <printer_name>").append(lf);
        usage.append("        Delete a printer.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.")
                .append(lf);
        usage.append("        <printer_name> - the printer's name. Use \"[All Printers]\" to delete")
                .append(lf);
        usage.append("                         all printers on the specified server.").append(lf);
        usage.append(lf);

        // main forwards the four names in the order shown.
        usage.append("    rename-printer <server_name> <printer_name> <new_server_name>").append(lf);
        usage.append("                   <new_printer_name>").append(lf);
        usage.append(
                        "        Rename a printer. This can be useful after migrating a print queue or")
                .append(lf);
        usage.append(
                        "        print server (i.e. the printer retains its history and settings under")
                .append(lf);
        usage.append(
                        "        the new name). Note that in some cases case sensitivity is important, so")
                .append(lf);
        usage.append("        care should be taken to enter the name exactly as it appears in the OS.")
                .append(lf);
        usage.append("        <server_name> - the existing printer's server name").append(lf);
        usage.append("        <printer_name> - the existing printer's queue name").append(lf);
        usage.append("        <new_server_name> - the new printer's server name").append(lf);
        usage.append("        <new_printer_name> - the new printer's queue name").append(lf);
        usage.append(lf);

        usage.append("    add-printer-access-group <server_name> <printer_name> <group_name>")
                .append(lf);
        usage.append("        Adds the user group to the printer's access group list.").append(lf);
        usage.append("        <server_name> - the printer's server name").append(lf);
        usage.append("        <printer_name> - the printer's queue name").append(lf);
        usage.append("        <group_name> - the name of the user group that needs to be added.")
                .append(lf);
        usage.append(lf);

        usage.append("    remove-printer-access-group <server_name> <printer_name> <group_name>")
                .append(lf);
        usage.append("        Removes the user group from the printer's access group list.")
                .append(lf);
        usage.append("        <server_name> - the printer's server name").append(lf);
        usage.append("        <printer_name> - the printer's queue name").append(lf);
        usage.append("        <group_name> - the name of the user group that needs to be removed.")
                .append(lf);
        usage.append(lf);

        
        // main also accepts this command without the context name and then sends an empty context
        // in its place.
        usage.append("    enable-printer-snmpv3 <server_name> <printer_name> ").append(lf);
        usage.append("                          <context_name> <user_name> ").append(lf);
        usage.append("                          <auth_password> <privacy_password> ").append(lf);
        usage.append("                          <auth_protocol> <privacy_protocol> ").append(lf);
        usage.append(
                        "        Enables SNMP V3 for the printer for printer status and Toner information")
                .append(lf);
        usage.append("        <server_name> - the printer's server name").append(lf);
        usage.append("        <printer_name> - the printer's queue name.").append(lf);
        usage.append("                         Use \"[All Printers]\" to enable").append(lf);
        usage.append("                         all printers on the specified server.").append(lf);
        usage.append(
                        "                         NB: This makes sense if all printers are from the same vendor.")
                .append(lf);
        usage.append("        <context_name> - the SNMP v3 context name").append(lf);
        usage.append("        <user_name> - the SNMP v3 authentication user name").append(lf);
        usage.append("        <auth_password> - the SNMP v3 authentication password").append(lf);
        usage.append("        <auth_protocol> - the SNMP v3 authentication protocol").append(lf);
        usage.append("        <privacy_protocol> - the SNMP v3 privacy/encryption protocol.").append(lf);
        usage.append(lf);
        
        // main takes exactly the server and printer name.
        usage.append("    disable-printer-snmpv3 <server_name> <printer_name> ").append(lf);
        usage.append(
                        "        Disables SNMP V3 for the printer for printer status and Toner information")
                .append(lf);
        usage.append("        Any SNMP requests will revert to SNMP V1").append(lf);
        usage.append("        <server_name> - the printer's server name").append(lf);
        usage.append("        <printer_name> - the printer's queue name.").append(lf);
        usage.append("                         Use \"[All Printers]\" to disable SNMP V3").append(lf);
        usage.append("                         on all printers on the specified server.")
                .append(lf);

        usage.append(lf);
        // main prints the returned configuration as text.
        usage.append("    get-printer-snmpv3 <server_name> <printer_name> ").append(lf);
        usage.append("        Get SNMP V3 printer configuration settings ").append(lf);
        usage.append("        <server_name> - the printer's server name").append(lf);
        usage.append("        <printer_name> - the printer's queue name.").append(lf);
        usage.append("                         Use \"[All Printers]\" to get SNMP V3 info")
                .append(lf);
        usage.append("                         on all printers on the specified server.")
                .append(lf);
        usage.append(lf);

        // main echoes the save location as typed once the call returns.
        usage.append("    generate-scheduled-report <report title> <save location>")
                .append(lf);
        usage.append("        Generates a scheduled report")
                .append(lf);
        usage.append("        <report title> - the title of the PaperCut scheduled report")
                .append(lf);
        usage.append("        <save location> - where on the server to save the report.")
                .append(lf);
        usage.append(lf);
        
        // As for printers, main accepts the command without the context name and sends an empty
        // one.
        usage.append("    enable-device-snmpv3 <device_name> ").append(lf);
        usage.append("                          <context_name> <user_name> ").append(lf);
        usage.append("                          <auth_password> <privacy_password> ").append(lf);
        usage.append("                          <auth_protocol> <privacy_protocol> ").append(lf);
        usage.append("        Enables SNMP V3 for the device for blocking errors or configuration")
                .append(lf);
        usage.append("        <device_name> - the device name").append(lf);
        usage.append("                        Use \"[All Devices]\" to enable SNMP V3 on all devices.")
                .append(lf);
        usage.append(
                        "                        NB: This makes sense if all devices are from the same vendor.")
                .append(lf);
        usage.append("        <context_name> - the SNMP v3 context name").append(lf);
        usage.append("        <user_name> - the SNMP v3 authentication user name").append(lf);
        usage.append("        <auth_password> - the SNMP v3 authentication password").append(lf);
        usage.append("        <auth_protocol> - the SNMP v3 authentication protocol").append(lf);
        usage.append("        <privacy_protocol> - the SNMP v3 privacy/encryption protocol.").append(lf);
        usage.append(lf);
        
        // main takes exactly one device name.
        usage.append("    disable-device-snmpv3 <device_name> ").append(lf);
        usage.append(
                        "        Disables SNMP V3 for the device for blocking errors or configuration")
                .append(lf);
        usage.append("        Any SNMP requests will revert to SNMP V1 or V2 as appropriate")
                .append(lf);
        usage.append("        <device_name> - the device name.").append(lf);
        usage.append("                        Use \"[All Devices]\" to disable SNMP V3 on all devices.")
                .append(lf);

        usage.append(lf);
        usage.append("    get-device-snmpv3 <device_name> ").append(lf);
        usage.append("        Get SNMP V3 device configuration settings ").append(lf);
        usage.append("        <device_name> - the device name.").append(lf);
        usage.append("                        Use \"[All Devices]\" to get SNMP V3 info on all devices.")
                .append(lf);
        usage.append(lf);

        // main forwards the group name and prints the success line.
        usage.append("    add-new-group <group_name>").append(lf);
        usage.append("        Add a new group to the system's group list. If PaperCut is connected")
                .append(lf);
        usage.append(
                        "        to a directory server then the group should already exist in the")
                .append(lf);
        usage.append("        network directory.").append(lf);
        usage.append("        <group_name> - The name of the group to add.").append(lf);
        usage.append(lf);
        
        usage.append("    sync-group <group_name>").append(lf);
        usage.append("        Syncs an existing group with the configured directory server, updating")
                .append(lf);
        usage.append("        the group membership").append(lf);
        usage.append("        <group_name> - The name of the group to sync.").append(lf);
        usage.append(lf);
        
        usage.append("    remove-group <group_name>").append(lf);
        usage.append("        Removes the group.").append(lf);
        usage.append("        <group_name> - The name of the group to remove.").append(lf);
        usage.append(lf);
        
        // main pages through the members 1000 at a time.
        usage.append("    get-group-members <group_name>").append(lf);
        usage.append("        Retrieves user name of all users in a group.").append(lf);
        usage.append("        <group_name> - The name of the group to query.").append(lf);
        usage.append(lf);
        
        // main returns the groups from a single call, without paging.
        usage.append("    get-user-groups <user_name>").append(lf);
        usage.append("        Retrieves all groups a single user belongs to")
                .append(lf);
        usage.append("        <user_name> - The name of the user to query.").append(lf);
        usage.append(lf);

        usage.append("    list-user-groups").append(lf);
        usage.append(
                        "        List the names of all the user groups in the system, sorted by")
                .append(lf);
        usage.append("        groupname, one per line.").append(lf);
        usage.append(lf);
        
        usage.append("    group-exists <group_name>").append(lf);
        usage.append("        Test to see if a group exists.").append(lf);
        usage.append("        <group_name> - the group name to test.").append(lf);
        usage.append(lf);

        // main parses the amount and the maximum as doubles and leaves the period as text.
        usage.append("    set-group-quota <group_name> <quota_amount> <period> <quota_max_accum>")
                .append(lf);
        usage.append("        <group_name> - the name of the group to set.").append(lf);
        usage.append("        <quota_amount> - the quota amount.").append(lf);
        usage.append("        <period> - the schedule period (i.e. DAILY, WEEKLY, MONTHLY).")
                .append(lf);
        usage.append("        <quota_max_accum> - the quota maximum accumulation amount. Set to ")
                .append(lf);
        usage.append("                            0.0 to have no limit.").append(lf);
        usage.append(lf);

        // main prints each returned entry as key : value.
        usage.append("    get-group-quota <group_name>").append(lf);
        usage.append("        Get the group quota allocation settings on a given group.").append(lf);
        usage.append("        Returns the quota amount, the schedule period and").append(lf);
        usage.append("             the quota maximumn accumulation amount.").append(lf);
        usage.append("        <group_name> - the name of the group to get.").append(lf);
        usage.append(lf);

        // main prints the proxy's result directly.
        usage.append("    use-card <user_name> <card_number>").append(lf);
        usage.append("        Redeem a card and place the credit on the user's account.").append(lf);
        usage.append("        <user_name> - the name of the user with the account to credit.")
                .append(lf);
        usage.append("        <card_number> - the number of the card to use.").append(lf);
        usage.append(lf);
        
        // main prints the success line as soon as the call returns.
        usage.append("    perform-online-backup").append(lf);
        usage.append("        Start an online backup.  The back file is written to ").append(lf);
        usage.append(
                        "        ~/server/data/backups. as a dated, zipped XML file. This process ")
                .append(lf);
        usage.append("        happens in the background.").append(lf);
        usage.append(lf);
        
        usage.append("    perform-group-sync").append(lf);
        usage.append(
                        "        Start the process of synchronizing the system's group membership with")
                .append(lf);
        usage.append(
                        "        the OS/Network/Domain's group membership. A call to this method will")
                .append(lf);
        usage.append(
                        "        commence the sync process and the operation will complete in the")
                .append(lf);
        usage.append("        background.").append(lf);
        usage.append(lf);
        
        usage.append("    perform-user-and-group-sync").append(lf);
        usage.append(
                        "        Start a full user and group synchronization. This is equivalent to")
                .append(lf);
        usage.append("        pressing the \"Synchronize Now\" button in the admin interface. No")
                .append(lf);
        usage.append(
                        "        existing users will be removed. Whether or not full details for existing")
                .append(lf);
        usage.append(
                        "        users will be updated depends on the current user/group sync settings as")
                .append(lf);
        usage.append(
                        "        defined in the admin interface. A call to this method will commence the")
                .append(lf);
        usage.append(
                        "        sync process and the operation will complete in the background.")
                .append(lf);
        usage.append(lf);
        
        // main parses both flags with Boolean.parseBoolean.
        usage.append(
                        "    perform-user-and-group-sync-advanced <delete_old_users> <update_details>")
                .append(lf);
        usage.append("        An advanced version of the user and group synchronization process")
                .append(lf);
        usage.append("        providing control over the sync settings. A call to this method will")
                .append(lf);
        usage.append(
                        "        commence the sync process and the operation will complete in the")
                .append(lf);
        usage.append("        background.").append(lf);
        usage.append("        <delete_old_users> - set to TRUE remove old users, else FALSE.")
                .append(lf);
        usage.append("        <update_details> - set to TRUE if existing users details (e.g. email,")
                .append(lf);
        usage.append("                           full-name, etc. ) are to be updated.").append(lf);
        usage.append(lf);
        
        usage.append("    add-new-users").append(lf);
        usage.append("        Calling this method will start a specialized user and group  ").append(lf);
        usage.append(
                        "        synchronization process optimized for tracking down adding any new ")
                .append(lf);
        usage.append(
                        "        users that exist in the OS/Network/Domain user directory and not in ")
                .append(lf);
        usage.append("        the system. Any existing user accounts will not be modified. A group ")
                .append(lf);
        usage.append(
                        "        synchronization will only be performed if new users are actually added ")
                .append(lf);
        usage.append("        to the system.").append(lf);
        usage.append(lf);
        
        // The answer prints as TRUE or FALSE.
        usage.append("    is-task-complete").append(lf);
        usage.append(
                        "        Returns TRUE if a long running task such as perform-group-sync,").append(lf);
        usage.append("        perform-user-and-group-sync, or add-new-users has completed.").append(lf);
        usage.append(lf);
        
        // main prints a COMPLETED line and a MESSAGE line.
        usage.append("    get-task-status").append(lf);
        usage.append(
                        "        Returns status information such as progress, completion status and, ")
                .append(lf);
        usage.append(
                        "        error messages, on the current or last run long running task such as ")
                .append(lf);
        usage.append(
                        "        perform-group-sync, perform-user-and-group-sync, or add-new-users.")
                .append(lf);
        usage.append(lf);
        
        // main checks that the file exists before sending its absolute path.
        usage.append("    batch-import-shared-accounts <import_file> <test>").append(lf);
        usage.append(
                        "                                 <delete_non_existent_accounts>")
                .append(lf);
        usage.append("        Import the shared accounts contained in the given tab-delimited import")
                .append(lf);
        usage.append("        file.").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append(
                        "        <test> - (TRUE or FALSE) If TRUE, perform a test only. The printed")
                .append(lf);
        usage.append(
                        "                 statistics will show what would have occurred if testing")
                .append(lf);
        usage.append("                 wasn't enabled. No accounts will be modified.").append(lf);
        usage.append(
                        "        <delete_non_existent_accounts> - (TRUE or FALSE) If TRUE, accounts that")
                .append(lf);
        usage.append(
                        "                             do not exist in the import file but exist in the")
                .append(lf);
        usage.append("                             system will be deleted.  If FALSE, they will be")
                .append(lf);
        usage.append("                             ignored.").append(lf);
        usage.append(lf);
        
        // main accepts three or four entries, so the last flag may be left out.
        usage.append("    batch-import-users <import_file> <create_new_users> <email_user_on_creation>")
                .append(lf);
        usage.append("        Import the users contained in the given tab-delimited import")
                .append(lf);
        usage.append(
                        "        file.  See the user manual chapter 'Batch User Data Import and Update'")
                .append(lf);
        usage.append("        for a description of the file format.").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <create_new_users>").append(lf);
        usage.append("              If TRUE, users only existing in the import file will be newly")
                .append(lf);
        usage.append("              created, otherwise ignored.").append(lf);
        usage.append("        <email_user_on_creation> (optional, default FALSE)").append(lf);
        usage.append("              If TRUE, users will be emailed as they are created by the import. ")
                .append(lf);
        usage.append(lf);

        // main defaults both overwrite flags to true and sends the email flag as null when it is
        // absent.
        usage.append(
                        "    batch-import-internal-users <import_file> <overwrite_existing_passwords>")
                .append(lf);
        usage.append("                              <overwrite_existing_pins> <email_user_on_creation>").append(lf);
        usage.append("        Import the internal users contained in the given tab-delimited import")
                .append(lf);
        usage.append("        file.  See the user manual chapter section 'Batch Internal User Import")
                .append(lf);
        usage.append("        File Format' for a description of the file format.").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <overwrite_existing_passwords> (optional, default TRUE) - (TRUE or")
                .append(lf);
        usage.append("              FALSE) If TRUE, passwords from the import file will overwrite")
                .append(lf);
        usage.append("              existing passwords where a user already has a has a password set.")
                .append(lf);
        usage.append("              If FALSE, existing passwords will not be changed.").append(lf);
        usage.append(
                        "        <overwrite_existing_pins> (optional, default TRUE) - (TRUE or FALSE) If")
                .append(lf);
        usage.append(
                        "              TRUE, PINs from the import file will overwrite existing PINs where")
                .append(lf);
        usage.append("              a user already has a has a PIN set.  If FALSE, existing PINs will")
                .append(lf);
        usage.append("              not be changed.").append(lf);
        usage.append("        <email_user_on_creation>").append(lf);
        usage.append("              If TRUE, users will be emailed as they are created by the import. ")
                .append(lf);
        usage.append(lf);

        // The PIN flag defaults to true in main.
        usage.append(
                        "    batch-import-user-card-id-numbers <import_file> <overwrite_existing_pins>")
                .append(lf);
        usage.append(
                        "        Import the user card/ID numbers and PINs contained in the given")
                .append(lf);
        usage.append(
                        "        tab-delimited import file.  See the user manual chapter 'Advanced User")
                .append(lf);
        usage.append("        Management' for a description of the file format).").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <overwrite_existing_pins> (optional, default TRUE) - (TRUE or FALSE) If")
                .append(lf);
        usage.append(
                        "              TRUE, PINs from the import file will overwrite existing PINs where")
                .append(lf);
        usage.append("              a user already has a has a PIN set.  If FALSE, existing PINs will")
                .append(lf);
        usage.append("              not be changed.").append(lf);
        usage.append(lf);
        
        // main checks that the file exists before starting the import.
        usage.append("    batch-import-printers <import_file>").append(lf);
        usage.append("        Updates printers based on the details contained in the given")
                .append(lf);
        usage.append(
                        "        tab-delimited import file, creating them if required. See the user")
                .append(lf);
        usage.append(
                        "        manual chapter 'Advanced Printer Management' for a description of the")
                .append(lf);
        usage.append("        file format).").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append(lf);

        // main sends 0 for the throughput when it is omitted.
        usage.append("    batch-create-devices <import_file> [<throughput>]").append(lf);
        usage.append("        Creates the devices contained in the given csv import file.").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <throughput> (optional, default 25) - the number of devices to create in parallel.").append(lf);
        usage.append(lf);

        usage.append("    deploy-staged-device <device_name>").append(lf);
        usage.append("        Deploys an existing staged device.").append(lf);
        usage.append("        <device_name> - the name of the device.").append(lf);
        usage.append(lf);

        usage.append("    is-device-staged <device_name>").append(lf);
        usage.append("        Check whether or not a device is staged.").append(lf);
        usage.append("        <device_name> - the name of the device.").append(lf);
        usage.append(lf);

        usage.append("    get-device-status <device_name>").append(lf);
        usage.append("        Get a text that represents the current status of a device.").append(lf);
        usage.append("        The text will contain the current device running status and any errors if applicable.").append(lf);
        usage.append("        <device_name> - the name of the device.").append(lf);
        usage.append(lf);

        // The doubled backslashes in the path literal print as single backslashes.
        usage.append("    create-user-client-accounts-file").append(lf);
        usage.append("        Saves a file containing shared accounts data for the user client.").append(lf);
        usage.append("        See the manual for more information on how this feature can be used.").append(lf);
        usage.append("        The file will be saved on the server to the location:").append(lf);
        usage.append("            [app-path]\\server\\data\\client\\client-accounts.dat").append(lf);
        usage.append(lf);
        usage.append("        If this file already exists it will be over-written.").append(lf);
        usage.append(lf);
        
        // main prints the returned value as it is.
        usage.append("    get-config <config-name>").append(lf);
        usage.append(
                        "        Gets the value of the given config value printing the result.")
                .append(lf);
        usage.append("        If the config value does not exist, a blank string is displayed.")
                .append(lf);
        usage.append("        <config-name> - the name of the config value to get.").append(lf);
        usage.append(lf);

        // main refuses the system.scan.ocr.mode key before contacting the server.
        usage.append("    set-config <config-name> <config-value>").append(lf);
        usage.append("        Sets the value of the given config item.").append(lf);
        usage.append("        NOTE: Take care updating config values. You may cause serious").append(lf);
        usage.append("              problems which can only be fixed by reinstallation of").append(lf);
        usage.append("              the application. Use the set-config command at your own risk.")
                .append(lf);
        usage.append("        <config-name> - the name of the config value to set.").append(lf);
        usage.append("        <config-value> - the value to set.").append(lf);
        usage.append(lf);

        // The job details must arrive as one argument.
        usage.append("    process-job <job-details>").append(lf);
        usage.append(
                        "        Takes the details of a job and logs and charges as if it were a \"real\"")
                .append(lf);
        usage.append(
                        "        job.  Jobs processed via this method are not susceptible to filters,")
                .append(lf);
        usage.append(
                        "        pop-ups, hold/release queues etc., they are simply logged.  See the user")
                .append(lf);
        usage.append(
                        "        manual section \"Importing Job Details\" for more information and the")
                .append(lf);
        usage.append("        format of <job-details>.").append(lf);
        usage.append("        <job-details> - the details of the job to log.").append(lf);
        usage.append(lf);

        // main prints the returned mode text as it is.
        usage.append("    get-user-overdraft-mode <username>").append(lf);
        usage.append("        Gets the overdraft mode for the user ('default' or 'individual').")
                .append(lf);
        usage.append(lf);

        // main passes the mode text through without checking it.
        usage.append("    set-user-overdraft-mode <username> <overdraft-mode>").append(lf);
        usage.append(
                        "        Sets the overdraft mode for the user where <overdraft-mode> is: ")
                .append(lf);
        usage.append("          individual - to use individual overdraft").append(lf);
        usage.append("          default - to use default overdraft").append(lf);
        usage.append(lf);

        // main prints the returned mode text as it is.
        usage.append("    get-shared-account-overdraft-mode <account_name>").append(lf);
        usage.append(
                        "        Gets the overdraft mode for the shared account ")
                .append(lf);
        usage.append("        ('default' or 'individual').").append(lf);
        usage.append(lf);

        // main passes the mode text through without checking it.
        usage.append("    set-shared-account-overdraft-mode <account_name> <overdraft-mode>")
                .append(lf);
        usage.append(
                        "        Sets the overdraft mode for the shared account where <overdraft-mode> ")
                .append(lf);
        usage.append("        is:").append(lf);
        usage.append("          individual - to use individual overdraft").append(lf);
        usage.append("          default - to use default overdraft").append(lf);
        usage.append(lf);

        // A relative dir is resolved in main against the install home, not the working directory.
        usage.append("    generate-printer-qr-codes <https_on> <server> <port> <dir>").append(lf);
        usage.append(
            "        Generates a QR code for each printer and saves them in <dir>."
        ).append(lf);
        usage.append(
            "        These QR codes can be used from the Mobile Print Release app to release"
        ).append(lf);
        usage.append(
            "        a job without the need to log in to a device."
        ).append(lf);
        usage.append(
            "        <https_on> Indicates whether encoded URLs should use HTTP or HTTPS"
        ).append(lf);
        usage.append(
            "                   (either TRUE or FALSE)"
        ).append(lf);
        usage.append(
            "        <server> public IP address or hostname of the PaperCut MF/NG"
        ).append(lf);
        usage.append(
            "                 Application Server"
        ).append(lf);
        usage.append(
            "        <port> Port number used by PaperCut MF/NG application server,"
        ).append(lf);
        usage.append(
            "               usually 9191 (HTTP) or 9192 (HTTPS)"
        ).append(lf);
        usage.append(
            "        <dir> The absolute or relative path from the NG/MF install directory,"
        ).append(lf);
        usage.append(
            "              to the folder in which the generated QR codes are"
        ).append(lf);
        usage.append(lf);

        // main checks that the file exists and sends its absolute path.
        usage.append("    install-license <license_file>").append(lf);
        usage.append("        Installs a new license file.").append(lf);
        usage.append("        <license_file> The new license file location").append(lf);

        // The text goes to standard output even when usage reports an error, so a failed argument
        // check prints help on stdout while still exiting with status 1.
        System.out.println(usage);
        // Every path through usage ends here. checkArgCount, checkBoolean and the command cases
        // rely on this call never returning.
        System.exit(1);
    }
}
