/*
 * Parses command-line options into an LdapConfig, then runs one of four directory queries named by
 * the first non-option argument and prints the results to standard output. main first calls
 * parseCommandLineArgs, which ends the process with usage text on a parse error or -H. It then
 * applies the Active Directory or Novell presets before the individual field options, so explicit
 * options win over preset values. Each command delegates to LdapUtils, and user rows go through
 * printUser as tab-separated lines. Any exception from a command is logged, echoed to standard
 * error, and ends the process with status 1.
 */
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line tool for LDAP queries.
 */
public final class LdapTool {

    private static final Logger logger = LoggerFactory.getLogger(LdapTool.class);

    /**
     * Command words accepted as the first plain argument; main lowercases and trims that argument
     * before matching, so "ALL-USERS " also selects all-users.
     */
    private static final String CMD_ALL_USERS = "all-users";
    private static final String CMD_ALL_GROUPS = "all-groups";
    private static final String CMD_GROUP_MEMBERS = "group-members";
    private static final String CMD_AUTH = "auth";
    /**
     * COMMANDS only feeds the usage text and the missing-command message; a new command also needs
     * a case in main's switch.
     */
    private static final String[] COMMANDS = new String[] { CMD_ALL_USERS, CMD_ALL_GROUPS, CMD_GROUP_MEMBERS, CMD_AUTH };

    /**
     * Logger names whose configurations enableDebugging raises to DEBUG and attaches the file
     * appender to.
     */
    private static final String[] LOGGER_NAMES = { "biz.brarorex", "com.papercut" };

    /**
     * Static entry point only; no instances.
     */
    private LdapTool() {
    }

    public static void main(String[] args) {

        // Never null here, because parseCommandLineArgs exits the process instead of returning on
        // a parse failure or a help request.
        CommandLine cmdLine = parseCommandLineArgs(args);

        // Get default config
        final LdapConfig conf = new LdapConfig();

        // Check and set debugging
        if (cmdLine.hasOption("d")) {
            // Done before any other option is applied, so the configuration dump logged at debug
            // level just before the command runs is visible with -d.
            enableDebugging();
        }

        // Check ActiveDirectory option - use some defaults (but still allow overrides)
        if (cmdLine.hasOption("A")) {
            // Presets come before the single-field options below, so any of -h, -U, -G and the
            // rest replace the preset value.
            conf.setupActiveDirectoryDefaults();
        }

        // Check Novell option - use some defaults (but still allow overrides)
        if (cmdLine.hasOption("V")) {
            // Applied after the Active Directory preset, so if both -A and -V are given the Novell
            // values win for every field both presets set.
            conf.setupNovellDefaults();
        }

        // LDAP host
        if (cmdLine.hasOption("h")) {
            conf.setLdapHost(cmdLine.getOptionValue("h"));
        }

        // LDAP port
        if (cmdLine.hasOption("p")) {
            conf.setLdapPort(Integer.parseInt(cmdLine.getOptionValue("p")));
        }

        // Base DN
        if (cmdLine.hasOption("b")) {
            conf.setBaseDN(cmdLine.getOptionValue("b"));
        }

        // Admin user DN
        if (cmdLine.hasOption("D")) {
            conf.setAdminDN(cmdLine.getOptionValue("D"));
        }

        // Admin password
        if (cmdLine.hasOption("w")) {
            conf.setAdminPassword(cmdLine.getOptionValue("w"));
        }

        // User name field
        if (cmdLine.hasOption("U")) {
            conf.setUserNameField(cmdLine.getOptionValue("U"));
        }

        // User full name field
        if (cmdLine.hasOption("F")) {
            conf.setUserFullNameField(cmdLine.getOptionValue("F"));
        }

        // User emailfield
        if (cmdLine.hasOption("E")) {
            conf.setUserEmailField(cmdLine.getOptionValue("E"));
        }
        // Card/id field
        if (cmdLine.hasOption("C")) {
            conf.setCardIdField(cmdLine.getOptionValue("C"));
        }
        // Office field
        if (cmdLine.hasOption("O")) {
            conf.setUserOfficeField(cmdLine.getOptionValue("O"));
        }
        // Department field
        if (cmdLine.hasOption("R")) {
            conf.setUserDepartmentField(cmdLine.getOptionValue("R"));
        }
        // Group name field
        if (cmdLine.hasOption("G")) {
            conf.setGroupNameField(cmdLine.getOptionValue("G"));
        }

        if (cmdLine.hasOption("M")) {
            conf.setGroupMemberField(cmdLine.getOptionValue("M"));
        }

        // User name search
        if (cmdLine.hasOption("S")) {
            conf.setUserNameSearch(cmdLine.getOptionValue("S"));
        }

        // Group name search
        if (cmdLine.hasOption("T")) {
            conf.setGroupSearch(cmdLine.getOptionValue("T"));
        }

        // Posix group
        if (cmdLine.hasOption("P")) {
            // Value is trimmed and uppercased, so "y" or " Y " give true; any other text,
            // including "yes" (becomes "YES") or "N", gives false.
            String yN = cmdLine.getOptionValue("P").trim().toUpperCase();
            conf.setPosixGroups("Y".equals(yN));
        }

        // Batch Size
        if (cmdLine.hasOption("B")) {
            // Trimmed before parsing so surrounding spaces are accepted; for example "-B 5x" fails
            // and prints "Invalid batch number option: 5x".
            String num = cmdLine.getOptionValue("B").trim();
            try {
                conf.setMaxBatchSize(Integer.parseInt(num));
            } catch (NumberFormatException nfe) {
                System.out.println("Invalid batch number option: " + num);
                // Returns from main without running any command and without calling System.exit.
                return;
            }
        }

        // Use SSL connection
        if (cmdLine.hasOption("l")) {
            conf.setUseSSL(true);
        }

        if (cmdLine.hasOption("a")) {
            conf.setDereferenceAliases(cmdLine.getOptionValue("a"));
        } else {
            // Without -a the dereference method is "always"; a given value is passed on as typed,
            // and the help text lists never, always, search or find.
            conf.setDereferenceAliases("always");
        }

        // Run command
        String command = null;
        // Plain arguments left after option parsing, in order: the command first, then any
        // command-specific values.
        final String[] argsNoOpts = cmdLine.getArgs();
        if (argsNoOpts.length == 0) {
            System.out.println("No ldap-tool command specified, requires one of: " + StringUtils.join(COMMANDS, ", "));
            System.exit(1);
        } else {
            command = argsNoOpts[0].toLowerCase().trim();
        }

        // Logged only at debug level, so normally seen only when -d is given.
        logger.debug("LDAP Tool configuration: {}", conf);

        try {
            switch (command) {
                case CMD_ALL_USERS:
                    // All users
                    performAllUsers(conf);
                    break;
                case CMD_ALL_GROUPS:
                    // All groups
                    performAllGroups(conf);
                    break;
                case CMD_GROUP_MEMBERS:
                    // Members of a group (second argNoOpt is the group name)
                    if (argsNoOpts.length != 2) {
                        System.out.println("group-members, requires a groupname argument.");
                        System.exit(1);
                    }
                    performGroupsMembers(conf, argsNoOpts[1]);
                    break;
                case CMD_AUTH:
                    // Auth a user
                    if (argsNoOpts.length != 3) {
                        System.out.println("auth, requires a username and password.");
                        System.exit(1);
                    }
                    performAuth(conf, argsNoOpts[1], argsNoOpts[2]);
                    break;
                default:
                    // Unlike the argument-count errors above, an unknown command prints a message
                    // and returns without a non-zero exit status.
                    System.out.println("Unknown command: " + command);
                    break;
            }
        } catch (final Exception e) {
            // The message carries the command and the exception's toString; the log entry also
            // gets the stack trace, standard error does not.
            final String msg = "Error running LDAP tool.\n\tCommand: " + command + "\n\tError: " + e;
            logger.error(msg, e);
            System.err.println(msg);
            System.exit(1);
        }
    }

    /**
     * Casts to the Log4j core LoggerContext, so a different logging backend fails here with
     * ClassCastException. getLoggerConfig returns the nearest configured ancestor when a name has
     * no config of its own, so the level change can land on that ancestor. updateLoggers pushes
     * the changed configs to loggers already created; without it they keep their old level.
     */
    private static void enableDebugging() {
        // Raise our loggers to debug level and attach the file appender to them
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        final Appender fileAppender = config.getAppender("file");
        for (String name : LOGGER_NAMES) {
            LoggerConfig loggerConfig = config.getLoggerConfig(name);
            loggerConfig.setLevel(Level.DEBUG);
            loggerConfig.addAppender(fileAppender, null, null);
        }
        ctx.updateLoggers();
    }

    private static void performAuth(final LdapConfig conf, final String userName, final String password) {
        // Prints "OK - " plus the user name carried in the response, or a fixed NOT-AUTHENTICATED
        // line; nothing else is reported.
        LdapUtils.AuthResponse response = LdapUtils.authenticateUserName(conf, userName, password);
        if (response.isAuthenticated()) {
            System.out.println("OK - " + response.getActualUserName());
        } else {
            System.out.println("NOT-AUTHENTICATED");
        }
    }

    private static void performGroupsMembers(final LdapConfig conf, final String groupName) throws NamingException {
        // One printUser line per member; an empty list prints nothing.
        final List<BasicUserDetailsFromDir> members = LdapUtils.getGroupMembers(conf, groupName);
        members.forEach(LdapTool::printUser);
    }

    private static void performAllUsers(LdapConfig conf) throws NamingException {
        final List<BasicUserDetailsFromDir> users = LdapUtils.getUsers(conf);
        users.forEach(LdapTool::printUser);
    }

    /**
     * Prints one tab-separated line: user name, full name, email, department, office, card. Null
     * fields print as empty. Tabs in the card number become '|' so the column count stays six. The
     * card number may be null too, because replaceChars passes null through to trimToEmpty.
     */
    private static void printUser(final BasicUserDetails user) {
        // String concatenation renders a null user name as the text "null", because only the other
        // five columns pass through trimToEmpty.
        System.out.println(user.getUserName() + '\t'
                + StringUtils.trimToEmpty(user.getFullName()) + '\t'
                + StringUtils.trimToEmpty(user.getEmail()) + '\t'
                + StringUtils.trimToEmpty(user.getDepartment()) + '\t'
                + StringUtils.trimToEmpty(user.getOffice()) + '\t'
                + StringUtils.trimToEmpty(StringUtils.replaceChars(user.getCardNumber(), '\t', '|')));
    }

    private static void performAllGroups(LdapConfig conf) throws NamingException {
        // Group names are printed one per line in the order LdapUtils returns them.
        final List<String> groupNames = LdapUtils.getGroupNames(conf);
        groupNames.forEach(System.out::println);
    }

    private static CommandLine parseCommandLineArgs(String[] args) {
        // The three-argument opt defines a flag with no value; the four-argument form defines an
        // option taking one value, shown in help under the argName.
        final Options options = new Options();

        options.addOption(opt("Enables debug level logging.", "debug", "d"));
        options.addOption(opt("HOST", "The LDAP host to connect to.", "host", "h"));
        options.addOption(opt("PORT", "The LDAP port to connect to.", "port", "p"));
        options.addOption(opt("BINDDN", "The DN of user to connect as.", "binddn", "D"));
        options.addOption(opt("PASSWD", "The password to use to connect.", "passwd", "w"));
        options.addOption(opt("BASEDN", "The base DN to search.", "basedn", "b"));
        options.addOption(opt("FIELD", "The LDAP field storing username.", "username-field", "U"));
        options.addOption(opt("FIELD", "The LDAP field storing user's full name.", "user-full-name-field", "F"));
        options.addOption(opt("FIELD", "The LDAP field storing user's email.", "user-email-field", "E"));
        options.addOption(opt("FIELD", "The LDAP field group name.", "group-name-field", "G"));
        options.addOption(opt("FIELD", "The LDAP field containing group members.", "group-member-field", "M"));
        options.addOption(opt("FIELD", "The LDAP field storing card/id.", "card-field", "C"));
        options.addOption(opt("FIELD", "The LDAP field storing office.", "office-field", "O"));
        options.addOption(opt("FIELD", "The LDAP field storing department.", "dept-field", "R"));
        options.addOption(opt("SEARCH", "User name search, where {0} is placeholder for username", "user-name-search", "S"));
        options.addOption(opt("SEARCH", "Group name search, where {0} is placeholder for member name", "group-name-search", "T"));
        options.addOption(opt("Y/N", "Is posix group, where username stored in group member field [Default: Y]", "posix-group", "P"));
        options.addOption(opt("Use ActiveDirectory default settings.", "active-directory", "A"));
        options.addOption(opt("Use Novell eDirectory default settings.", "novell", "V"));
        options.addOption(opt("BATCHSIZE", "The batch size to use (Default: 500).", "batch-size", "B"));
        options.addOption(opt("Enables SSL connection.", "ssl", "l"));
        options.addOption(opt("METHOD", "Alias dereferencing method (never, always, search or find)", "dereference-aliases", "a"));
        // Added directly as a valueless flag; note that lowercase -h is the host and uppercase -H
        // is help.
        options.addOption("H", "help", false, "Displays this help.");

        final CommandLineParser parser = new DefaultParser();
        CommandLine cmdLine = null;
        try {
            cmdLine = parser.parse(options, args);
        } catch (ParseException e) {
            // On a parse error only the message is printed and cmdLine stays null, which sends
            // control into the help block below.
            System.out.println("Error parsing options: " + e.getMessage());
        }

        // Show help?
        if (cmdLine == null || cmdLine.hasOption("H")) {
            final HelpFormatter hf = new HelpFormatter();
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            // Help is laid out 100 columns wide with left padding 1 and description padding 3; the
            // usage line joins the commands with "|".
            hf.printHelp(pw, 100, "ldap-tool [options] " + StringUtils.join(COMMANDS, "|"), null, options, 1, 3, null, false);
            System.out.print(sw);
            // Exits with status 1 even when help was requested explicitly.
            System.exit(1);
        }
        return cmdLine;
    }

    /**
     * Sets the short name, description and long name; callers add argument details before
     * building.
     */
    private static Option.Builder optionBuilder(final String description, final String opt, final String shortOpt) {
        return Option.builder(shortOpt).desc(description).longOpt(opt);
    }

    private static Option opt(final String description, final String opt, final String shortOpt) {
        return optionBuilder(description, opt, shortOpt).build();
    }

    private static Option opt(final String argName, final String description, final String opt, final String shortOpt) {
        // hasArg makes the option take exactly one value.
        return optionBuilder(description, opt, shortOpt).argName(argName).hasArg().build();
    }

}
