/*
 * Command-line front end that turns options into an LdapConfig, runs one of four LDAP queries
 * through LdapUtils and prints the results to standard output. main first calls
 * parseCommandLineArgs, which exits on a parse error or -H. It then applies presets and per-field
 * overrides to a fresh LdapConfig and dispatches on the first non-option argument. Each perform
 * method takes the filled-in config, makes one LdapUtils call and writes plain text lines. Any
 * exception they throw is caught in main, logged and turned into exit status 1.
 */
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.domain.BasicUserDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * LDAP command line utility.
 */
public final class LdapTool {

    private static final Log logger = LogFactory.getLog(LdapTool.class);

    private static final String CMD_ALL_USERS = "all-users";

    private static final String CMD_ALL_GROUPS = "all-groups";

    private static final String CMD_GROUP_MEMBERS = "group-members";

    private static final String CMD_AUTH = "auth";

    /**
     * Command names accepted as the first non-option argument; joined with ", " for the
     * missing-command message and with "|" for the usage line.
     */
    private static final String[] COMMANDS = {
            CMD_ALL_USERS, CMD_ALL_GROUPS, CMD_GROUP_MEMBERS, CMD_AUTH
    };

    /**
     * Private constructor; the class only exposes static methods.
     */
    private LdapTool() {

    }

    /**
     * Main entry point, expects several arguments, see code for details.
     *
     * @param args command line arguments
     */
    @SuppressWarnings( {
            "PMD.NPathComplexity"
    })
    public static void main(String[] args) {

        // Never null here, because parseCommandLineArgs exits the JVM on a parse error or -H
        // instead of returning.
        CommandLine cmdLine = parseCommandLineArgs(args);

        LdapConfig conf = new LdapConfig();

        // Checked before any other work so that debug output from the rest of the run uses the
        // reloaded logging configuration.
        if (cmdLine.hasOption("d")) {
            enableDebugging();
        }

        // Presets are applied before the individual field options, so every setter called below
        // runs after them; when both -A and -V are given, the Novell preset runs second.
        if (cmdLine.hasOption("A")) {
            conf.setupActiveDirectoryDefaults();
        }
        if (cmdLine.hasOption("V")) {
            conf.setupNovellDefaults();
        }

        if (cmdLine.hasOption("h")) {
            conf.setLdapHost(cmdLine.getOptionValue("h"));
        }

        // Unlike -B, a non-numeric port is not caught here, so the NumberFormatException leaves
        // main before the guarded block further down.
        if (cmdLine.hasOption("p")) {
            conf.setLdapPort(Integer.parseInt(cmdLine.getOptionValue("p")));
        }

        if (cmdLine.hasOption("b")) {
            conf.setBaseDN(cmdLine.getOptionValue("b"));
        }

        if (cmdLine.hasOption("D")) {
            conf.setAdminDN(cmdLine.getOptionValue("D"));
        }

        if (cmdLine.hasOption("w")) {
            conf.setAdminPassword(cmdLine.getOptionValue("w"));
        }

        if (cmdLine.hasOption("U")) {
            conf.setUserNameField(cmdLine.getOptionValue("U"));
        }

        if (cmdLine.hasOption("F")) {
            conf.setUserFullNameField(cmdLine.getOptionValue("F"));
        }

        if (cmdLine.hasOption("E")) {
            conf.setUserEmailField(cmdLine.getOptionValue("E"));
        }

        if (cmdLine.hasOption("C")) {
            conf.setCardIdField(cmdLine.getOptionValue("C"));
        }

        if (cmdLine.hasOption("O")) {
            conf.setUserOfficeField(cmdLine.getOptionValue("O"));
        }

        if (cmdLine.hasOption("R")) {
            conf.setUserDepartmentField(cmdLine.getOptionValue("R"));
        }

        if (cmdLine.hasOption("G")) {
            conf.setGroupNameField(cmdLine.getOptionValue("G"));
        }

        if (cmdLine.hasOption("M")) {
            conf.setGroupMemberField(cmdLine.getOptionValue("M"));
        }

        if (cmdLine.hasOption("S")) {
            conf.setUserNameSearch(cmdLine.getOptionValue("S"));
        }

        if (cmdLine.hasOption("T")) {
            conf.setGroupSearch(cmdLine.getOptionValue("T"));
        }

        if (cmdLine.hasOption("P")) {
            // Only Y after trimming and upper-casing turns posix groups on: " y " gives true,
            // while "yes" or "N" gives false.
            String yN = cmdLine.getOptionValue("P").trim().toUpperCase();
            if ("Y".equals(yN)) {
                conf.setPosixGroups(true);
            } else {
                conf.setPosixGroups(false);
            }
        }

        if (cmdLine.hasOption("B")) {
            // A non-numeric size such as "5x" prints a message and returns from main without
            // running any command, so the program ends with the normal status rather than 1.
            String num = cmdLine.getOptionValue("B").trim();
            try {
                int val = Integer.parseInt(num);
                conf.setMaxBatchSize(val);
            } catch (NumberFormatException nfe) {
                System.out.println("Invalid batch number option: " + num);
                return;
            }
        }
        if (cmdLine.hasOption("l")) {
            conf.setUseSSL(true);
        }
        // Alias dereferencing is always set, defaulting to "always" when -a is absent; the given
        // value is passed through without checking.
        if (cmdLine.hasOption("a")) {
            conf.setDereferenceAliases(cmdLine.getOptionValue("a"));
        } else {
            conf.setDereferenceAliases("always");
        }

        String command = null;

        String[] argsNoOpts = cmdLine.getArgs();

        // Only the first leftover argument selects the command, and later ones are that command's
        // arguments. Exiting here keeps command from reaching the dispatch below as null.
        if (argsNoOpts.length == 0) {
            System.out.println("No ldap-tool command specified, requires one of: "
                    + StringUtils.join(COMMANDS, ", "));
            System.exit(1);
        } else {
            // Lower-casing and trimming make an argument such as "ALL-USERS" match all-users.
            command = argsNoOpts[0].toLowerCase().trim();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("LDAP Tool configuration: " + conf.toString());
        }

        try {
            if (command.equals(CMD_ALL_USERS)) {
                performAllUsers(conf);
            } else if (command.equals(CMD_ALL_GROUPS)) {
                performAllGroups(conf);
            } else if (command.equals(CMD_GROUP_MEMBERS)) {
                // Exactly one group name must follow the command; extra arguments are rejected
                // rather than ignored.
                if (argsNoOpts.length != 2) {
                    System.out.println(CMD_GROUP_MEMBERS + ", requires a groupname argument.");
                    System.exit(1);
                }

                performGroupsMembers(conf, argsNoOpts[1]);
            } else if (command.equals(CMD_AUTH)) {
                // Username and password both come from positional arguments, so exactly three
                // leftovers are required.
                if (argsNoOpts.length != 3) {
                    System.out.println(CMD_AUTH + ", requires a username and password.");
                    System.exit(1);
                }

                performAuth(conf, argsNoOpts[1], argsNoOpts[2]);
            } else {
                // An unrecognised command only prints a message; the program then ends normally
                // rather than with status 1.
                System.out.println("Unknown command: " + command);
            }
        } catch (Exception e) {
            String msg = "Error running LDAP tool.\n\tCommand: " + command + "\n\tError: "
                    + e.getMessage();
            // Any failure from the LDAP calls, including NamingException, is logged with its stack
            // trace and summarised on stderr before exiting with status 1.
            logger.error(msg, e);
            System.err.println(msg);
            System.exit(1);
        }
    }

    // Reloads the log4j configuration with debug logging enabled for biz.brarorex.
    private static void enableDebugging() {
        final Properties props = new Properties();
        try {
            // Reads the bundled properties from the classpath root; if they are absent or
            // unreadable, the current logging setup is left untouched.
            InputStream configStream = LdapTool.class.getResourceAsStream("/log4j.properties");
            if (configStream == null) {
                logger.error("Unable to find logging configuration file.");
                return;
            }

            props.load(configStream);
            configStream.close();
        } catch (IOException e) {
            logger.error("Cannot load logging configuration file.", e);
            return;
        }

        // Loads the bundled settings and raises only the biz.brarorex logger to DEBUG. Everything
        // else keeps its configured level.
        props.setProperty("log4j.logger.biz.papercut", "DEBUG");
        // Resetting first discards the existing appenders and levels, so the reloaded properties
        // alone define the new configuration.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(props);
    }

    private static void performAuth(LdapConfig conf, String userName, String password)
            throws NamingException {

        // On success this prints the user name reported by the response, not the one typed on the
        // command line.
        LdapUtils.AuthResponse r = LdapUtils.authenticateUserName(conf, userName, password);
        if (r.isAuthenticated()) {
            System.out.println("OK - " + r.getActualUserName());
        } else {
            System.out.println("NOT-AUTHENTICATED");
        }
    }

    private static void performGroupsMembers(LdapConfig conf, String groupName)
            throws NamingException {

        // Members are printed in the same tab-separated layout that all-users uses.
        List<BasicUserDetails> members = LdapUtils.getGroupMembers(conf, groupName);
        for (BasicUserDetails user : members) {
            printUser(user);
        }
    }

    /**
     * Lists all LDAP users on the console.
     */
    private static void performAllUsers(LdapConfig conf) throws NamingException {

        // Every user returned by LdapUtils.getUsers is printed, one line each, in the order of the
        // list.
        List<BasicUserDetails> users = LdapUtils.getUsers(conf);
        for (BasicUserDetails user : users) {
            printUser(user);
        }
    }

    private static void printUser(BasicUserDetails user) {
        // Writes one tab-separated line: user name, full name, email, department, office, card
        // number. Null optional fields become empty columns through trimToEmpty. Tabs inside the
        // card number are replaced by '|' so they cannot shift columns, e.g. "12\t34" prints as
        // "12|34". The user name is not trimmed, so a null one prints as "null".
        System.out.println(user.getUserName() + "\t" + StringUtils.trimToEmpty(user.getFullName()) + "\t"
                + StringUtils.trimToEmpty(user.getEmail()) + "\t" + StringUtils.trimToEmpty(user.getDepartment())
                + "\t" + StringUtils.trimToEmpty(user.getOffice()) + "\t"
                + StringUtils.trimToEmpty(StringUtils.replaceChars(user.getCardNumber(), '\t', '|')));
    }

    private static void performAllGroups(LdapConfig conf) throws NamingException {
        // Prints one group name per line, in the order LdapUtils returns them.
        List<String> groupNames = LdapUtils.getGroupNames(conf);

        for (String groupName : groupNames) {
            System.out.println(groupName);
        }
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private static CommandLine parseCommandLineArgs(String[] args) {

        // OptionBuilder is static, and each create() builds an option from the settings given
        // since the previous create and then clears them, so an option's builder calls must come
        // directly before its own create.
        Options options = new Options();

        OptionBuilder.withDescription("Enables debug level logging.");
        OptionBuilder.withLongOpt("debug");
        options.addOption(OptionBuilder.create("d"));

        OptionBuilder.withArgName("HOST");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP host to connect to.");
        OptionBuilder.withLongOpt("host");
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withArgName("PORT");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP port to connect to.");
        OptionBuilder.withLongOpt("port");
        options.addOption(OptionBuilder.create("p"));

        OptionBuilder.withArgName("BINDDN");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The DN of user to connect as.");
        OptionBuilder.withLongOpt("binddn");
        options.addOption(OptionBuilder.create("D"));

        OptionBuilder.withArgName("PASSWD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The password to use to connect.");
        OptionBuilder.withLongOpt("passwd");
        options.addOption(OptionBuilder.create("w"));

        OptionBuilder.withArgName("BASEDN");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The base DN to search.");
        OptionBuilder.withLongOpt("basedn");
        options.addOption(OptionBuilder.create("b"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field storing username.");
        OptionBuilder.withLongOpt("username-field");
        options.addOption(OptionBuilder.create("U"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field storing user's full name.");
        OptionBuilder.withLongOpt("user-full-name-field");
        options.addOption(OptionBuilder.create("F"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field storing user's email.");
        OptionBuilder.withLongOpt("user-email-field");
        options.addOption(OptionBuilder.create("E"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field group name.");
        OptionBuilder.withLongOpt("group-name-field");
        options.addOption(OptionBuilder.create("G"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field containing group members.");
        OptionBuilder.withLongOpt("group-member-field");
        options.addOption(OptionBuilder.create("M"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field storing card/id.");
        OptionBuilder.withLongOpt("card-field");
        options.addOption(OptionBuilder.create("C"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field storing office.");
        OptionBuilder.withLongOpt("office-field");
        options.addOption(OptionBuilder.create("O"));

        OptionBuilder.withArgName("FIELD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The LDAP field storing department.");
        OptionBuilder.withLongOpt("dept-field");
        options.addOption(OptionBuilder.create("R"));

        OptionBuilder.withArgName("SEARCH");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(
                "User name search, where {0} is placeholder for username");
        OptionBuilder.withLongOpt("user-name-search");
        options.addOption(OptionBuilder.create("S"));

        OptionBuilder.withArgName("SEARCH");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(
                "Group name search, where {0} is placeholder for member name");
        OptionBuilder.withLongOpt("group-name-search");
        options.addOption(OptionBuilder.create("T"));

        OptionBuilder.withArgName("Y/N");
        OptionBuilder.hasArg();
        OptionBuilder
        .withDescription("Is posix group, where username stored in group member field [Default: Y]");
        OptionBuilder.withLongOpt("posix-group");
        options.addOption(OptionBuilder.create("P"));

        OptionBuilder.withDescription("Use ActiveDirecory default settings.");
        OptionBuilder.withLongOpt("active-directory");
        options.addOption(OptionBuilder.create("A"));

        OptionBuilder.withDescription("Use Novell eDirectory default settings.");
        OptionBuilder.withLongOpt("novell");
        options.addOption(OptionBuilder.create("V"));

        OptionBuilder.withArgName("BATCHSIZE");
        OptionBuilder.withDescription("The batch size to use (Default: 500).");
        OptionBuilder.hasArg();
        OptionBuilder.withLongOpt("batch-size");
        options.addOption(OptionBuilder.create("B"));

        OptionBuilder.withDescription("Enables SSL connection.");
        OptionBuilder.withLongOpt("ssl");
        options.addOption(OptionBuilder.create("l"));

        OptionBuilder.withArgName("METHOD");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(
                "Alias dereferencing method (never, always, search or find)");
        OptionBuilder.withLongOpt("dereference-aliases");
        options.addOption(OptionBuilder.create("a"));

        // -H is registered directly without OptionBuilder and takes no argument.
        options.addOption("H", "help", false, "Displays this help.");

        // PosixParser leaves non-option tokens in getArgs, which main uses for the command name
        // and its arguments.
        CommandLineParser parser = new PosixParser();
        CommandLine cmdLine;
        try {
            cmdLine = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println("Error parsing options: " + e.getMessage());
            cmdLine = null;
        }

        // A parse error and -H both print the usage and exit with status 1, which is why main
        // never receives null.
        if ((cmdLine == null) || cmdLine.hasOption("H")) {

            HelpFormatter hf = new HelpFormatter();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Formats the help with width 100, left padding 1 and description padding 3; the usage
            // line lists the commands joined by "|", e.g. "ldap-tool [options]
            // all-users|all-groups|group-members|auth".
            hf.printHelp(pw, 100, "ldap-tool [options] "
                    + StringUtils.join(COMMANDS, "|"),
                    null, options, 1, 3, null, false);
            // The help is rendered into a StringWriter first and then printed to standard output
            // in one piece.
            System.out.print(sw.toString());
            System.exit(1);
        }

        return cmdLine;
    }
}
