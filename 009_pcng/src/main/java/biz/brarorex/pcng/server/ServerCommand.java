/*
 * Runs a single administrative command per process from the shell. main first loads the server
 * configuration, then builds a proxy aimed at localhost on the configured port and gives it the
 * raw admin password. It then compares args[0] against a long chain of exact, case-sensitive
 * command names and forwards the remaining arguments to the matching proxy call. Results go to
 * standard output as bare values, as TRUE/FALSE, or as fixed success or background messages.
 * Argument-count errors and help requests print the usage text and exit with status 1, and any
 * exception raised while a command runs becomes an "Error: " line on standard error with exit
 * status 1.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.ldap.LdapTool;
import biz.brarorex.pcng.snmp.SNMPTool;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * <p>Command line admin using the XML-RPC server.</p>
 * <p>This class is included to provide direct access to server commands from shell.</p>
 */
public class ServerCommand {
    /**
     * Configuration loaded once at the start of main. It supplies the server port and admin
     * password for the proxy, and the port again for the direct connection in registerPrinter. It
     * stays null until the first try block in main succeeds, so no helper that reads it may run
     * before that point.
     */
    private static ServerConfig _config;
    /**
     * Proxy shared by the command branches in main and by waitForServerSetupToComplete. It is
     * built right after the configuration loads, so the configuration must be loaded first and the
     * proxy must exist before any command or helper touches it.
     */
    private static ServerCommandProxy _serverProxy;

    /**
     * Private so the class is never instantiated; all work goes through the static main and its
     * static helpers, which share the two static fields.
     */
    private ServerCommand() {
    }

    /**
     * args[0] is the command name and every later element is a positional argument, so each count
     * passed to checkArgCount includes the command itself. For example, "set-user-property user1
     * notes hello" has length 4 and passes checkArgCount(args, 4). Mutating commands report
     * through commandSuccess or commandBackgrounded, while queries print the returned value with
     * nothing around it.
     */
    public static void main(String[] args) {
        // With no arguments at all, usage prints the hint followed by the command list and then
        // exits the JVM with status 1, so control never reaches the return that follows.
        if (args.length == 0) {
            usage("Missing required COMMAND argument.");
            return;
        } else if (args[0].equals("-h") || args[0].equals("--help")) {
            // -h and --help print the full usage with no hint line. usage still exits with status
            // 1, so a help request also ends with a non-zero exit code, which scripts that test
            // the status will treat as a failure.
            usage();
            return;
        }

        // Create the config and server proxy.
        try {
            // The configuration is loaded before any command name is examined. An unknown command,
            // ldap-tool and snmp-tool all therefore need it to load as well, and any
            // ConfigException is reported as a rights problem rather than with its own message.
            _config = ServerConfig.getInstance();
        } catch (ServerConfig.ConfigException e) {
            System.err.println("Error: Access denied. (insufficient rights)\n");
            // SystemUtils.IS_OS_WINDOWS chooses the wording: on Windows the text asks whether the
            // command was run as Administrator, and on other systems it only asks for appropriate
            // privileges.
            if (SystemUtils.IS_OS_WINDOWS) {
                System.err.println("    This command must be run with appropriated elevated privileges.");
                System.err.println("    Did you run the command as Administrator or equivalent?\n");
            } else {
                System.err.println("    This command must be run with appropriate privileges.\n");
            }
            // Exiting here ensures the proxy construction below never runs with a null _config,
            // because _config.getServerPort would otherwise throw outside any try block.
            System.exit(1);
        }
        // The proxy always targets localhost, whatever server or printer names appear in the
        // arguments. It is given the configured port and the raw admin password from the
        // configuration, and every branch below reuses this one instance.
        _serverProxy = new ServerCommandProxy("localhost", _config.getServerPort(), _config.getAdminPasswordRaw());

        // Everything below is a single if/else chain: the first exact match on args[0] runs and
        // the rest are skipped. NumberFormatException from parseDouble or parseInt, out-of-range
        // array indexes and exceptions from proxy calls all fall through to the catch at the end,
        // which prints "Error: " plus the message and exits with status 1.
        try {
            // ----------------------------------------------------------------
            // Users
            // ----------------------------------------------------------------

            if (args[0].equals("user-exists")) {
                // Length 2 means exactly one argument after the command name. outputBoolean prints
                // TRUE or FALSE on its own line, so scripts can compare the output as text.
                checkArgCount(args, 2);
                outputBoolean(_serverProxy.isUserExists(args[1]));

            } else if (args[0].equals("get-user-property")) {
                checkArgCount(args, 3);
                // args[1] is the user and args[2] the property name. The value is printed exactly
                // as the proxy returns it, with no label, so a script can capture it directly.
                System.out.println(_serverProxy.getUserProperty(args[1], args[2]));

            } else if (args[0].equals("get-user-account-balance")) {
                // Accepts one or two arguments after the command: the username and an optional
                // account name. When the account is omitted an empty string is sent, which the
                // help text describes as asking for the total balance.
                checkArgCount(args, 2, 3);
                String account = (args.length == 3) ? args[2] : "";
                double b = _serverProxy.getUserAccountBalance(args[1], account);
                // Double.toString uses scientific notation for magnitudes of 10,000,000 and above
                // and below 0.001. A balance of 12.5 prints as 12.5, but 10000000 prints as 1.0E7
                // and 0.0005 as 5.0E-4, so scripts that parse this output must accept that form.
                System.out.println(Double.toString(b));

            } else if (args[0].equals("get-shared-account-account-balance")) {
                checkArgCount(args, 2);
                // The shared account balance uses the same Double.toString formatting rules as the
                // user balance above.
                double b = _serverProxy.getSharedAccountAccountBalance(args[1]);
                System.out.println(Double.toString(b));

            } else if (args[0].equals("set-user-property")) {
                checkArgCount(args, 4);
                // args[1] is the user, args[2] the property and args[3] the value, all passed as
                // strings. No check on the property name or value happens here, so an unknown
                // property shows up only as an error from the proxy call.
                _serverProxy.setUserProperty(args[1], args[2], args[3]);
                commandSuccess();

            } else if (args[0].equals("adjust-user-account-balance")) {
                // Takes four or five elements: username, adjustment, comment and an optional
                // account at args[4]. The adjustment is parsed before any call, so a non-numeric
                // amount such as "five" throws NumberFormatException and nothing is sent.
                checkArgCount(args, 4, 5);
                // Double.parseDouble trims surrounding whitespace and accepts signs and exponents,
                // so "+2.5", "-1" and "1e2" (which gives 100.0) are all valid adjustments.
                double adjustment = Double.parseDouble(args[2]);
                String account = (args.length == 5) ? args[4] : "";
                _serverProxy.adjustUserAccountBalance(args[1], adjustment, args[3], account);
                commandSuccess();

            } else if (args[0].equals("adjust-user-account-balance-if-available")) {
                checkArgCount(args, 4, 5);
                double adjustment = Double.parseDouble(args[2]);
                String account = (args.length == 5) ? args[4] : "";
                // Prints the boolean the proxy returns instead of a success message. A FALSE here
                // is a normal result, not an error, so the exit status stays 0 in either case.
                outputBoolean(_serverProxy.adjustUserAccountBalanceIfAvailable(args[1], adjustment, args[3], account));

            } else if (args[0].equals("adjust-user-account-balance-if-available-leave-remaining")) {
                // Takes five or six elements: username, adjustment, leave-remaining amount,
                // comment, and an optional account at args[5]. Both amounts are parsed as doubles
                // before the proxy is contacted.
                checkArgCount(args, 5, 6);
                double adjustment = Double.parseDouble(args[2]);
                double leaveRemaining = Double.parseDouble(args[3]);
                String account = (args.length == 6) ? args[5] : "";
                // The proxy receives user, adjustment, leave-remaining, comment and account, which
                // is the same order as on the command line.
                outputBoolean(_serverProxy.adjustUserAccountBalanceIfAvailableLeaveRemaining(
                        args[1], adjustment, leaveRemaining, args[4], account));

            } else if (args[0].equals("adjust-user-account-balance-by-group")) {
                // args[1] is a group name here, not a user; otherwise the layout matches
                // adjust-user-account-balance, with the optional account at args[4].
                checkArgCount(args, 4, 5);
                double adjustment = Double.parseDouble(args[2]);
                String account = (args.length == 5) ? args[4] : "";
                _serverProxy.adjustUserAccountBalanceByGroup(args[1], adjustment, args[3], account);
                // Prints the background message rather than commandSuccess. The text points the
                // user at the application log for the outcome, and this command reports no
                // per-user results itself.
                commandBackgrounded();

            } else if (args[0].equals("adjust-user-account-balance-by-group-up-to")) {
                // Takes five or six elements: group, adjustment, limit, comment, and an optional
                // account at args[5]. The limit is parsed exactly like the adjustment.
                checkArgCount(args, 5, 6);
                double adjustment = Double.parseDouble(args[2]);
                double limit = Double.parseDouble(args[3]);
                String account = (args.length == 6) ? args[5] : "";
                // The limit is passed between the adjustment and the comment, matching its
                // position on the command line.
                _serverProxy.adjustUserAccountBalanceByGroupUpTo(args[1], adjustment, limit, args[4], account);
                commandBackgrounded();

            } else if (args[0].equals("set-user-account-balance")) {
                // Same layout as adjust-user-account-balance, but args[2] is parsed as the new
                // absolute balance rather than as a change.
                checkArgCount(args, 4, 5);
                double balance = Double.parseDouble(args[2]);
                String account = (args.length == 5) ? args[4] : "";
                _serverProxy.setUserAccountBalance(args[1], balance, args[3], account);
                commandSuccess();

            } else if (args[0].equals("set-user-account-balance-by-group")) {
                checkArgCount(args, 4, 5);
                String account = (args.length == 5) ? args[4] : "";
                // Double.valueOf parses like Double.parseDouble but yields a boxed Double. This
                // by-group branch prints commandSuccess, whereas the two adjust-by-group branches
                // print the background message.
                _serverProxy.setUserAccountBalanceByGroup(args[1], Double.valueOf(args[2]), args[3], account);
                commandSuccess();

            } else if (args[0].equals("reset-user-counts")) {
                // Takes the username and the name of whoever is resetting the counts. This branch
                // prints nothing on success, so empty output with no error line is the only sign
                // that it worked.
                checkArgCount(args, 3);
                _serverProxy.resetUserCounts(args[1], args[2]);

            } else if (args[0].equals("re-apply-initial-user-settings")) {
                checkArgCount(args, 2);
                // Prints nothing on success either, unlike most mutating commands here.
                _serverProxy.reapplyInitialUserSettings(args[1]);

            } else if (args[0].equals("disable-printing-for-user")) {
                checkArgCount(args, 3);
                // Integer.parseInt rejects decimals and text, so "1.5" throws
                // NumberFormatException and is reported by the outer catch. Negative values such
                // as -1 parse normally and are passed through unchanged.
                int disableMins = Integer.parseInt(args[2]);
                _serverProxy.disablePrintingForUser(args[1], disableMins);
                commandSuccess();

            } else if (args[0].equals("add-new-user")) {
                checkArgCount(args, 2);
                // Sends only the username; the help text describes the account as being built from
                // the user directory and the group rules.
                _serverProxy.addNewUser(args[1]);
                commandSuccess();

            } else if (args[0].equals("rename-user")) {
                checkArgCount(args, 3);
                // The current name is args[1] and the new name args[2]; reversing them sends the
                // rename the other way round.
                _serverProxy.renameUserAccount(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("delete-existing-user")) {
                checkArgCount(args, 2);
                _serverProxy.deleteExistingUser(args[1]);
                commandSuccess();

            } else if (args[0].equals("add-new-internal-user")) {
                // Takes three to seven elements: username and password are required, then full
                // name, email, card id and PIN in that fixed order. A missing trailing field
                // becomes an empty string, so with length 4 only the full name is set. To give a
                // PIN, every earlier optional field must be present, using "" for the ones that
                // are not needed.
                checkArgCount(args, 3, 7);
                String username = args[1];
                String password = args[2];
                String fullName = (args.length > 3) ? args[3] : "";
                String email = (args.length > 4) ? args[4] : "";
                String cardId = (args.length > 5) ? args[5] : "";
                String pin = (args.length > 6) ? args[6] : "";
                // Nothing is printed after this call, so success shows as empty output.
                _serverProxy.addNewInternalUser(username, password, fullName, email, cardId, pin);

            } else if (args[0].equals("look-up-user-name-by-id-no")) {
                // Does not use checkArgCount: a wrong count prints usage without a hint line and
                // exits with status 1, so the lookup below only runs when there is exactly one
                // argument.
                if (args.length != 2) {
                    usage();
                }
                // Prints whatever the lookup returns for args[1]. According to the help text, a
                // blank line means that nothing matched.
                String idNo = _serverProxy.lookUpUserNameByIDNo(args[1]);
                System.out.println(idNo);

            } else if (args[0].equals("look-up-user-name-by-card-no")) {
                // Same hand-written count check as the id-number lookup, with the same exit on a
                // mismatch.
                if (args.length != 2) {
                    usage();
                }
                // The returned user name is printed as is; a blank line is the no-match case
                // described in the help text.
                String cardNo = _serverProxy.lookUpUserNameByCardNo(args[1]);
                System.out.println(cardNo);

            } else if (args[0].equals("add-user-to-group")) {
                checkArgCount(args, 3);
                // args[1] is the user and args[2] the group. Per the help text, this changes
                // membership only inside the application.
                _serverProxy.addUserToGroup(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("remove-user-from-group")) {
                checkArgCount(args, 3);
                // Same argument order as add-user-to-group, user first and group second.
                _serverProxy.removeUserFromGroup(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("add-admin-access-user")) {
                // The four admin-access commands each take a single name and print commandSuccess.
                // The user and group variants call separate proxy methods, so a group name passed
                // to the user command is treated as a user name.
                checkArgCount(args, 2);
                _serverProxy.addAdminAccessUser(args[1]);
                commandSuccess();

            } else if (args[0].equals("remove-admin-access-user")) {
                checkArgCount(args, 2);
                _serverProxy.removeAdminAccessUser(args[1]);
                commandSuccess();

            } else if (args[0].equals("add-admin-access-group")) {
                checkArgCount(args, 2);
                _serverProxy.addAdminAccessGroup(args[1]);
                commandSuccess();

            } else if (args[0].equals("remove-admin-access-group")) {
                checkArgCount(args, 2);
                _serverProxy.removeAdminAccessGroup(args[1]);
                commandSuccess();

            } else if (args[0].equals("set-user-account-selection-auto-select-shared-account")) {
                // Takes four elements: user, shared account name and the charge-personal flag.
                // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes",
                // "1" or a typo all become false without any error.
                checkArgCount(args, 4);
                _serverProxy.setUserAccountSelectionAutoSelectSharedAccount(args[1], args[2],
                        Boolean.parseBoolean(args[3]));
                commandSuccess();

            } else if (args[0].equals("set-user-account-selection-auto-charge-personal")) {
                checkArgCount(args, 2);
                // Takes only the username; no flags are involved in this mode.
                _serverProxy.setUserAccountSelectionAutoChargePersonal(args[1]);
                commandSuccess();

            } else if (args[0].equals("set-user-account-selection-standard-popup")) {
                // Takes seven elements: the username followed by five flags, in the order given in
                // the usage text (allow personal, allow list selection, allow PIN code, allow
                // printing as another user, charge to personal). Each flag goes through
                // parseBoolean, so a misplaced or misspelled flag is silently sent as false.
                checkArgCount(args, 7);
                _serverProxy.setUserAccountSelectionStandardPopup(args[1],
                        Boolean.parseBoolean(args[2]),
                        Boolean.parseBoolean(args[3]),
                        Boolean.parseBoolean(args[4]),
                        Boolean.parseBoolean(args[5]),
                        Boolean.parseBoolean(args[6]));
                commandSuccess();

            } else if (args[0].equals("list-user-accounts")) {
                // Takes no arguments beyond the command name.
                checkArgCount(args, 1);

                // NOTE: _serverProxy.listUserAccounts will return a maximum of 1000 user names.
                // Display users in batches and keep calling the method until there
                // are no more users.
                int offset = 0;
                // Paged fetch: the offset advances by the number of names actually received, and
                // the loop continues only while a full batch of 1000 came back. With 2500 accounts
                // the calls use offsets 0, 1000 and 2000, and the last call returns 500, which
                // ends the loop. With exactly 2000, a third call returns an empty batch and prints
                // one blank line.
                int batchSize = 1000;
                Vector<String> accounts;
                do {
                    accounts = _serverProxy.listUserAccounts(offset, batchSize);
                    offset += accounts.size();
                    // Each batch is printed as soon as it arrives, one name per line using the
                    // platform separator. println adds the final separator, so the next batch
                    // starts on a fresh line.
                    System.out.println(StringUtils.join(accounts.iterator(), SystemUtils.LINE_SEPARATOR));
                } while (accounts.size() == batchSize);

            } else if (args[0].equals("get-total-users")) {
                // There is no checkArgCount here, so any extra arguments after get-total-users are
                // ignored. The count is printed exactly as returned.
                System.out.println(_serverProxy.getTotalUsers());

                // ----------------------------------------------------------------
                // Shared Accounts
                // ----------------------------------------------------------------

            } else if (args[0].equals("list-shared-accounts")) {
                // Takes no arguments; the paging below works the same way as list-user-accounts.
                checkArgCount(args, 1);

                // NOTE: _serverProxy.listSharedAccounts will return a maximum of 1000 account names.
                // Display accounts in batches and keep calling the method until there
                // are no more accounts.
                int offset = 0;
                // Same 1000-name batches and stop rule as the user list: a short or empty batch
                // ends the loop.
                int batchSize = 1000;
                Vector<String> accounts;
                do {
                    // The offset grows by the size of each reply, so the next request starts right
                    // after the last name printed.
                    accounts = _serverProxy.listSharedAccounts(offset, batchSize);
                    offset += accounts.size();
                    System.out.println(StringUtils.join(accounts.iterator(), SystemUtils.LINE_SEPARATOR));
                } while (accounts.size() == batchSize);

            } else if (args[0].equals("list-user-shared-accounts")) {
                // Takes one argument, the user whose accessible shared accounts are listed.
                checkArgCount(args, 2);

                // NOTE: _serverProxy.listUserSharedAccounts will return a maximum of 1000 account names.
                // Display accounts in batches and keep calling the method until there
                // are no more accounts.
                int offset = 0;
                int batchSize = 1000;
                Vector<String> accounts;
                do {
                    // Every page is requested for the same user args[1]; only the offset changes
                    // between calls.
                    accounts = _serverProxy.listUserSharedAccounts(args[1], offset, batchSize);
                    offset += accounts.size();
                    System.out.println(StringUtils.join(accounts.iterator(), SystemUtils.LINE_SEPARATOR));
                } while (accounts.size() == batchSize);

            } else if (args[0].equals("shared-account-exists")) {
                checkArgCount(args, 2);
                // Prints TRUE or FALSE for the account name in args[1].
                outputBoolean(_serverProxy.isSharedAccountExists(args[1]));

            } else if (args[0].equals("get-shared-account-property")) {
                checkArgCount(args, 3);
                // args[1] is the shared account and args[2] the property; the value is printed as
                // returned.
                System.out.println(_serverProxy.getSharedAccountProperty(args[1], args[2]));

            } else if (args[0].equals("set-shared-account-property")) {
                checkArgCount(args, 4);
                // The value is passed as a single text argument. For access-groups and
                // access-users the usage text describes a comma separated list, which must be
                // quoted in the shell if it contains spaces.
                _serverProxy.setSharedAccountProperty(args[1], args[2], args[3]);
                commandSuccess();

            } else if (args[0].equals("adjust-shared-account-account-balance")) {
                checkArgCount(args, 4);
                // Exactly four elements, so unlike the user balance commands there is no optional
                // account argument. The adjustment is parsed as a double.
                double adjustment = Double.parseDouble(args[2]);
                _serverProxy.adjustSharedAccountAccountBalance(args[1], adjustment, args[3]);
                commandSuccess();

            } else if (args[0].equals("set-shared-account-account-balance")) {
                checkArgCount(args, 4);
                // args[2] is the absolute balance to set, and args[3] is the comment stored with
                // the transaction.
                double balance = Double.parseDouble(args[2]);
                _serverProxy.setSharedAccountAccountBalance(args[1], balance, args[3]);
                commandSuccess();

            } else if (args[0].equals("add-new-shared-account")) {
                checkArgCount(args, 2);
                // Takes only the new account's name.
                _serverProxy.addNewSharedAccount(args[1]);
                commandSuccess();

            } else if (args[0].equals("rename-shared-account")) {
                checkArgCount(args, 3);
                // The current name is args[1] and the new name args[2]. The help text shows a
                // backslash separating a parent account from its subaccount.
                _serverProxy.renameSharedAccount(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("delete-existing-shared-account")) {
                checkArgCount(args, 2);
                // Takes the name of the account to delete; the help text says print history
                // remains.
                _serverProxy.deleteExistingSharedAccount(args[1]);
                commandSuccess();

            } else if (args[0].equals("add-shared-account-access-user")) {
                checkArgCount(args, 3);
                // args[1] is the shared account and args[2] the user being granted access.
                _serverProxy.addSharedAccountAccessUser(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("add-shared-account-access-group")) {
                checkArgCount(args, 3);
                // The group variant has the same order: shared account first, then the group.
                _serverProxy.addSharedAccountAccessGroup(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("remove-shared-account-access-user")) {
                checkArgCount(args, 3);
                // Revokes access using the same account-then-user order as the add command.
                _serverProxy.removeSharedAccountAccessUser(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("remove-shared-account-access-group")) {
                checkArgCount(args, 3);
                // Revokes group access using the account-then-group order.
                _serverProxy.removeSharedAccountAccessGroup(args[1], args[2]);
                commandSuccess();

                // ----------------------------------------------------------------
                // Printers
                // ----------------------------------------------------------------

            } else if (args[0].equals("get-printer-property")) {
                checkArgCount(args, 4);
                // Printer commands identify a printer by server name args[1] and printer name
                // args[2]; here the property is args[3] and its value is printed as returned.
                System.out.println(_serverProxy.getPrinterProperty(args[1], args[2], args[3]));

            } else if (args[0].equals("set-printer-property")) {
                checkArgCount(args, 5);
                // args[3] is the property and args[4] the value, both passed as text.
                _serverProxy.setPrinterProperty(args[1], args[2], args[3], args[4]);
                commandSuccess();

            } else if (args[0].equals("list-printers")) {
                // Takes no arguments; printers are paged in batches of 1000 the same way as
                // accounts.
                checkArgCount(args, 1);

                // NOTE: _serverProxy.listPrinters will return a maximum of 1000 printer names.
                // Display printers in batches and keep calling the method until there
                // are no more printers.
                int offset = 0;
                int batchSize = 1000;
                Vector<String> printers;
                do {
                    // As with the account lists, an exact multiple of 1000 printers leads to one
                    // final empty call and a trailing blank line.
                    printers = _serverProxy.listPrinters(offset, batchSize);
                    offset += printers.size();
                    System.out.println(StringUtils.join(printers.iterator(), SystemUtils.LINE_SEPARATOR));
                } while (printers.size() == batchSize);

            } else if (args[0].equals("set-printer-cost-simple")) {
                checkArgCount(args, 4);
                // The cost is args[3], after the server and printer names, and is parsed as a
                // double before the call.
                double costPerPage = Double.parseDouble(args[3]);
                _serverProxy.setPrinterCostSimple(args[1], args[2], costPerPage);
                commandSuccess();

            } else if (args[0].equals("get-printer-cost-simple")) {
                checkArgCount(args, 3);
                double costPerPage = _serverProxy.getPrinterCostSimple(args[1], args[2]);
                // Printed with Double.toString, so a cost of 0.05 prints as 0.05 but 0.0005 prints
                // as 5.0E-4.
                System.out.println(Double.toString(costPerPage));

            } else if (args[0].equals("reset-printer-counts")) {
                checkArgCount(args, 4);
                // args[3] names who performed the reset; the printer is identified by server and
                // name as usual.
                _serverProxy.resetPrinterCounts(args[1], args[2], args[3]);
                commandSuccess();

            } else if (args[0].equals("add-printer-group")) {
                checkArgCount(args, 4);
                // add-printer-group passes one group name, while set-printer-groups below passes
                // args[3] as a single string that the usage text describes as a comma separated
                // list.
                _serverProxy.addPrinterGroup(args[1], args[2], args[3]);
                commandSuccess();

            } else if (args[0].equals("set-printer-groups")) {
                checkArgCount(args, 4);
                // An empty string in args[3] is passed through unchanged; per the help text it
                // clears all group membership.
                _serverProxy.setPrinterGroups(args[1], args[2], args[3]);
                commandSuccess();

            } else if (args[0].equals("enable-printer")) {
                checkArgCount(args, 3);
                // Takes only server and printer name; no duration is involved.
                _serverProxy.enablePrinter(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("disable-printer")) {
                checkArgCount(args, 4);
                // Minutes come from args[3] through Integer.parseInt. The help text's -1 parses as
                // an ordinary negative int and is passed through unchanged.
                int disableMins = Integer.parseInt(args[3]);
                _serverProxy.disablePrinter(args[1], args[2], disableMins);
                commandSuccess();

            } else if (args[0].equals("delete-printer")) {
                checkArgCount(args, 3);
                // args[2] is passed through unchanged, including the special all-printers name
                // described in the help text.
                _serverProxy.deletePrinter(args[1], args[2]);
                commandSuccess();

            } else if (args[0].equals("rename-printer")) {
                checkArgCount(args, 5);
                // Takes four names: existing server, existing printer, new server and new printer,
                // in that order.
                _serverProxy.renamePrinter(args[1], args[2], args[3], args[4]);
                commandSuccess();

            } else if (args[0].equals("add-printer-access-group")) {
                checkArgCount(args, 4);
                // args[3] is the user group added to the printer's access list.
                _serverProxy.addPrinterAccessGroup(args[1], args[2], args[3]);
                commandSuccess();

            } else if (args[0].equals("remove-printer-access-group")) {
                checkArgCount(args, 4);
                // Same argument order as the add command, removing the group instead.
                _serverProxy.removePrinterAccessGroup(args[1], args[2], args[3]);
                commandSuccess();

                // ----------------------------------------------------------------
                // Groups
                // ----------------------------------------------------------------

            } else if (args[0].equals("add-new-group")) {
                checkArgCount(args, 2);
                // Takes only the group name; the help text expects the group to exist in the
                // network directory already.
                _serverProxy.addNewGroup(args[1]);
                commandSuccess();

            } else if (args[0].equals("sync-group")) {
                checkArgCount(args, 2);
                // Syncs a single named group and reports commandSuccess once the call returns.
                _serverProxy.syncGroup(args[1]);
                commandSuccess();

            } else if (args[0].equals("list-user-groups")) {
                // Takes no arguments; groups are paged in batches of 1000 like the other lists.
                checkArgCount(args, 1);

                // NOTE: _serverProxy.listUserGroups will return a maximum of 1000 group names.
                // Display groups in batches and keep calling the method until there
                // are no more groups.
                int offset = 0;
                int batchSize = 1000;
                Vector<String> groups;
                do {
                    // The loop ends after the first batch shorter than 1000, including an empty
                    // one.
                    groups = _serverProxy.listUserGroups(offset, batchSize);
                    offset += groups.size();
                    System.out.println(StringUtils.join(groups.iterator(), SystemUtils.LINE_SEPARATOR));
                } while (groups.size() == batchSize);

            } else if (args[0].equals("remove-group")) {
                checkArgCount(args, 2);
                // Takes one group name to remove.
                _serverProxy.removeGroup(args[1]);
                commandSuccess();

            } else if (args[0].equals("get-user-groups")) {
                checkArgCount(args, 2);
                // Not paged: the whole Vector returned for the user is joined and printed in one
                // go, one group per line.
                Vector<String> groups = _serverProxy.getUserGroups(args[1]);
                System.out.println(StringUtils.join(groups.iterator(), SystemUtils.LINE_SEPARATOR));

            } else if (args[0].equals("group-exists")) {
                checkArgCount(args, 2);
                // Prints TRUE or FALSE for the group name in args[1].
                outputBoolean(_serverProxy.isGroupExists(args[1]));

            } else if (args[0].equals("set-group-quota")) {
                checkArgCount(args, 5);
                // The quota amount is args[2] and the maximum accumulation args[4]. The period
                // string in args[3] between them stays text, and the proxy receives amount, period
                // and maximum in that order.
                double quotaAmount = Double.parseDouble(args[2]);
                double quotaMaxAccum = Double.parseDouble(args[4]);
                _serverProxy.setGroupQuota(args[1], quotaAmount, args[3], quotaMaxAccum);
                commandSuccess();

            } else if (args[0].equals("get-group-quota")) {
                checkArgCount(args, 2);
                // Each entry prints as "key : value". Hashtable iteration order is not defined, so
                // the lines may come out in a different order between runs; Hashtable holds no
                // null values, so toString is never called on a null taken from the table.
                Hashtable<String, Object> quotas = _serverProxy.getGroupQuota(args[1]);
                for (Map.Entry<String, Object> e: quotas.entrySet()) {
                    System.out.println(e.getKey() + " : " + e.getValue().toString());
                }

                // ----------------------------------------------------------------
                // Cards
                // ----------------------------------------------------------------

            } else if (args[0].equals("use-card")) {
                checkArgCount(args, 3);
                // args[1] is the user and args[2] the card number. Whatever the proxy returns is
                // printed, and no success message is added.
                System.out.println(_serverProxy.useCard(args[1], args[2]));

                // ----------------------------------------------------------------
                // Other / Misc.
                // ----------------------------------------------------------------

            } else if (args[0].equals("get-task-status")) {
                checkArgCount(args, 1);
                // Prints two labelled lines, "COMPLETED: TRUE/FALSE" and "MESSAGE: text". print
                // followed by println keeps each label and its value on one line.
                ServerCommandProxy.TaskStatus ts = _serverProxy.getTaskStatus();
                System.out.print("COMPLETED: ");
                if (ts.isCompleted()) {
                    System.out.println("TRUE");
                } else {
                    System.out.println("FALSE");
                }
                System.out.print("MESSAGE: ");
                System.out.println(ts.getMessage());

            } else if (args[0].equals("is-task-complete")) {
                checkArgCount(args, 1);
                // Uses the same status call as get-task-status but prints only the completed flag,
                // as a bare TRUE or FALSE suited to polling scripts.
                ServerCommandProxy.TaskStatus ts = _serverProxy.getTaskStatus();
                outputBoolean(ts.isCompleted());

            } else if (args[0].equals("perform-online-backup")) {
                checkArgCount(args, 1);
                // Takes no arguments and prints commandSuccess once the proxy call returns.
                _serverProxy.performOnlineBackup();
                commandSuccess();

            } else if (args[0].equals("perform-group-sync")) {
                checkArgCount(args, 1);
                // Takes no arguments; the help text says the sync finishes in the background.
                _serverProxy.performGroupSync();
                commandSuccess();

            } else if (args[0].equals("perform-user-and-group-sync")) {
                checkArgCount(args, 1);
                // The basic sync takes no flags, while the advanced variant below takes two.
                _serverProxy.performUserAndGroupSync();
                commandSuccess();

            } else if (args[0].equals("perform-user-and-group-sync-advanced")) {
                checkArgCount(args, 3);
                // args[1] is the delete-old-users flag and args[2] the update-details flag. Both
                // go through parseBoolean, so anything other than "true" in any case is false.
                boolean deleteUsers = Boolean.parseBoolean(args[1]);
                boolean updateUserDetails = Boolean.parseBoolean(args[2]);
                _serverProxy.performUserAndGroupSyncAdvanced(deleteUsers, updateUserDetails);
                commandSuccess();

            } else if (args[0].equals("add-new-users")) {
                checkArgCount(args, 1);
                // Takes no arguments; the help text describes this as a sync that only adds new
                // users.
                _serverProxy.addNewUsers();
                commandSuccess();

            } else if (args[0].equals("batch-import-shared-accounts")) {
                checkArgCount(args, 4);
                // Boolean.valueOf(String) follows the same rule as parseBoolean and is unboxed
                // here. The file path is checked as part of the call's arguments, so a missing
                // file exits with status 1 before the server is contacted.
                boolean test = Boolean.valueOf(args[2]);
                boolean deleteNonExistentAccounts = Boolean.valueOf(args[3]);
                _serverProxy.batchImportSharedAccounts(
                        checkFileAndReturnAbsolutePath(args[1]), test, deleteNonExistentAccounts);
                // The test notice is printed after the import has already been started, and the
                // background message follows it.
                if (test) {
                    System.out.println("Starting test operation (no changes will be made)");
                }
                commandBackgrounded();

            } else if (args[0].equals("batch-import-internal-users")) {
                checkArgCount(args, 2, 4);
                // Both overwrite flags default to true when omitted. args[2] and args[3] override
                // them in that order, so the PIN flag can only be given together with the password
                // flag.
                boolean overwriteExistingPasswords = true;
                boolean overwriteExistingPINs = true;
                if (args.length > 2) {
                    overwriteExistingPasswords = Boolean.valueOf(args[2]);
                }
                if (args.length > 3) {
                    overwriteExistingPINs = Boolean.valueOf(args[3]);
                }
                // checkFileAndReturnAbsolutePath runs while the arguments are evaluated, before
                // batchImportInternalUsers is invoked, so a bad path never reaches the proxy.
                _serverProxy.batchImportInternalUsers(checkFileAndReturnAbsolutePath(args[1]),
                        overwriteExistingPasswords, overwriteExistingPINs);
                commandBackgrounded();

            } else if (args[0].equals("batch-import-user-card-id-numbers")) {
                checkArgCount(args, 2, 3);
                // Defaults to true; only a third element overrides it.
                boolean overwriteExistingPINs = true;
                if (args.length == 3) {
                    overwriteExistingPINs = Boolean.valueOf(args[2]);
                }
                _serverProxy.batchImportUserCardIdNumbers(checkFileAndReturnAbsolutePath(args[1]),
                        overwriteExistingPINs);
                commandBackgrounded();

            } else if (args[0].equals("batch-import-users")) {
                checkArgCount(args, 3);
                // The create-new-users flag is required here and has no default, unlike the other
                // import commands.
                boolean createNewUsers = Boolean.valueOf(args[2]);
                _serverProxy.batchImportUsers(checkFileAndReturnAbsolutePath(args[1]),
                        createNewUsers);
                commandBackgrounded();

            } else if (args[0].equals("create-user-client-accounts-file")) {
                checkArgCount(args, 1);
                // Takes no arguments; the output location is given only in the help text.
                _serverProxy.createUserClientAccountsFile();
                commandSuccess();
                
            } else if (args[0].equals("get-config")) {
                checkArgCount(args, 2);
                // The value is printed as returned; the help text says a missing key shows as a
                // blank line.
                System.out.println(_serverProxy.getConfigValue(args[1]));
            
            } else if (args[0].equals("set-config")) {
                checkArgCount(args, 3);
                // args[1] is the config name and args[2] the new value, both passed as text.
                _serverProxy.setConfigValue(args[1], args[2]);
                commandSuccess();
                
            } else if (args[0].equals("process-job")) {
                checkArgCount(args, 2);
                // The whole job description is a single argument, so it must be quoted in the
                // shell if it contains spaces.
                _serverProxy.processJob(args[1]);
                commandSuccess();

            } else if (args[0].equals("change-internal-admin-password")) {
                checkArgCount(args, 2);
                // The only branch here whose failure is a returned false: it prints a message to
                // standard error and exits with status 1 instead of relying on an exception.
                if (_serverProxy.changeInternalAdminPassword(args[1])) {
                    commandSuccess();
                } else {
                    System.err.println("Failed to change password.");
                    System.exit(1);
                }

            } else if (args[0].equals("run-command")) {
                // At least the custom command name is required; a shorter call prints usage and
                // exits with status 1.
                if (args.length < 2) {
                    usage();
                }
                Vector<String> commandArgs = new Vector<String>();
                // Everything after the custom command name, starting at args[2], is copied in
                // order into the Vector. With no extra arguments an empty Vector is sent.
                for (int i = 2; i < args.length; ++i) {
                    commandArgs.add(args[i]);
                }
                // The custom command's result is printed as returned.
                System.out.println(_serverProxy.runCommand(args[1], commandArgs));
                
            } else if (args[0].equals("wait-for-server-setup-to-complete")) {
                // There is no count check: a missing args[1] throws ArrayIndexOutOfBoundsException
                // and a non-integer throws NumberFormatException, and both are reported by the
                // outer catch with exit status 1. When the wait ends, nothing is printed and main
                // returns normally, whether setup completed or the timeout passed.
                int timeout = Integer.parseInt(args[1]);
                waitForServerSetupToComplete(timeout);

            } else if (args[0].equals("register-printer")) {
                // Checked by hand, with its own message naming the three expected values and then
                // an exit with status 1; usage is not printed for this command.
                if (args.length != 4) {
                    System.err.println("Invalid call to register-printer[server, printer, location]");
                    System.exit(1);
                }
                // registerPrinter handles its own call errors and exits on failure; on success
                // nothing is printed.
                registerPrinter(args[1], args[2], args[3]);
                
            } else if (args[0].equals("ldap-tool")) {
                // Forwards everything after the command name, so "ldap-tool a b" calls
                // LdapTool.main with {a, b}. The configuration and proxy have already been set up
                // by this point, although the tool receives only its own arguments.
                String[] ldapArgs = new String[args.length - 1];
                System.arraycopy(args, 1, ldapArgs, 0, ldapArgs.length);
                LdapTool.main(ldapArgs);
                
            } else if (args[0].equals("snmp-tool")) {
                // Same argument stripping as ldap-tool; any exception escaping SNMPTool.main
                // reaches the outer catch below.
                String[] snmpArgs = new String[args.length - 1];
                System.arraycopy(args, 1, snmpArgs, 0, snmpArgs.length);
                SNMPTool.main(snmpArgs);

            } else {
                // Unknown command: the error goes to standard error, a blank line to standard
                // output, then the usage text. usage exits with status 1, so the exit call after
                // it is not reached.
                System.err.println("Error: no command: '" + args[0] + "'");
                System.out.println();
                usage();
                System.exit(1);
            }

        } catch (Exception e) {
            // Only exceptions are caught here; System.exit calls in usage and the other helpers
            // end the process directly. If an exception carries no message, this prints "Error:
            // null".
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Register a printer with the system.
     *
     * @param serverName  server name hosting the printer.
     * @param printerName printer name
     * @param location    the location and/or description of the printer
     */
    private static void registerPrinter(String serverName, String printerName, String location) {
        // Builds its own client instead of using _serverProxy, targeting localhost on the
        // configured port. The serverName parameter is sent as data only and does not change which
        // host is contacted.
        XmlRpcClient xmlRpcClient;
        // Holds the raw reply, which is only checked to see whether it is an XmlRpcException.
        Object result = null;

        try {
            String serverURL = new URL("http", "localhost", _config.getServerPort(), "/rpc/providers/xmlrpc").toString();
            xmlRpcClient = new XmlRpcClient(serverURL);

        } catch (MalformedURLException e) {
            // Wrapped as an unchecked exception. registerPrinter is called inside main's try
            // block, so this surfaces there as "Error: Invalid server name supplied" with exit
            // status 1.
            throw new RuntimeException("Invalid server name supplied");
        }

        try {
            // XML-RPC parameters are positional, so server, printer and location must stay in this
            // order to match the remote method.
            Vector<Object> params = new Vector<Object>();
            params.add(serverName);
            params.add(printerName);
            params.add(location);

            // Calls the remote method by name. Only the three printer values are sent, and no
            // credential is added to the parameters.
            result = xmlRpcClient.execute("print-provider.registerPrinter", params);

            // A returned XmlRpcException is rethrown so the catch below reports it like a thrown
            // one; any other reply is discarded.
            if (result instanceof XmlRpcException) {
                throw ((XmlRpcException) result);
            }

        } catch (Exception e) {
            // Any failure in the call ends the process with status 1 here, before control returns
            // to main.
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Check the that the file exists and return the absolute file path.
     * Send text to std err and exit if file does not exist.
     *
     * @param fileName the filename to check.
     */
    private static String checkFileAndReturnAbsolutePath(String fileName) {
        // File.exists is true for directories as well as files, so a directory path passes this
        // check. A relative name resolves against the working directory, so "users.txt" run from
        // /tmp becomes /tmp/users.txt and the value passed on is always absolute.
        File f = new File(fileName);
        String absolutePath = "";
        if (f.exists()) {
            absolutePath = f.getAbsolutePath();
        } else {
            System.err.println("Cannot access '" + fileName + "': No such file.");
            // The empty initial value is never returned for a missing file, because the process
            // exits here.
            System.exit(1);
        }
        return absolutePath;
    }

    /**
     * Calls the _serverProxy.isServerSetupComplete() method periodically until
     * the method returns a TRUE value or the timeout elapses.
     *
     * @param timeoutSecs the time out in seconds.
     */
    private static void waitForServerSetupToComplete(int timeoutSecs) {
        // Determine when to timeout.
        long timeup = System.currentTimeMillis() + (1000 * timeoutSecs);

        // The deadline is computed as an int product before being widened to long, so timeouts
        // above 2147483 seconds overflow and wrap, which can put the deadline in the past. A zero
        // or negative timeout also puts it in the past, and then the loop never queries the
        // server.
        try {
            // The deadline is tested before each query, so the server is asked only while time
            // remains. With a 10 second timeout it is asked at roughly 0, 2.5, 5 and 7.5 seconds,
            // and the last sleep can run past the deadline by up to 2.5 seconds.
            while (timeup > System.currentTimeMillis() && !_serverProxy.isServerSetupComplete()) {
                // Sleep 2.5s before checking again.
                Thread.sleep(2500L);
            }

        } catch (Exception e) {
            // Covers an InterruptedException from the sleep and any failure of the setup query;
            // both end with exit status 1.
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Outputs textual representation on "TRUE" or "FALSE" for the given boolean value.
     *
     * @param b the boolean value.
     */
    private static void outputBoolean(boolean b) {
        // Prints in upper case. parseBoolean and valueOf accept "TRUE" in any case, so this output
        // can be fed back as a flag argument.
        if (b) {
            System.out.println("TRUE");
        } else {
            System.out.println("FALSE");
        }
    }

    /**
     * Fixed success line, printed only after the proxy call returned without throwing.
     */
    private static void commandSuccess() {
        System.out.println("Command executed successfully.");
    }

    /**
     * Used by the batch imports and the adjust-by-group commands. The text tells the user that the
     * work continues in the background and that its outcome appears in the application log.
     */
    private static void commandBackgrounded()
    {
        System.out.println("Operation started in the background.  Check the App. Log tab for details.");        
    }

    /**
     * Check to make sure that the specified number of arguments has been received,
     * else display a Usage message and exit.
     *
     * @param expecting The expected number of arguments including the command argument.
     * @param args      the arguments given. The method will check the number of
     *                  "arguments" only (no flags or options etc.). The first element
     *                  of the array will be taken as the actual command and will not be included
     *                  in the arguments check.
     */
    private static void checkArgCount(String[] args, int expecting) {
        // Compares against the full array length. For example, set-printer-property needs 5, so
        // four arguments after the command pass, and any other count prints "Expecting 4." before
        // usage exits with status 1.
        if (args.length != expecting) {
            // The -1 below is to remove the command argument count.
            usage("Invalid number of arguments. Expecting " + (expecting - 1) + ".");
        }
    }

    /**
     * Checks to see if the number of arguments received falls within a bandwidth.
     *
     * @param args           the arguments given. The method will check the number of
     *                       "arguments" only (no flags or options etc.). The first element
     *                       of the array will be taken as the actual command and will not be included
     *                       in the arguments check.
     * @param expectingLower the minimum number of arguments expected.
     * @param expectingUpper the maximum number of arguments expected.
     */
    private static void checkArgCount(String[] args, int expectingLower, int expectingUpper) {
        // Checks an inclusive range on the full length, and the message subtracts 1 from both
        // bounds. For example, add-new-internal-user uses 3 to 7, so 2 to 6 arguments after the
        // command are accepted and 1 or 7 are rejected.
        if (args.length < expectingLower || args.length > expectingUpper) {
            // The -1 below is to remove the command argument count.
            usage("Invalid number of arguments. Expecting beteen" + (expectingLower - 1) + " and " + (expectingUpper - 1) + '.');
        }
    }

    /**
     * Show a Usage message and exit.
     */
    private static void usage() {
        // isNotBlank is false for the empty hint, so the output starts directly at the Usage line.
        usage("");
    }

    /**
     * Show a Usage message and exit printing the user hint on the first line.
     *
     * @param usageHint hint for the user as to the cause of displaying the usage.
     */
    private static void usage(String usageHint) {
        // Uses the platform line separator from SystemUtils, so each help line ends with CRLF on
        // Windows and LF elsewhere.
        final String lf = SystemUtils.LINE_SEPARATOR;
        StringBuilder usage = new StringBuilder();

        // isNotBlank also rejects whitespace-only hints, so a hint made of spaces prints no hint
        // line. A real hint is followed by one blank line.
        if (StringUtils.isNotBlank(usageHint)) {
            usage.append(usageHint).append(lf);
            usage.append("").append(lf);
        }

        // The tool name shown here is plain text; nothing in this class reads it.
        usage.append("Usage: server-command COMMAND [ARGS...]").append(lf);
        usage.append("").append(lf);
        usage.append("   COMMAND  : The server command name.").append(lf);
        usage.append("   ARGS     : A list of arguments to supply to the command.").append(lf);
        usage.append("").append(lf);
        // The command list below is text only and plays no part in dispatch, so a command added to
        // main appears in help only if a matching block is appended here.
        usage.append("COMMANDS: ").append(lf);

        // --------------------------------------------------
        // Users
        // --------------------------------------------------

        usage.append("    user-exists <username>").append(lf);
        // Matches checkArgCount(args, 2) in main: <username> becomes args[1].
        usage.append("        Test to see if a user exists.").append(lf);
        usage.append("        <username> - the username to test.").append(lf);
        usage.append("").append(lf);

        // Matches checkArgCount(args, 2, 3): <username> is args[1] and the optional <account> is
        // args[2].
        usage.append("    get-user-account-balance <username> [<account>]").append(lf);
        usage.append("        Get a user's current account balance.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled. Leave blank to get total balance.").append(lf);
        usage.append("").append(lf);

        usage.append("    get-user-property <username> <property>").append(lf);
        usage.append("        Gets a user property.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        // The property names listed here are text only; main passes args[2] to the proxy without
        // checking it against this list.
        usage.append("        <property> - the name of the property to get. Valid properties include:").append(lf);
        usage.append("            balance - the user's current account balance").append(lf);
        usage.append("            primary-card-number - the user's primary card number").append(lf);
        usage.append("            secondary-card-number - the user's secondary card number").append(lf);
        usage.append("            card-pin - the user's card pin number").append(lf);
        usage.append("            default-shared-account - the user's default shared account name").append(lf);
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
        usage.append("").append(lf);

        // <username>, <property> and <value> map to args[1], args[2] and args[3], all sent as
        // strings.
        usage.append("    set-user-property <username> <property> <value>").append(lf);
        usage.append("        Sets a user property.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <property> - the name of the property to set. Valid properties and").append(lf);
        usage.append("                     values include:").append(lf);
        usage.append("            balance - the user's current account balance (a decimal number)").append(lf);
        usage.append("            primary-card-number - the user's card number (any text)").append(lf);
        usage.append("            secondary-card-number - the user's secondary card number (any text)").append(lf);
        usage.append("            card-pin - the user's card pin number (any text)").append(lf);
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
        usage.append("        <value> - the value to set (see <property> for valid values).").append(lf);
        usage.append("").append(lf);

        // <adjustment> is args[2], <comment> args[3] and [<account>] args[4]. The comment is a
        // single argument, so a comment of several words needs shell quoting.
        usage.append("    adjust-user-account-balance <username> <adjustment> <comment> [<account>]").append(lf);
        usage.append("        Adjust a user's account balance.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append("").append(lf);

        // The doubled backslash in the literal prints as a single backslash, which marks the usage
        // line as continuing on the next printed line.
        usage.append("    adjust-user-account-balance-if-available <username> <adjustment> \\").append(lf);
        usage.append("                <comment> [<account>]").append(lf);
        usage.append("        Adjust a user's account balance if there is enough credit available.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append("").append(lf);

        // The arguments map to args[1] through args[5], with both numeric values parsed as doubles
        // in main.
        usage.append("    adjust-user-account-balance-if-available-leave-remaining <username> \\").append(lf);
        usage.append("                <adjustment> <leave-remaining> <comment> [<account>]").append(lf);
        usage.append("        Adjust a user's account balance if there is enough credit available").append(lf);
        usage.append("        to leave the given amount available in the account.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <leave-remaining> - the amount to leave in the account.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append("").append(lf);

        // <group> is args[1]; main reports this one with the background message.
        usage.append("    adjust-user-account-balance-by-group <group> <adjustment> <comment> \\").append(lf);
        usage.append("                [<account>]").append(lf);
        usage.append("        Adjust the account balance for all users in a group.  This process ").append(lf);
        usage.append("        happens in the background.").append(lf);
        usage.append("        <group> - the group for which all users' accounts are to be adjusted.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append("").append(lf);

        // <limit> is args[3], between the adjustment and the comment.
        usage.append("    adjust-user-account-balance-by-group-up-to <group> <adjustment> <limit>").append(lf);
        usage.append("                <comment> [<account>]").append(lf);
        usage.append("        Adjust the account balance for all users in a group, but don't increase").append(lf);
        usage.append("        user balance beyond the given limit.  This process happens in the").append(lf);
        usage.append("        background.").append(lf);
        usage.append("        <group> - the group for which all users' accounts are to be adjusted.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <limit> - don't increase user balance beyond this limit.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append("").append(lf);

        // <balance> is parsed as a double and sets the balance rather than adjusting it.
        usage.append("    set-user-account-balance <username> <balance> <comment> [<account>]").append(lf);
        usage.append("        Set a user's account balance to a set value.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <balance> - set the account to this value. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append("").append(lf);

        // In main, <balance> is parsed with Double.valueOf.
        usage.append("    set-user-account-balance-by-group <group> <balance> <comment> [<account>]").append(lf);
        usage.append("        Set the balance for each member of a group to the given value.  This ").append(lf);
        usage.append("        process happens in the background. ").append(lf);
        usage.append("        <group> - the group for which all users' balance is to be set.").append(lf);
        usage.append("        <balance> - the value to set all users' balance to. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("        [<account>] - Optional personal account name. Only used when multiple").append(lf);
        usage.append("            personal accounts are enabled.").append(lf);
        usage.append("").append(lf);

        // <reset_by> is args[2]; main prints nothing after this command succeeds.
        usage.append("    reset-user-counts <username> <reset_by>").append(lf);
        usage.append("        Reset the page and job counts associated with a user.").append(lf);
        usage.append("        <username> - the user's username.").append(lf);
        usage.append("        <reset_by> - name of the user/script/process resetting the counts.").append(lf);
        usage.append("").append(lf);

        usage.append("    re-apply-initial-user-settings <username>").append(lf);
        usage.append("        Re-applies initial settings on the user. Initial user settings are based").append(lf);
        usage.append("        on group membership.").append(lf);
        usage.append("        <username> - the user's username. ").append(lf);
        usage.append("").append(lf);

        // <minutes_disabled> is parsed with Integer.parseInt in main, so decimals are rejected.
        usage.append("    disable-printing-for-user <username> <minutes_disabled>").append(lf);
        usage.append("        Disable printing for a user for a set period of time.").append(lf);
        usage.append("        <username> - the name of the user to disable printing for.").append(lf);
        usage.append("        <minutes_disabled> - the time in minutes to disable. -1 indicates ").append(lf);
        usage.append("        forever.").append(lf);
        usage.append("").append(lf);

        // Main passes <username> alone; the account setup described here happens on the server
        // side of the proxy call.
        usage.append("    add-new-user <username>").append(lf);
        usage.append("        Trigger the process of adding a new user account. Assuming the user ").append(lf);
        usage.append("        exists in the OS/Network/Domain user directory, the account will be ").append(lf);
        usage.append("        created with the correct initial settings as defined by the rules ").append(lf);
        usage.append("        set up in the admin interface under the Groups section.").append(lf);
        usage.append("        <username> - the user's system username.").append(lf);
        usage.append("").append(lf);

        // <current_username> is args[1] and <new_username> args[2].
        usage.append("    rename-user <current_username> <new_username>").append(lf);
        usage.append("        Rename the given existing user. Use this method with care. Renaming a").append(lf);
        usage.append("        user should be performed in conjunction with renaming the user in the").append(lf);
        usage.append("        OS/Network/Domain.").append(lf);
        usage.append("        <current_username> - the name of the user to rename.").append(lf);
        usage.append("        <new_username> - the user's new name.").append(lf);
        usage.append("").append(lf);

        // The single <username> is the only argument checked in main.
        usage.append("    delete-existing-user <username>").append(lf);
        usage.append("        Delete a user account from the system.  Use this method with care. ").append(lf);
        usage.append("        Calling this will perminantly delete the user account from the user ").append(lf);
        usage.append("        list (print history records remain).").append(lf);
        usage.append("        <username> - the user's system username.").append(lf);
        usage.append("").append(lf);

        // The usage line shows every field, but main accepts two to six arguments after the
        // command and fills any omitted trailing fields with empty strings.
        usage.append("    add-new-internal-user <username> <password> <full_name> <email> <card-id>").append(lf);
        usage.append("                          <pin>").append(lf);
        usage.append("        Create a new internal user.  Username and password are required.  Other").append(lf);
        usage.append("        properties may be omitted.  Properties may be changed after creation").append(lf);
        usage.append("        using 'set-user-property'.  For more information about internal users").append(lf);
        usage.append("        See the user manual chapter 'Managing Guests and Internal Users'.").append(lf);
        usage.append("        <username> - (required) the username of the new internal user.").append(lf);
        usage.append("        <password> - (required) user's password.").append(lf);
        usage.append("        <full_name> - (optional) user's full name.").append(lf);
        usage.append("        <email> - (optional) user's email address.").append(lf);
        usage.append("        <card-id> - the user's card or identity number.").append(lf);
        usage.append("        <pin> - the user's card/id PIN.").append(lf);
        usage.append("").append(lf);

        // Main checks this count by hand and prints usage without a hint when it is wrong.
        usage.append("    look-up-user-name-by-id-no <id-no>").append(lf);
        usage.append("        Looks up the user with the given user id number and prints out their").append(lf);
        usage.append("        user name.  If no match was found an empty line is printed out.").append(lf);
        usage.append("        <id-no> - The user id number to look up.").append(lf);
        usage.append("").append(lf);

        // The count is checked the same way as for the id-number lookup.
        usage.append("    look-up-user-name-by-card-no <card-no>").append(lf);
        usage.append("        Looks up the user with the given user card number and prints out their").append(lf);
        usage.append("        user name.  If no match was found an empty line is printed out.").append(lf);
        usage.append("        <card-no> - The user card number to look up.").append(lf);
        usage.append("").append(lf);

        // <username> is args[1] and <group> args[2].
        usage.append("    add-user-to-group <username> <group>").append(lf);
        usage.append("          Add a user to the specified group. It changes the group ").append(lf);
        usage.append("          membership within the application not in the OS/Network/Domain user").append(lf);
        usage.append("          directory.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <group> - the name of the group to which the user needs to be added.").append(lf);
        usage.append("").append(lf);

        usage.append("    remove-user-from-group <username> <group>").append(lf);
        usage.append("          Remove a user from the specified group. It changes the group ").append(lf);
        usage.append("          membership within the application not in the OS/Network/Domain user").append(lf);
        usage.append("          directory.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <group> - the name of the group from which the user needs to be removed.").append(lf);
        usage.append("").append(lf);

        // Each admin-access entry takes exactly one name.
        usage.append("    add-admin-access-user <username>").append(lf);
        usage.append("        Add a user as an admin with default admin rights.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("").append(lf);

        usage.append("    remove-admin-access-user <username>").append(lf);
        usage.append("        Remove an admin user from the list of admins.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("").append(lf);

        usage.append("    add-admin-access-group <groupname>").append(lf);
        usage.append("        Add a group as an admin group with default admin rights.").append(lf);
        usage.append("        <groupname> - the name of the group.").append(lf);
        usage.append("").append(lf);

        usage.append("    remove-admin-access-group <groupname>").append(lf);
        usage.append("        Remove a group from the list of admin groups.").append(lf);
        usage.append("        <groupname> - the name of the group.").append(lf);
        usage.append("").append(lf);

        // <charge_personal> is read with parseBoolean, so only "true" in any case enables it.
        usage.append("    set-user-account-selection-auto-select-shared-account <username>").append(lf);
        usage.append("                                                          <account_name>").append(lf);
        usage.append("                                                          <charge_personal>").append(lf);
        usage.append("        Sets a user's account selection to charge to a single shared account.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <account_name> - Full name of the shared account to charge to.").append(lf);
        usage.append("        <charge_personal> - whether or not personal account should be charged.").append(lf);
        usage.append("                            (TRUE or FALSE)").append(lf);
        usage.append("").append(lf);

        usage.append("    set-user-account-selection-auto-charge-personal <username>").append(lf);
        usage.append("        Sets a user's account selection to automatically charge to personal.").append(lf);
        usage.append("        account.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("").append(lf);

        // The flag order in this text matches the order in which main passes args[2] through
        // args[6].
        usage.append("    set-user-account-selection-standard-popup <username> <allow_personal>").append(lf);
        usage.append("                                              <allow_list_selection>").append(lf);
        usage.append("                                              <allow_pin_code>").append(lf);
        usage.append("                                              <allow_printing_as_another_user>").append(lf);
        usage.append("                                              <charge_to_personal>").append(lf);
        usage.append("        Sets a user's account selection to standard account selection popup.").append(lf);
        usage.append("        <username> - the name of the user.").append(lf);
        usage.append("        <allow_personal> - allow user to charge to personal account.").append(lf);
        usage.append("        <allow_list_selection> - allow user to select a shared account from").append(lf);
        usage.append("                                 list. (TRUE  or FALSE)").append(lf);
        usage.append("        <allow_pin_code> - allow user to select a shared account using pin.").append(lf);
        usage.append("        <allow_printing_as_another_user> - allow user to print as another user.").append(lf);
        usage.append("        <charge_to_personal> - when shared account is selected charge to").append(lf);
        usage.append("                               personal account. (TRUE or FALSE)").append(lf);
        usage.append("").append(lf);

        // Main fetches this list in batches of 1000 and prints each batch as it arrives.
        usage.append("    list-user-accounts").append(lf);
        usage.append("        List the names of all the user accounts in the system, sorted by").append(lf);
        usage.append("        username, one per line.").append(lf);
        usage.append("").append(lf);

        // Main performs no count check for this command.
        usage.append("    get-total-users").append(lf);
        usage.append("        Gets a count of all the users in the system.").append(lf);
        usage.append("").append(lf);

        // --------------------------------------------------
        // Shared Accounts
        // --------------------------------------------------

        usage.append("    list-shared-accounts").append(lf);
        // Paged in batches of 1000, like the user list.
        usage.append("        List the names of all the shared accounts in the system, sorted by").append(lf);
        usage.append("        shared account name, one per line.").append(lf);
        usage.append("").append(lf);

        // <username> is args[1] and is repeated on every paged request.
        usage.append("    list-user-shared-accounts <username>").append(lf);
        usage.append("        List the names of all the shared accounts accessible by the given user").append(lf);
        usage.append("        sorted by account name, one per line.").append(lf);
        usage.append("").append(lf);

        usage.append("    shared-account-exists <account_name>").append(lf);
        usage.append("        Test to see if a shared account exists.").append(lf);
        usage.append("        <account_name> - the shared account name to test.").append(lf);
        usage.append("").append(lf);

        usage.append("    get-shared-account-account-balance <account_name>").append(lf);
        usage.append("        Get shared account's current account balance.").append(lf);
        usage.append("        <account_name> - the shared account's full name.").append(lf);
        usage.append("").append(lf);

        // <account_name> is args[1] and <property> args[2]; the value is printed as returned.
        usage.append("    get-shared-account-property <account_name> <property>").append(lf);
        usage.append("        Gets a shared account property.").append(lf);
        usage.append("        <account_name> - the name of the user.").append(lf);
        usage.append("        <property> - the name of the property to get. Valid properties include:").append(lf);
        usage.append("            access-groups - the shared account's access groups").append(lf);
        usage.append("                            (a comma separated list)").append(lf);
        usage.append("                            Use blank to clear all groups").append(lf);
        usage.append("            access-users - the shared account's access users").append(lf);
        usage.append("                           (a comma separated list)").append(lf);
        usage.append("                            Use blank to clear all users").append(lf);
        usage.append("            balance - the shared account's current balance").append(lf);
        usage.append("            comment-option - the shared account's commenting option").append(lf);
        usage.append("            disabled - whether or not the shared account is currently disabled").append(lf);
        usage.append("            invoice-option - the shared account's invoicing option").append(lf);
        usage.append("            notes - notes for the shared account").append(lf);
        usage.append("            pin - the shared account's PIN").append(lf);
        usage.append("            restricted - whether or not the shared account is currently").append(lf);
        usage.append("                         restricted").append(lf);
        usage.append("").append(lf);

        // The value is a single argument, so a comma separated list containing spaces must be
        // quoted.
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
        usage.append("        <value> - the value to set (see <property> for valid values).").append(lf);
        usage.append("").append(lf);

        // This command takes exactly three arguments, with no optional account.
        usage.append("    adjust-shared-account-account-balance <account_name> <adjustment> <comment>").append(lf);
        usage.append("        Adjust a shared account's account balance.").append(lf);
        usage.append("        <account_name> - the shared account's full name.").append(lf);
        usage.append("        <adjustment> - the adjustment amount as a number. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("").append(lf);

        usage.append("    set-shared-account-account-balance <account_name> <balance> <comment>").append(lf);
        usage.append("        Set a shared account's balance to a set value.").append(lf);
        usage.append("        <account_name> - the shared account's full name.").append(lf);
        usage.append("        <balance> - set the account to this value. +ve or -ve.").append(lf);
        usage.append("        <comment> - a comment to be associated with the transaction.").append(lf);
        usage.append("").append(lf);

        // Takes exactly one name.
        usage.append("    add-new-shared-account <shared_account_name>").append(lf);
        usage.append("        Add a new shared account.").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account.").append(lf);
        usage.append("").append(lf);

        usage.append("    rename-shared-account <curr_shared_account_name> <new_shared_account_name>").append(lf);
        usage.append("        Rename an existing shared account.").append(lf);
        // The doubled backslashes in the literal print as single ones, so the help shows the
        // separator a user types between parent and subaccount.
        usage.append("        <curr_shared_account_name> - Current shared account name. Use a '\\' to").append(lf);
        usage.append("                                     denote a subaccount e.g.: 'parent\\sub'").append(lf);
        usage.append("        <new_shared_account_name> - New shared account name.").append(lf);

        // Takes exactly one account name.
        usage.append("    delete-existing-shared-account <shared_account_name>").append(lf);
        usage.append("        Delete a shared account from the system.  Use this method with care.").append(lf);
        usage.append("        Calling this will permanently delete it from the shared account list").append(lf);
        usage.append("        (print history records will remain).").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account to delete.").append(lf);
        usage.append("").append(lf);

        // <shared_account_name> is args[1] and <username> args[2].
        usage.append("    add-shared-account-access-user <shared_account_name> <username>").append(lf);
        usage.append("        Allow the given user access to the given shared account without using").append(lf);
        usage.append("        a pin.").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account to allow access").append(lf);
        usage.append("                                to.").append(lf);
        usage.append("        <username> - the name of the user to give access to.").append(lf);
        usage.append("").append(lf);

        usage.append("    add-shared-account-access-group <shared_account_name> <group_name>").append(lf);
        usage.append("        Allow the given group access to the given shared account without using").append(lf);
        usage.append("        a pin.").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account to allow access").append(lf);
        usage.append("                                to.").append(lf);
        usage.append("        <group_name> - the name of the group to give access to.").append(lf);
        usage.append("").append(lf);

        usage.append("    remove-shared-account-access-user <shared_account_name> <username>").append(lf);
        usage.append("        Revoke the given user'- access to the given shared account.").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account to revoke access").append(lf);
        usage.append("                                to.").append(lf);
        usage.append("        <username> - the name of the user to revoke access for.").append(lf);
        usage.append("").append(lf);

        usage.append("    remove-shared-account-access-group <shared_account_name> <group_name>").append(lf);
        usage.append("        Revoke the given group's access to the given shared account.").append(lf);
        usage.append("        <shared_account_name> - the name of the shared account to revoke access").append(lf);
        usage.append("                                to.").append(lf);
        usage.append("        <group_name> - the name of the group to revoke access for.").append(lf);
        usage.append("").append(lf);

        // --------------------------------------------------
        // Printers
        // --------------------------------------------------

        usage.append("").append(lf);

        // <server_name>, <printer_name> and <property> map to args[1] through args[3].
        usage.append("    get-printer-property <server_name> <printer_name> <property>").append(lf);
        usage.append("        Gets a printer property.").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.").append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append("        <property> - the name of the property to get. Valid properties include:").append(lf);
        usage.append("            disabled - whether or not the printer is currently disabled").append(lf);
        usage.append("            print-stats.job-count - the total print job count for this printer").append(lf);
        usage.append("            print-stats.page-count - the total printed page count for this").append(lf);
        usage.append("                                     printer").append(lf);
        usage.append("            cost-model - the cost model used by the printer (e.g. SIMPLE)").append(lf);
        usage.append("            custom-field-1 - the value for custom field 1 if set.").append(lf);
        usage.append("            custom-field-2 - the value for custom field 2 if set.").append(lf);
        usage.append("            custom-field-3 - the value for custom field 3 if set.").append(lf);
        usage.append("            custom-field-4 - the value for custom field 4 if set.").append(lf);
        usage.append("            custom-field-5 - the value for custom field 5 if set.").append(lf);
        usage.append("            custom-field-6 - the value for custom field 6 if set.").append(lf);
        usage.append("").append(lf);

        // <value> is args[4], sent as text.
        usage.append("    set-printer-property <server_name> <printer_name> <property> <value>").append(lf);
        usage.append("        Sets a printer property.").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.").append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append("        <property> - the name of the property to set. Valid properties and").append(lf);
        usage.append("                     values include:").append(lf);
        usage.append("            disabled - whether or not the printer is currently disabled").append(lf);
        usage.append("                       (TRUE or FALSE)").append(lf);
        usage.append("            custom-field-1 - the value for custom field 1").append(lf);
        usage.append("            custom-field-2 - the value for custom field 2").append(lf);
        usage.append("            custom-field-3 - the value for custom field 3").append(lf);
        usage.append("            custom-field-4 - the value for custom field 4").append(lf);
        usage.append("            custom-field-5 - the value for custom field 5").append(lf);
        usage.append("            custom-field-6 - the value for custom field 6").append(lf);
        usage.append("            override-user-level-settings - whether or not printer should").append(lf);
        usage.append("                                           override user level settings.").append(lf);
        usage.append("                                           (TRUE or FALSE)").append(lf);
        usage.append("            override-user-level-settings-charge-to - the name of the shared ").append(lf);
        // The escaped quotes print literally, so the help shows the bracketed personal marker
        // inside quotes.
        usage.append("                                    account. Use \"[personal]\" for personal").append(lf);
        usage.append("                                    account. Use blank to disable charge to").append(lf);
        usage.append("                                    settings.").append(lf);
        usage.append("        <value> - the value to set (see <property> for valid values).").append(lf);
        usage.append("").append(lf);

        // Paged in batches of 1000 in main.
        usage.append("    list-printers").append(lf);
        usage.append("        List the names of all the printers in the system, sorted by").append(lf);
        usage.append("        printer name, one per line.").append(lf);
        usage.append("").append(lf);

        // <cost_per_page> is args[3], parsed with Double.parseDouble.
        usage.append("    set-printer-cost-simple <server_name> <printer_name> <cost_per_page>").append(lf);
        usage.append("        Sets the printer's page cost (using SIMPLE charging model).").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.").append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append("        <cost_per_page> - the cost per page (simple charging model)").append(lf);
        usage.append("").append(lf);

        usage.append("    get-printer-cost-simple <server_name> <printer_name>").append(lf);
        usage.append("        Get the printer's page cost (using SIMPLE charging model).").append(lf);
        usage.append("        <server_name> - the name of the server the printer is hosted on.").append(lf);
        usage.append("        <printer_name> - the name of the printer.").append(lf);
        usage.append("").append(lf);

        // <reset_by> is args[3].
        usage.append("    reset-printer-counts <server_name> <printer_name> <reset_by>").append(lf);
        usage.append("        Reset the page and job counts associated with a printer.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("        <reset_by> - name of the user/script/process resetting the counts.").append(lf);
        usage.append("").append(lf);

        usage.append("    add-printer-group <server_name> <printer_name> <printer_group_name>").append(lf);
        usage.append("        Add a printer to a single printer group in addition to existing printer").append(lf);
        usage.append("        group membership.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("        <printer_group_name> -  name of a printer group.").append(lf);
        usage.append("").append(lf);

        // <printer_group_names> is passed as a single string.
        usage.append("    set-printer-groups <server_name> <printer_name> <printer_group_names>").append(lf);
        usage.append("        Set the printer groups a printer belongs to, overwriting any existing").append(lf);
        usage.append("        group membership.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("        <printer_group_names> - a comma separated list of printer group names.").append(lf);
        usage.append("                                To clear all group association set to \"\".").append(lf);
        usage.append("").append(lf);

        // Takes exactly two arguments after the command.
        usage.append("    enable-printer <server_name> <printer_name>").append(lf);
        usage.append("        Disable a printer for a set period of time.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("").append(lf);

        // <minutes_disabled> is args[3], parsed with Integer.parseInt.
        usage.append("    disable-printer <server_name> <printer_name> <minutes_disabled>").append(lf);
        usage.append("        Disable a printer for a set period of time.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        usage.append("        <printer_name> - the printer's name.").append(lf);
        usage.append("        <minutes_disabled> - the time in minutes to disable. -1 indicates ").append(lf);
        usage.append("        forever.").append(lf);
        usage.append("").append(lf);

        usage.append("    delete-printer <server_name> <printer_name>").append(lf);
        usage.append("        Delete a printer.").append(lf);
        usage.append("        <server_name> - the name of the server hosting the printer.").append(lf);
        // The escaped quotes print literally around the special printer name.
        usage.append("        <printer_name> - the printer's name. Use \"[All Printers]\" to delete").append(lf);
        usage.append("                         all printers on the specified server.").append(lf);
        usage.append("").append(lf);

        // The four names map to args[1] through args[4] in this order.
        usage.append("    rename-printer <server_name> <printer_name> <new_server_name>").append(lf);
        usage.append("                   <new_printer_name>").append(lf);
        usage.append("        Rename a printer. This can be useful after migrating a print queue or").append(lf);
        usage.append("        print server (i.e. the printer retains its history and settings under").append(lf);
        usage.append("        the new name). Note that in some cases case sensitivity is important, so").append(lf);
        usage.append("        care should be taken to enter the name exactly as it appears in the OS.").append(lf);
        usage.append("        <server_name> - the existing printer's server name").append(lf);
        usage.append("        <printer_name> - the existing printer's queue name").append(lf);
        usage.append("        <new_server_name> - the new printer's server name").append(lf);
        usage.append("        <new_printer_name> - the new printer's queue name").append(lf);
        usage.append("").append(lf);

        // <group_name> is args[3].
        usage.append("    add-printer-access-group <server_name> <printer_name> <group_name>").append(lf);
        usage.append("        Adds the user group to the printer's access group list.").append(lf);
        usage.append("        <server_name> - the printer's server name").append(lf);
        usage.append("        <printer_name> - the printer's queue name").append(lf);
        usage.append("        <group_name> - the name of the user group that needs to be added.").append(lf);
        usage.append("").append(lf);

        usage.append("    remove-printer-access-group <server_name> <printer_name> <group_name>").append(lf);
        usage.append("        Removes the user group from the printer's access group list.").append(lf);
        usage.append("        <server_name> - the printer's server name").append(lf);
        usage.append("        <printer_name> - the printer's queue name").append(lf);
        usage.append("        <group_name> - the name of the user group that needs to be removed.").append(lf);
        usage.append("").append(lf);

        // --------------------------------------------------
        // Groups
        // --------------------------------------------------

        usage.append("    add-new-group <group_name>").append(lf);
        // Takes exactly one group name.
        usage.append("        Add a new group to the system's group list. The group should already ").append(lf);
        usage.append("        exist in network directory.").append(lf);
        usage.append("        <group_name> - The name of the group to add.").append(lf);
        usage.append("").append(lf);

        usage.append("    sync-group <group_name>").append(lf);
        usage.append("        Syncs an existing group with the configured directory server, updating").append(lf);
        usage.append("        the group membership").append(lf);
        usage.append("        <group_name> - The name of the group to sync.").append(lf);
        usage.append("").append(lf);

        usage.append("    remove-group <group_name>").append(lf);
        usage.append("        Removes the group.").append(lf);
        usage.append("        <group_name> - The name of the group to remove.").append(lf);
        usage.append("").append(lf);

        usage.append("    get-user-groups <user_name>").append(lf);
        usage.append("        Retrieves all groups a single user belongs to").append(lf);
        usage.append("        <user_name> - The name of the user to query.").append(lf);
        usage.append("").append(lf);

        usage.append("    list-user-groups").append(lf);
        usage.append("        List the names of all the user groups in the system, sorted by").append(lf);
        usage.append("        groupname, one per line.").append(lf);
        usage.append("").append(lf);

        usage.append("    group-exists <group_name>").append(lf);
        usage.append("        Test to see if a group exists.").append(lf);
        usage.append("        <group_name> - the group name to test.").append(lf);
        usage.append("").append(lf);

        // The argument order here matches main: amount args[2], period args[3], maximum args[4].
        usage.append("    set-group-quota <group_name> <quota_amount> <period> <quota_max_accum>").append(lf);
        usage.append("        <group_name> - the name of the group to set.").append(lf);
        usage.append("        <quota_amount> - the quota amount.").append(lf);
        usage.append("        <period> - the schedule period (i.e. DAILY, WEEKLY, MONTHLY).").append(lf);
        usage.append("        <quota_max_accum> - the quota maximum accumulation amount. Set to ").append(lf);
        usage.append("                            0.0 to have no limit.").append(lf);
        usage.append("").append(lf);

        // Main prints each returned entry as "key : value" in Hashtable order.
        usage.append("    get-group-quota <group_name>").append(lf);
        usage.append("        Get the group quota allocation settings on a given group.").append(lf);
        usage.append("        Returns the quota amount, the schedule period and").append(lf);
        usage.append("             the quota maximumn accumulation amount.").append(lf);
        usage.append("        <group_name> - the name of the group to get.").append(lf);
        usage.append("").append(lf);

        // --------------------------------------------------
        // Cards
        // --------------------------------------------------

        usage.append("    use-card <user_name> <card_number>").append(lf);
        // <user_name> is args[1] and <card_number> args[2]; main prints the returned value.
        usage.append("        Redeem a card and place the credit on the user's account.").append(lf);
        usage.append("        <user_name> - the name of the user with the account to credit.").append(lf);
        usage.append("        <card_number> - the number of the card to use.").append(lf);
        usage.append("").append(lf);

        // --------------------------------------------------
        // Other / Misc.
        // --------------------------------------------------

        usage.append("    perform-online-backup").append(lf);
        // The path is printed literally; nothing here expands the tilde.
        usage.append("        Start an online backup.  The back file is written to ").append(lf);
        usage.append("        ~/server/data/backups. as a dated, zipped XML file. This process ").append(lf);
        usage.append("        happens in the background.").append(lf);
        usage.append("").append(lf);

        usage.append("    perform-group-sync").append(lf);
        usage.append("        Start the process of synchronizing the system's group membership with").append(lf);
        usage.append("        the OS/Network/Domain's group membership. A call to this method will").append(lf);
        usage.append("        commence the sync process and the operation will complete in the").append(lf);
        usage.append("        background.").append(lf);
        usage.append("").append(lf);

        usage.append("    perform-user-and-group-sync").append(lf);
        usage.append("        Start a full user and group synchronization. This is equivalent to").append(lf);
        usage.append("        pressing the \"Synchronize Now\" button in the admin interface. No").append(lf);
        usage.append("        existing users will be removed. Whether or not full details for existing").append(lf);
        usage.append("        users will be updated depends on the current user/group sync settings as").append(lf);
        usage.append("        defined in the admin interface. A call to this method will commence the").append(lf);
        usage.append("        sync process and the operation will complete in the background.").append(lf);
        usage.append("").append(lf);

        // Both flags are read with parseBoolean in main.
        usage.append("    perform-user-and-group-sync-advanced <delete_old_users> <update_details>").append(lf);
        usage.append("        An advanced version of the user and group synchronization process").append(lf);
        usage.append("        providing control over the sync settings. A call to this method will").append(lf);
        usage.append("        commence the sync process and the operation will complete in the").append(lf);
        usage.append("        background.").append(lf);
        usage.append("        <delete_old_users> - set to TRUE remove old users, else FALSE.").append(lf);
        usage.append("        <update_details> - set to TRUE if existing users details (e.g. email,").append(lf);
        usage.append("                           full-name, etc. ) are to be updated.").append(lf);
        usage.append("").append(lf);

        usage.append("    add-new-users").append(lf);
        usage.append("        Calling this method will start a specialized user and group  ").append(lf);
        usage.append("        synchronization process optimized for tracking down adding any new ").append(lf);
        usage.append("        users that exist in the OS/Network/Domain user directory and not in ").append(lf);
        usage.append("        the system. Any existing user accounts will not be modified. A group ").append(lf);
        usage.append("        synchronization will only be performed if new users are actually added ").append(lf);
        usage.append("        to the system.").append(lf);
        usage.append("").append(lf);

        // Prints only the completed flag from the same status call that get-task-status uses.
        usage.append("    is-task-complete").append(lf);
        usage.append("        Returns TRUE if a long running task such as perform-group-sync,").append(lf);
        usage.append("        perform-user-and-group-sync, or add-new-users has completed.").append(lf);
        usage.append("").append(lf);

        // Main prints this as two labelled lines, COMPLETED and MESSAGE.
        usage.append("    get-task-status").append(lf);
        usage.append("        Returns status information such as progress, completion status and, ").append(lf);
        usage.append("        error messages, on the current or last run long running task such as ").append(lf);
        usage.append("        perform-group-sync, perform-user-and-group-sync, or add-new-users.").append(lf);
        usage.append("").append(lf);

        // Both flags are read with Boolean.valueOf, so "TRUE" and "true" both work. Main checks
        // that the file exists before sending anything.
        usage.append("    batch-import-shared-accounts <import_file> <test>").append(lf);
        usage.append("                                 <delete_non_existent_accounts>").append(lf);
        usage.append("        Import the shared accounts contained in the given tab-delimited import").append(lf);
        usage.append("        file.").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <test> - (TRUE or FALSE) If TRUE, perform a test only. The printed").append(lf);
        usage.append("                 statistics will show what would have occurred if testing").append(lf);
        usage.append("                 wasn't enabled. No accounts will be modified.").append(lf);
        usage.append("        <delete_non_existent_accounts> - (TRUE or FALSE) If TRUE, accounts that").append(lf);
        usage.append("                             do not exist in the import file but exist in the").append(lf);
        usage.append("                             system will be deleted.  If FALSE, they will be").append(lf);
        usage.append("                             ignored.").append(lf);
        usage.append("").append(lf);

        // <create_new_users> is required and is read with Boolean.valueOf.
        usage.append("    batch-import-users <import_file> <create_new_users>").append(lf);
        usage.append("        Import the users contained in the given tab-delimited import").append(lf);
        usage.append("        file.  See the user manual chapter 'Batch User Data Import and Update'").append(lf);
        usage.append("        for a description of the file format.").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <create_new_users>").append(lf);
        usage.append("              If TRUE, users only existing in the import file will be newly").append(lf);
        usage.append("              created, otherwise ignored.").append(lf);
        usage.append("").append(lf);

        // Omitted flags default to true in main, and the second flag needs the first to be
        // present.
        usage.append("    batch-import-internal-users <import_file> <overwrite_existing_passwords>").append(lf);
        usage.append("                                <overwrite_existing_pins>").append(lf);
        usage.append("        Import the internal users contained in the given tab-delimited import").append(lf);
        usage.append("        file.  See the user manual chapter 'Managing Guests and Internal Users'").append(lf);
        usage.append("        for a description of the file format.").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <overwrite_existing_passwords> (optional, default TRUE) - (TRUE or").append(lf);
        usage.append("              FALSE) If TRUE, passwords from the import file will overwrite").append(lf);
        usage.append("              existing passwords where a user already has a has a password set.").append(lf);
        usage.append("              If FALSE, existing passwords will not be changed.").append(lf);
        usage.append("        <overwrite_existing_pins> (optional, default TRUE) - (TRUE or FALSE) If").append(lf);
        usage.append("              TRUE, PINs from the import file will overwrite existing PINs where").append(lf);
        usage.append("              a user already has a has a PIN set.  If FALSE, existing PINs will").append(lf);
        usage.append("              not be changed.").append(lf);
        usage.append("").append(lf);

        // The PIN flag is optional and defaults to true in main.
        usage.append("    batch-import-user-card-id-numbers <import_file> <overwrite_existing_pins>").append(lf);
        usage.append("        Import the user card/ID numbers and PINs contained in the given").append(lf);
        usage.append("        tab-delimited import file.  See the user manual chapter 'Advanced User").append(lf);
        usage.append("        Management' for a description of the file format).").append(lf);
        usage.append("        <import_file> - the import file location.").append(lf);
        usage.append("        <overwrite_existing_pins> (optional, default TRUE) - (TRUE or FALSE) If").append(lf);
        usage.append("              TRUE, PINs from the import file will overwrite existing PINs where").append(lf);
        usage.append("              a user already has a has a PIN set.  If FALSE, existing PINs will").append(lf);
        usage.append("              not be changed.").append(lf);
        usage.append("").append(lf);

        usage.append("    create-user-client-accounts-file").append(lf);
        usage.append("        Saves a file containing shared accounts data for the user client.").append(lf);
        usage.append("        See the manual for more information on how this feature can be used.").append(lf);
        usage.append("        The file will be saved on the server to the location:").append(lf);
        // Each doubled backslash in the literal prints as one, giving a Windows-style path in the
        // help output.
        usage.append("            [app-path]\\server\\data\\client\\client-accounts.dat").append(lf);
        usage.append("").append(lf);
        usage.append("        If this file already exists it will be over-written.").append(lf);
        usage.append("").append(lf);
        
        // <config-name> is args[1].
        usage.append("    get-config <config-name>").append(lf);
        usage.append("        Gets the value of the given config value printing the result.").append(lf);
        usage.append("        If the config value does not exist, a blank string is displayed.").append(lf);
        usage.append("        <config-name> - the name of the config value to get.").append(lf);
        usage.append("").append(lf);

        // <config-name> is args[1] and <config-value> args[2].
        usage.append("    set-config <config-name> <config-value>").append(lf);
        usage.append("        Sets the value of the give config item.").append(lf);
        usage.append("        NOTE: Take care updating config values. You may cause serious").append(lf);
        usage.append("              problems which can only be fixed by reinstallation of").append(lf);
        usage.append("              the application. Use the set-config command at your own risk.").append(lf);
        usage.append("        <config-name> - the name of the config value to set.").append(lf);
        usage.append("        <config-value> - the value to set.").append(lf);
        usage.append("").append(lf);

        // <job-details> must arrive as a single argument, so it needs shell quoting if it contains
        // spaces.
        usage.append("    process-job <job-details>").append(lf);
        usage.append("        Takes the details of a job and logs and charges as if it were a \"real\"").append(lf);
        usage.append("        job.  Jobs processed via this method are not susceptible to filters,").append(lf);
        usage.append("        pop-ups, hold/release queues etc., they are simply logged.  See the user").append(lf);
        usage.append("        manual section \"Importing Job Details\" for more information and the").append(lf);
        usage.append("        format of <job-details>.").append(lf);
        usage.append("        <job-details> - the details of the job to log.").append(lf);
        usage.append("").append(lf);

        // Every argument after the command name is forwarded in order.
        usage.append("    run-command command-name [command args]").append(lf);
        usage.append("        Runs a custom command on the server. By default the server does not").append(lf);
        usage.append("        include any custom commands.  The command arguments depend on the custom").append(lf);
        usage.append("        command being run.").append(lf);

        // --------------------------------------------------

        System.out.println(usage.toString());
        // Help goes to standard output, and every path through usage ends the process with status
        // 1, including -h and --help. Callers in main therefore never continue past a usage call.
        System.exit(1);
    }
}
