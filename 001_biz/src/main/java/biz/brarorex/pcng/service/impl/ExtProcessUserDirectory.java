/*
 * Reads users and groups, and checks logins, by running an external program for the configured
 * user source and parsing its output line by line. Listing, group and validity queries build a
 * command of the program path, one config argument, an action word and any arguments. They run it
 * through execHelper, which passes each stdout line to a handler that fills a list or set.
 * execHelper turns a non-zero exit into a ServiceException unless that code is listed as ignored
 * for the source type and action. Single-user lookups, real-name resolution and authentication
 * write their input to the process's stdin instead and handle a failed run themselves. All
 * settings are read through the config manager, which must be set before any call.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.io.LineCollector;
import biz.brarorex.pcng.util.io.LineHandler;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the user details using an external process.
 */
public class ExtProcessUserDirectory implements UserDirectory {
    private static final Logger logger = LoggerFactory.getLogger(ExtProcessUserDirectory.class);

    /**
     * Action words go into the command right after the config argument, as the third element of
     * the array buildCommand returns.
     */
    private static final String ACTION_ALL_USERS = "all-users";
    private static final String ACTION_ALL_GROUPS = "all-groups";
    private static final String ACTION_GROUP_MEMBER_NAMES = "group-member-names";
    protected static final String ACTION_GROUP_MEMBERS = "group-members";
    private static final String ACTION_IS_USER_IN_GROUP = "is-user-in-group";
    private static final String ACTION_IS_VALID = "is-valid";
    private static final String ACTION_GET_REAL_USERNAME = "get-real-username";
    private static final String ACTION_GET_USER_DETAILS = "get-user-details";

    /**
     * Set through setConfigManager during setup; nearly every method reads its settings through
     * this field.
     */
    private ConfigManager _configManager;
    /**
     * Used only to record an application error when a custom program path for the directory or for
     * authentication cannot be resolved.
     */
    private ApplicationLogManager _applicationLogManager;
    /**
     * Exit codes that count as success, keyed by source type and then by action; execHelper looks
     * them up, and they are filled by the static block and ignoreErrorCode.
     */
    private static final Map<OptionsUserSourceType, Map<String, Set<Integer>>> IGNORED_ERROR_CODES = new HashMap<>();

    static {
        // With WIN_STD, a group-members run that exits with 2220 is not an error, so the lines it
        // printed are still returned to the caller.
        ignoreErrorCode(OptionsUserSourceType.WIN_STD, ACTION_GROUP_MEMBERS, 2220);
    }

    @VisibleForTesting
    protected static void ignoreErrorCode(final OptionsUserSourceType userSourceType, final String action, final int errorCode) {
        // The inner map and set are created on first use; adding a code that is already present
        // changes nothing because the codes are held in a set.
        IGNORED_ERROR_CODES.computeIfAbsent(userSourceType, ignored -> new HashMap<>()).computeIfAbsent(action, ignored -> new HashSet<>()).add(errorCode);
    }

    @Override
    public List<BasicUserDetailsFromDir> getAllUsers() {
        final List<BasicUserDetailsFromDir> users = new ArrayList<>();

        final OptionsUserSourceType userSource = getConfiguredSourceType();
        // Blank or nameless lines give null from parseUserLine and are dropped, so the list holds
        // only users whose first column is non-blank.
        final LineHandler userHandler = line -> {
            final BasicUserDetailsFromDir u = parseUserLine(userSource.getType(), line);
            if (u != null) {
                users.add(u);
            }
        };
        final String action = ACTION_ALL_USERS;
        // Passing null args adds nothing after the action, so the command is the program, its
        // config argument and "all-users".
        final String[] cmd = buildCommand(userSource, action, null);

        execHelper(cmd, userHandler, action);
        // Sorted only after the run has finished, because lines are added in whatever order the
        // program prints them.
        users.sort(UserUtils.buildBasicDetailsUserNameComparator());
        return users;
    }

    @Override
    public BasicUserDetailsFromDir getUserDetails(String externalUserName) {
        // The user name goes to the program on stdin, followed by two line separators, rather than
        // as a command argument; the command gets an empty argument array.
        final String stdin = externalUserName + SystemUtils.LINE_SEPARATOR + SystemUtils.LINE_SEPARATOR;
        final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
        final List<String> userLines = new ArrayList<>();
        final LineCollector stdoutHandler = new LineCollector(userLines);

        final OptionsUserSourceType userSource = getConfiguredSourceType();
        final String[] cmd = buildCommand(userSource, ACTION_GET_USER_DETAILS, new String[0]);
        try (Reader stdinReader = new StringReader(stdin)) {
            final int exitCode = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(stdinReader, stdoutHandler, stderrHandler, StandardCharsets.UTF_8));

            if (!stderrHandler.getStringBuffer().isEmpty()) {
                logger.debug("Diagnostic output: {}{}", System.lineSeparator(), stderrHandler.getStringBuffer());
            }

            // Any non-zero exit gives null here; the ignored exit codes and execHelper's exception
            // are not used on this path.
            if (exitCode != 0) {
                logger.warn("Unable to retrieve user details for user: {}. Error: {}", externalUserName, stderrHandler.getStringBuffer());
                return null;
            }

            logger.debug("User details output: {}", userLines);

            // output should be just one line; the first non-blank line is used
            for (final String line : userLines) {
                if (StringUtils.isNotBlank(line)) {
                    return parseUserLine(userSource.getType(), line);
                }
            }
        } catch (Exception e) {
            // Any failure, including one while parsing, is logged at debug level only and falls
            // through to return null, the same result as a user that is not found.
            logger.debug("Unable to get user details for user: {}", externalUserName, e);
        }

        return null;
    }

    /**
     * Parses one tab-separated line into user details, or returns null when the line or its first
     * column is blank. Columns in order are user name, full name, email, department, office, card
     * id, other emails, second card id, secondary user name, home directory, PIN, UPN and a
     * disabled-printing flag. Missing trailing columns become empty strings or false; for example
     * "jdoe\tJane Doe" gives the name jdoe, the full name "Jane Doe" and every other value empty.
     */
    @Nullable
    private BasicUserDetailsFromDir parseUserLine(UserSourceType userSourceType, String line) {
        line = StringUtils.trimToEmpty(line);
        if (!line.isEmpty()) {
            final String[] fields = line.split("\t");

            if (fields.length > 0) {
                final String userName = trimAndSanitise(fields[0]);
                if (StringUtils.isNotBlank(userName)) {
                    final String fullName = (fields.length > 1) ? trimAndSanitise(fields[1]) : "";
                    final String email = (fields.length > 2) ? trimAndSanitise(fields[2]) : "";
                    final String dept = (fields.length > 3) ? trimAndSanitise(fields[3]) : "";
                    final String office = (fields.length > 4) ? trimAndSanitise(fields[4]) : "";
                    final String cardId = (fields.length > 5) ? trimAndSanitise(fields[5].replace('\u001e', '\t')) : "";
                    final String otherEmailsStr = (fields.length > 6) ? trimAndSanitise(fields[6].replace('\u001e', ',')) : "";
                    // An empty column splits into one empty entry, which createBasicUserDetails
                    // skips because it is blank.
                    final String[] otherEmails = otherEmailsStr.split(",");
                    final String secCardId = (fields.length > 7) ? trimAndSanitise(fields[7].replace('\u001e', '\t')) : "";
                    final String secUserName = (fields.length > 8) ? trimAndSanitise(fields[8]) : "";
                    final String home = (fields.length > 9) ? trimAndSanitise(fields[9]) : "";
                    final String userPin = (fields.length > 10) ? trimAndSanitise(fields[10]) : "";
                    final String upn = (fields.length > 11) ? trimAndSanitise(fields[11]) : "";
                    // Only an exact "Y" after trimming sets the flag; "y" or "Yes" leave it false.
                    final boolean disabledPrinting = (fields.length > 12) ? "Y".equals(trimAndSanitise(fields[12])) : false;

                    return createBasicUserDetails(userName, fullName, email, dept, office, cardId, otherEmails, secCardId, secUserName, home, userPin, upn, disabledPrinting,
                        userSourceType);
                }
            }
        }

        return null;
    }

    /**
     * Builds the details object. Its name is the UPN when the setting
     * user-source.ad.upn-as-username is on and the UPN column is non-empty; otherwise it is the
     * first-column user name. That setting is checked here whatever the source type.
     */
    private BasicUserDetailsFromDir createBasicUserDetails(final String userName,
                                                           final String fullName,
                                                           final String email,
                                                           final String dept,
                                                           final String office,
                                                           final String cardId,
                                                           final String[] otherEmails,
                                                           final String secCardId,
                                                           final String secUserName,
                                                           final String home,
                                                           final String userPin,
                                                           final String upn,
                                                           final boolean disabledPrinting,
                                                           final UserSourceType userSourceType) {
        boolean useUpnAsUsername = false;
        if (_configManager.getBoolean("user-source.ad.upn-as-username")) {
            if (StringUtils.isEmpty(upn)) {
                logger.debug("UPN is missing for user ({}), using username for authentication", userName);
            } else {
                logger.debug("Using UPN ({}) as the username for user ({})", upn, userName);
                useUpnAsUsername = true;
            }
        }

        final BasicUserDetailsFromDir user = new BasicUserDetailsFromDir(useUpnAsUsername ? upn : userName, userSourceType);
        user.setFullName(fullName);
        user.setEmail(email);
        user.setDepartment(dept);
        user.setOffice(office);
        user.setCardNumber(cardId);
        user.setCardNumber2(secCardId);
        user.setSecondaryUserName(secUserName);

        // Blank entries are skipped, such as the single empty string produced by an empty
        // other-emails column.
        for (String otherEmail : otherEmails) {
            if (StringUtils.isNotBlank(otherEmail)) {
                user.addOtherEmail(otherEmail);
            }
        }

        user.setHomeDirectory(home);
        user.setUserPin(userPin);

        // Printing is marked disabled only when the user's flag column is "Y" and the setting
        // user-source.ad.user.disabled.printing.disabled is on; either one alone leaves it
        // enabled.
        user.setDisabledPrinting(disabledPrinting && _configManager.getBoolean("user-source.ad.user.disabled.printing.disabled"));
        return user;
    }

    /**
     * Returns null only for null input; otherwise the value is trimmed before it is passed to
     * sanitiseString.
     */
    @Nullable
    private String trimAndSanitise(@Nullable final String s) {
        if (s == null) {
            return null;
        }
        return StringDataUtils.sanitiseString(s.trim());
    }

    @Override
    public List<String> getAllGroupNames() {
        // A set drops exact duplicate names; names that differ only in case are both kept, and the
        // case-insensitive sort below places them next to each other.
        final Set<String> groupNamesSet = new HashSet<>();

        final LineHandler groupNameHandler = line -> {
            line = StringUtils.trimToNull(line);
            if (line != null) {
                groupNamesSet.add(StringDataUtils.sanitiseString(line));
            }
        };

        final String action = ACTION_ALL_GROUPS;
        final String[] cmd = buildCommandFromConfig(action, null);

        execHelper(cmd, groupNameHandler, action);

        final List<String> groupNames = new ArrayList<>(groupNamesSet);
        groupNames.sort(String.CASE_INSENSITIVE_ORDER);

        return groupNames;
    }

    @Override
    public List<String> getGroupMemberUserNames(final String groupName) {
        // A list rather than a set, so a member name the program prints twice appears twice in the
        // result.
        final List<String> groupMembers = new ArrayList<>();

        final LineHandler groupMembersHandler = line -> {
            line = StringUtils.trimToNull(line);
            if (line != null) {
                groupMembers.add(StringDataUtils.sanitiseString(line));
            }
        };

        final String action = ACTION_GROUP_MEMBER_NAMES;
        // The group name becomes one command element after the action word.
        final String[] cmd = buildCommandFromConfig(action, new String[]{groupName});

        execHelper(cmd, groupMembersHandler, action);

        groupMembers.sort(String.CASE_INSENSITIVE_ORDER);
        return groupMembers;
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(final String groupName) {
        final List<BasicUserDetailsFromDir> users = new ArrayList<>();

        final OptionsUserSourceType userSource = getConfiguredSourceType();
        final LineHandler userHandler = line -> {
            final BasicUserDetailsFromDir u = parseUserLine(userSource.getType(), line);
            if (u != null) {
                users.add(u);
            }
        };

        final String action = ACTION_GROUP_MEMBERS;
        // The command ends with "group-members" and the group name; under WIN_STD an exit code of
        // 2220 is accepted, as set up in the static block.
        final String[] cmd = buildCommand(userSource, action, new String[]{groupName});

        execHelper(cmd, userHandler, action);

        users.sort(UserUtils.buildBasicDetailsUserNameComparator());
        return users;
    }

    @Override
    public boolean isUserInGroup(final String externalUserName, final String groupName) {
        final List<String> outputLines = new ArrayList<>();
        final LineHandler outputHandler = new LineCollector(outputLines);

        final String action = ACTION_IS_USER_IN_GROUP;
        // Both names are passed as separate elements after the action word, the user name first.
        final String[] cmd = buildCommandFromConfig(action, new String[]{externalUserName, groupName});

        execHelper(cmd, outputHandler, action);

        // Empty output is an error rather than false, so a program that prints nothing is not
        // taken as a "no" answer.
        if (outputLines.isEmpty()) {
            throw new ServiceException("No output for 'isUserInGroup' test");
        }

        final String firstLine = outputLines.getFirst();
        if (StringUtils.isNotBlank(firstLine)) {
            // Only the first character of the trimmed, lower-cased first line counts: "Yes",
            // "true" and "1" give true, while "No", "0" or any other text give false. Later lines
            // are ignored.
            final char firstChar = firstLine.trim().toLowerCase().charAt(0);
            return (firstChar == 'y' || firstChar == 't' || firstChar == '1');
        } else {
            throw new ServiceException("Unexpected output format for 'isUserInGroup' test");
        }
    }

    @Override
    public boolean isUserSourceValid(final OptionsUserSourceType userSource) {

        final String action = ACTION_IS_VALID;
        final String[] cmd = buildCommand(userSource, action, null);

        final List<String> lines = new ArrayList<>();
        execHelper(cmd, new LineCollector(lines), action);

        boolean isValid = false;
        final StringBuilder reason = new StringBuilder();
        int lineNo = 0;
        for (final String line : lines) {
            if (lineNo == 0) {
                isValid = StringUtils.isNotBlank(line) && line.toUpperCase().charAt(0) == 'Y';
            } else {
                reason.append(line).append('\n');
            }
            ++lineNo;
        }

        return isValid;
    }

    private void execHelper(String[] cmd, LineHandler stdoutHandler, String action) {
        // A missing entry at either level falls back to an empty set, so any source type and
        // action pair that is not listed treats every non-zero exit as an error.
        Set<Integer> ignoredErrorCodes = IGNORED_ERROR_CODES.getOrDefault(getConfiguredSourceType(), Collections.emptyMap()).getOrDefault(action, Collections.emptySet());
        execHelper(cmd, stdoutHandler, ignoredErrorCodes);
    }

    private void execHelper(String[] cmd, LineHandler stdoutHandler, Set<Integer> ignoredErrorCodes) {
        // The space-joined form is used only in log and error text; the array itself is what gets
        // passed to ProcessUtils.exec.
        final String command = StringUtils.join(cmd, ' ');
        try {
            final String envString = getConfigManager().getString("user-source.env-vars");
            String[] env = null;
            if (StringUtils.isNotBlank(envString)) {
                // The setting user-source.env-vars holds entries separated by "|", so "A=1|B=2"
                // becomes two entries; when the setting is blank, env stays null.
                env = envString.split("\\|");
            }

            final StringBufferLineHandler errorHandler = new StringBufferLineHandler();

            logger.debug("Executing command: {}", command);
            final int exitCode = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(null, stdoutHandler, errorHandler, StandardCharsets.UTF_8), env);

            if (!errorHandler.getStringBuffer().isEmpty()) {
                logger.debug("Diagnostic output: {}{}", System.lineSeparator(), errorHandler.getStringBuffer());
            }
            // By this point stdout lines have already gone to stdoutHandler, so with an ignored
            // exit code the caller keeps whatever output was produced.
            if ((exitCode != 0) && !ignoredErrorCodes.contains(exitCode)) {
                throw new ServiceException("User directory command returned status " + exitCode + ". Standard Error: " + errorHandler.getStringBuffer());
            }
        } catch (Exception e) {
            // This catch also wraps the ServiceException thrown just above, so a bad exit status
            // reaches the caller inside a second ServiceException whose message adds the command
            // text.
            throw new ServiceException("User directory encountered error running command '" + command + ". " + e.getMessage(), e);
        }

    }

    /**
     * Reads the source type from config on every call, so a settings change applies from the next
     * command on.
     */
    private String[] buildCommandFromConfig(String action, @Nullable String[] args) {
        final OptionsUserSourceType userSource = getConfiguredSourceType();
        return buildCommand(userSource, action, args);
    }

    private String[] buildCommand(OptionsUserSourceType sourceType, String action, @Nullable String[] args) {
        final String[] baseCmd = getBaseCommand(sourceType);
        // For example, a base of {prog, "-"} with action "group-members" and args {"Staff"} gives
        // the four elements {prog, "-", "group-members", "Staff"}; null or empty args give three
        // elements.
        final String[] resultCmd = new String[baseCmd.length + 1 + (args == null ? 0 : args.length)];
        System.arraycopy(baseCmd, 0, resultCmd, 0, baseCmd.length);
        resultCmd[baseCmd.length] = action;
        if ((args != null) && (args.length > 0)) {
            System.arraycopy(args, 0, resultCmd, baseCmd.length + 1, args.length);
        }
        return resultCmd;
    }

    /**
     * Returns the two leading command elements, the absolute program path and one config argument
     * string, or throws ServiceException when the program cannot be determined. A null source type
     * is handled as NONE; getConfiguredSourceType does not return null, but isUserSourceValid
     * passes its argument straight through.
     */
    private String[] getBaseCommand(@Nullable OptionsUserSourceType userSource) {
        if (userSource == null) {
            userSource = OptionsUserSourceType.NONE;
            logger.debug("No '{}' setting defined.", "user-source.type");
        }

        String prog;
        if (userSource == OptionsUserSourceType.CUSTOM) {
            prog = getConfigManager().getString("user-source.custom-program");
            if (StringUtils.isBlank(prog)) {
                String msg = "User source set to Custom, but custom program not configured. (user-source.custom-program)."
                    + " Please review the User/Group Sync Options.";
                logger.error(msg);
                throw new ServiceException(msg);
            }
            // A custom program is accepted only when SecurityConfig resolves it to a path. An
            // empty result is written to the application log and thrown with the same message key,
            // naming the program and the allowed-directory setting.
            Optional<Path> progPath = SecurityConfig.resolvePathForCustomExecutable(prog);

            if (progPath.isEmpty()) {
                _applicationLogManager.logError(getClass(), "ExtProcessUserDirectory.invalid-user-prog",
                    new String[]{prog, "security.custom-executable.allowed-directory-list"});
                throw new ServiceException(Messages.getString(getClass(), "ExtProcessUserDirectory.invalid-user-prog",
                    new String[]{prog, "security.custom-executable.allowed-directory-list"}));
            }

            prog = progPath.get().toString();
        } else {
            final String srcExePath = userSource.getUserSourceProgramPath();
            if (StringUtils.isBlank(srcExePath)) {
                throw new ServiceException("Path to user source executable is unknown for source: " + userSource);
            }
            // Built-in programs are resolved against the server home directory, using the relative
            // path that the source type provides.
            prog = new File(ServerConfig.getInstance().getServerHome(), srcExePath).getAbsolutePath();
        }

        final StringBuilder sb = new StringBuilder();
        final String confString = getConfigManager().getString("user-source.config-arg");
        sb.append(confString);
        if (userSource == OptionsUserSourceType.WIN_AD) {
            populateActiveDirArgs(sb);
        }
        // When both the config argument and the extra options are blank, "-" is sent, so the
        // second command element is never empty.
        if (StringUtils.isBlank(sb.toString())) {
            sb.append("-");
        }

        return new String[]{prog, sb.toString()};
    }

    /**
     * Adds "name=value" only when the value is non-empty, so a field setting that is not filled in
     * sends nothing.
     */
    private static void addArgument(final StringBuilder sb, final String argName, final String argVal) {
        if (StringUtils.isNotEmpty(argVal)) {
            addArgument(sb, argName);
            sb.append("=").append(argVal);
        }
    }

    private static void addArgument(final StringBuilder sb, final String argName) {
        // Puts a "|" before each argument unless the buffer is empty or already ends with one. For
        // example, a config argument "x" followed by enable-debug and group-ou-filter=OU1 gives
        // "x|enable-debug|group-ou-filter=OU1".
        if (!sb.isEmpty() && !sb.toString().endsWith("|")) {
            sb.append("|");
        }
        sb.append(argName);
    }

    private void populateActiveDirArgs(final StringBuilder sb) {
        // Appends the optional WIN_AD options to the config argument; settings that are empty are
        // left out.
        if (getConfigManager().getBoolean("system.enable-debug")) {
            addArgument(sb, "enable-debug");
        }

        final String groupOUfilter = getConfigManager().getString("user-source.ad.group-ou-filter");
        if (StringUtils.isNotBlank(groupOUfilter)) {
            addArgument(sb, "group-ou-filter", groupOUfilter);
        }

        final String otherEmailsField = getConfigManager().getString("user-source.ad.other-emails-field");
        addArgument(sb, "other-emails-field", otherEmailsField);

        final String emailAddressField = getConfigManager().getString("user-source.ad.email-address-field");
        addArgument(sb, "email-address-field", emailAddressField);

        final String secCardIdField = getConfigManager().getString("user-source.ad.user-second-card-id-field");
        addArgument(sb, "card-sec-id-field", secCardIdField);

        final String userPinField = getConfigManager().getString("user-source.ad.user-pin-field");
        addArgument(sb, "user-pin-field", userPinField);

        final String secondaryUserNameField = getConfigManager().getString("user-source.ad.secondary-username-field");
        // The secondary user name field is sent only when secondary user names are enabled, even
        // if the field setting is filled in.
        if (getConfigManager().getBoolean("secondary-user-name.enabled")) {
            addArgument(sb, "secondary-username-field", secondaryUserNameField);
        }
    }

    /**
     * Unknown or missing user-source.type values map to NONE, so this method never returns null.
     */
    private OptionsUserSourceType getConfiguredSourceType() {
        final String sourceTypeStr = getConfigManager().getString("user-source.type");
        OptionsUserSourceType userSource = OptionsUserSourceType.getEnum(sourceTypeStr);
        if (userSource == null) {
            userSource = OptionsUserSourceType.NONE;
        }
        return userSource;
    }

    /**
     * Builds the authentication command: the resolved program path, plus auth.source.config-arg as
     * a second element only when that setting is not blank. A custom program must pass the same
     * SecurityConfig check as the directory program; other types are resolved against the server
     * home.
     */
    private String[] buildAuthCommand() {
        final OptionsUserSourceType userSource = getConfiguredSourceType();

        final String authProg = getAuthProgram(userSource);
        if (StringUtils.isBlank(authProg)) {
            throw new ServiceException("User auth program not known for type: " + userSource.getName() + " Please review the settings under User/Group Sync.");
        }
        String authProgFullPath;

        if (userSource == OptionsUserSourceType.CUSTOM) {
            final Path authProgPath = SecurityConfig.resolvePathForCustomExecutable(authProg).orElseThrow(() -> {
                _applicationLogManager.logError(getClass(), "ExtProcessUserDirectory.invalid-auth-prog",
                    new String[]{authProg, "security.custom-executable.allowed-directory-list"});
                return new ServiceException(Messages.getString(getClass(), "ExtProcessUserDirectory.invalid-auth-prog",
                    new String[]{authProg, "security.custom-executable.allowed-directory-list"}));
            });

            authProgFullPath = authProgPath.toString();
        } else {
            final File serverHome = new File(ServerConfig.getInstance().getServerHome());
            authProgFullPath = new File(serverHome, authProg).getAbsolutePath();
        }

        final String arg = getConfigManager().getString("auth.source.config-arg");

        if (StringUtils.isBlank(arg)) {
            return new String[]{authProgFullPath};
        } else {
            return new String[]{authProgFullPath, arg};
        }
    }

    @Nullable
    private String getAuthProgram(final OptionsUserSourceType userSource) {
        String authProg;
        if (userSource == OptionsUserSourceType.CUSTOM) {
            authProg = getConfigManager().getString("auth.source.custom-program");
        } else {
            authProg = userSource.getAuthProgramPath();
        }
        return authProg;
    }

    /**
     * Sends the user name and the password on stdin, one per line, and maps the result to a
     * response. A failed run or unexpected output becomes a failed response, while a command that
     * cannot be built throws from buildAuthCommand before the try block.
     */
    @Override
    public UserAuthenticationResponse authenticateUser(final String networkUserName, final String password) {
        final String[] cmd = buildAuthCommand();

        final String stdin = networkUserName + "\n" + password + "\n";
        try {
            // Uses the same "|"-separated format as user-source.env-vars, but read from its own
            // auth setting.
            final String envString = getConfigManager().getString("auth.source.env-vars");
            String[] env = null;
            if (StringUtils.isNotBlank(envString)) {
                env = envString.split("\\|");
            }

            final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
            final LineCollector stdoutHandler = new LineCollector();

            final int exitCode;
            try (Reader stdinReader = new StringReader(stdin)) {
                exitCode = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(stdinReader, stdoutHandler, stderrHandler, StandardCharsets.UTF_8), env);
            }

            final UserAuthenticationResponse response;
            if (exitCode != 0) {
                // Any non-zero exit fails with stderr appended to the reason, without looking at
                // stdout.
                response = UserAuthenticationResponse.fail("Auth handler returned non-zero exit code: " + exitCode + " " + stderrHandler.getStringBuffer());
            } else {
                final List<String> stdout = stdoutHandler.getLineList();
                final String stderr = stderrHandler.getStringBuffer().toString();

                logger.debug("Auth handler returned: stdout: {} stderr: {}", Joiner.on("\n").join(stdout), stderr);

                // Success needs a first line that begins with "OK"; any other first line, or no
                // output at all, is a failure even when the exit code is zero.
                if (!stdout.isEmpty() && stdout.get(0).startsWith("OK")) {
                    // Authenticated: "OK" on the first line. If there's a non-blank second line,
                    // that is the *actual* username reported by the auth handler.

                    String returnedUser = networkUserName;
                    if ((stdout.size() > 1) && StringUtils.isNotBlank(stdout.get(1))) {
                        logger.debug("Auth returned actual user: {}", stdout.get(1));
                        returnedUser = stdout.get(1).trim();
                    }

                    // The order of these branches matters. The two settings that keep the typed
                    // name are checked before the "@" rule, so with upn-as-username on, a WIN_AD
                    // login containing "@" is returned unchanged and getRealName is not run.
                    if ((getConfiguredSourceType() == OptionsUserSourceType.WIN_AD) && _configManager.getBoolean("user-source.ad.upn-as-username")) {
                        // for AD if using UPNs as primary username, we use the username that was passed in vs username returned
                        response = UserAuthenticationResponse.success(networkUserName);
                    } else if ((getConfiguredSourceType() == OptionsUserSourceType.G_SUITE_LDAP) && _configManager.getBoolean("user-source.gsuite.username-with-domain")) {
                        // for GSuite if login name includes domain, we use username that was passed in vs username returned
                        response = UserAuthenticationResponse.success(networkUserName);

                    } else if ((getConfiguredSourceType() == OptionsUserSourceType.WIN_AD) && returnedUser.matches(".+?@.+")) {
                        // username was an email address, so get probable real name
                        response = UserAuthenticationResponse.success(getRealName(returnedUser));
                    } else {
                        // Otherwise the name is the handler's second line when it is non-blank, or
                        // else the name that was typed.
                        response = UserAuthenticationResponse.success(returnedUser);
                    }
                } else {
                    final String errorMsg;
                    // Blank stderr and the two exact blank-field messages map to fixed message
                    // keys; other stderr text is shown as it is, unless it reduces to one repeated
                    // line.
                    if (StringUtils.isBlank(stderr)) {
                        errorMsg = Messages.getString(getClass(), "AuthenticationManager.auth-error", new String[0]);
                    } else if (stderr.trim().equals("Username was blank")) {
                        errorMsg = Messages.getString(getClass(), "AuthenticationManager.user-blank", new String[0]);
                    } else if (stderr.trim().equals("Password was blank")) {
                        errorMsg = Messages.getString(getClass(), "AuthenticationManager.pass-blank", new String[0]);
                    } else {
                        // normalise the stderr lines, so if we have a bunch of the
                        // same repeated messages, we can just replace them with a more friendly
                        // default error message, rather than showing several similar error lines
                        final String[] errLines = stderr.trim().split("\n");
                        // Three identical "Invalid username or password" lines have one distinct
                        // value and map to the invalid-credentials message; two different lines
                        // are shown raw.
                        if ((Arrays.stream(errLines).distinct().count() == 1) && errLines[0].trim().equals("Invalid username or password")) {
                            errorMsg = Messages.getString(getClass(), "AuthenticationManager.invalid-cred", new String[0]);
                        } else {
                            errorMsg = stderr;
                        }
                    }
                    response = UserAuthenticationResponse.fail(errorMsg);
                }
            }
            return response;
        } catch (Exception e) {
            // Any exception, including one from reading the settings, becomes a failed response
            // here and is not rethrown.
            logger.debug("Catch exception execing auth process", e);
            return UserAuthenticationResponse.fail("Exception raised when execing auth handler: " + e.getMessage());
        }
    }

    /**
     * Asks the program's get-real-username action to map the given name, sent on stdin, to a real
     * name. A non-zero exit, blank output or an exception returns the input unchanged.
     */
    private String getRealName(String networkUserName) {

        // A single line of input is expected here, but a second line is passed anyway
        final String stdin = networkUserName + SystemUtils.LINE_SEPARATOR + SystemUtils.LINE_SEPARATOR;

        final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
        final StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();

        final String[] cmd = buildCommandFromConfig(ACTION_GET_REAL_USERNAME, new String[0]);

        try (Reader stdinReader = new StringReader(stdin)) {
            final int exitCode = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(stdinReader, stdoutHandler, stderrHandler, StandardCharsets.UTF_8));

            if (!stderrHandler.getStringBuffer().isEmpty()) {
                logger.debug("Diagnostic output: {}{}", System.lineSeparator(), stderrHandler.getStringBuffer());
            }

            if (exitCode != 0) {
                logger.error("Unable to resolve username to realname: {}", stderrHandler.getStringBuffer());
            } else {
                // exit code 0, stdout should hold the real name; use it trimmed.
                final String stdout = stdoutHandler.getStringBuffer().toString();
                if (StringUtils.isNotBlank(stdout)) {
                    // The whole stdout buffer is trimmed, not just its first line, so if several
                    // lines are printed they all form the returned name.
                    final String realname = StringUtils.trimToEmpty(stdout);
                    logger.debug("Realname reported as: {}", realname);
                    return realname;
                }
            }
        } catch (Exception e) {
            logger.error("Unable to resolve username to realname", e);
        }

        // default safe fall-back - just echo what came in.
        return networkUserName;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    /**
     * Must be called before any directory or authentication method, since those read their
     * settings through this manager.
     */
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    /**
     * Needed only when a custom program path fails the SecurityConfig check and an error is
     * logged.
     */
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }
}
