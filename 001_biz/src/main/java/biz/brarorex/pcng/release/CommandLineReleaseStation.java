/*
 * Runs a text-mode release station. It loads connection and optional config properties, connects
 * to the server and authenticates one user from environment variables or console prompts. It then
 * walks that user's held jobs and asks for each one whether to print or cancel it. Every console
 * read goes through askQuestion, which shares one stdin reader and the endOfInput flag with the
 * prompting loops, so once input ends those loops stop asking. Message text comes from keyed
 * resources looked up against ReleaseStation.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.common.release.JobReleaseStatus;
import biz.brarorex.pcng.common.release.ReleaseStationJob;
import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.common.release.ReleaseStatusCode;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.JreCompatibleLocaleApplication;
import biz.brarorex.pcng.util.Messages;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineReleaseStation extends JreCompatibleLocaleApplication {

    private static final Logger logger = LoggerFactory.getLogger(CommandLineReleaseStation.class);

    /** One reader for the whole run: a new reader per answer could swallow the lines after it. */
    private static final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    /** Set once standard input gives no more lines (end of input or a read error). */
    private static boolean endOfInput = false;

    /**
     * Main method
     *
     * @param args
     *            command line arguments
     */
    public static void main(final String[] args) {

        try {

            // build release station config - from properties files
            // [mandatory and optional configuration]
            final ReleaseStationConfig conf = new ReleaseStationConfig();

            // connection.properties is loaded with the first flag set and applied unconditionally.
            // config.properties below is applied only when the loader returns non-null properties.
            // Both go into the same config, connection settings first.
            Properties props = ReleaseStationUtils.loadPropertiesFile("connection.properties", true, false, false);
            conf.loadFromProperties(props, null);

            props = ReleaseStationUtils.loadPropertiesFile("config.properties", false, false, false);
            if (props != null) {
                conf.loadFromProperties(props, null);
            }

            conf.setMode(ReleaseStationConfig.ReleaseStationMode.Secure);

            // setup server connection
            final ServerConnection conn = ReleaseStationUtils.setupServerConnection(conf, true);

            // run the process...
            runReleaseStation(conn, conf);

        } catch (final Throwable t) {
            // Any failure from configuration, connection or the job loop is only logged here, and
            // main then returns normally.
            logger.error("Error starting command-line release station. " + t.getMessage(), t);
        }
    }

    /**
     * Run release station - prompt for username/password using standard input and get jobs for that user
     */
    private static void runReleaseStation(final ServerConnection conn, final ReleaseStationConfig conf) {

        // Both credentials are gathered before any server call. Either may be an empty string if
        // standard input ended before an answer was given.
        final String userName = getUserName();
        final String password = getPassword();

        final ReleaseStationUser user = authenticateUser(conn, userName, password);

        // A user who authenticated but is not registered for printing is reported through
        // exitWithError with the same non-silent flag as a failed login.
        if (!user.isAuthenticated() || !user.isRegisteredUser()) {
            exitWithError("User is not a user registered for printing: " + userName, false);
        }

        // display current balance
        System.out.println(format("current-balance", user.getAccountDetails().getFormattedBalance()));

        // Each pass of the loop fetches the held jobs again. The loop repeats only when a pass
        // found nothing releasable and the user asks to look again.
        boolean continueGettingJobs = true;

        while (continueGettingJobs) {

            // retrieve list of held jobs
            List<ReleaseStationJob> jobs = conn.getHeldJobs(false, user.getUserName(), null, false, StringUtils.EMPTY);

            // release jobs loop
            int jobsPendingRelease = 0;
            // jobsPendingRelease counts the jobs offered to the user, while jobsReleased counts
            // only those whose release returned Success. Cancelled and failed jobs count toward
            // the first only.
            int jobsReleased = 0;

            // display list of jobs
            System.out.println(format("jobs-held", String.valueOf(jobs.size())));

            // The held count printed above includes jobs that cannot be released. Those are
            // skipped here without a prompt and do not count as pending.
            for (final ReleaseStationJob job : jobs) {

                if (!job.isCanRelease()) {
                    continue;
                }

                jobsPendingRelease++;
                System.out.println(formatJobOutput(job));

                // The answer is lower-cased so 'Y' and 'Yes' pass the 'y' test below. A blank
                // answer, including one at end of input, stays blank.
                final String answer = askQuestion(format("print-this-job")).toLowerCase();

                try {

                    // A blank or y-prefixed answer releases the job, and any other answer cancels
                    // it. For example, 'no' starts with 'n' and goes to cancelJob, while 'Yes'
                    // becomes 'yes' and is released.
                    if (!StringUtils.isBlank(answer) && !(answer.charAt(0) == 'y')) {
                        conn.cancelJob(job.getEventID());
                        continue;
                    }

                    // The job is released to the configured queues with the configured
                    // block-on-printer-error setting. A false result means the returned status was
                    // not Success.
                    if (releaseJob(conn, job, conf.getReleaseToQueues(), conf.isBlockReleaseOnPrinterError())) {
                        jobsReleased++;
                    } else {
                        logger.error("Job '" + job.getEventID() + "' for document '" + job.getDocumentName() + "' could not be released");
                        System.out.println("Job '" + job.getEventID() + "' for document '" + job.getDocumentName() + "' could not be released");
                    }

                } catch (final Exception e) {
                    // A failure on one job, such as a cancel error or a null release status, is
                    // logged and printed, and the loop moves on to the next job.
                    logger.error("Error occurred processing job: " + job.getEventID() + ". " + e.getMessage(), e);
                    System.out.println("Error occurred processing job: " + e.getMessage());
                }
            }

            // stop unless the user asks to check for jobs again
            continueGettingJobs = false;

            // Only a pass that offered no job leads to a retry prompt. A pass that offered any job
            // prints the released count and ends the loop.
            if (jobsPendingRelease == 0) {
                final String answer = askQuestion(format("no-jobs-for-user", user.getUserName())).toLowerCase();
                // A blank answer counts as yes here too and fetches the held jobs again, unless
                // standard input has ended.
                if (!endOfInput && (StringUtils.isBlank(answer) || (answer.charAt(0) == 'y'))) {
                    continueGettingJobs = true;
                }
            } else {
                System.out.println(format("released-jobs", String.valueOf(jobsReleased)));
            }
        }
    }

    /**
     * Release job
     *
     * @return true if job release was successful
     */
    private static boolean releaseJob(final ServerConnection conn, final ReleaseStationJob job, final Vector<String> releaseToQueues,
            final boolean blockReleaseOnPrinterError) {

        // Passes null as the second argument, and passes the caller's queue list and block flag
        // through unchanged.
        final JobReleaseStatus status = conn.releaseJob(job.getEventID(), null, releaseToQueues, blockReleaseOnPrinterError);

        logger.info("Job '" + job.getEventID() + "' release status: " + status.getStatus());

        // requireNonNull turns a missing status code into a NullPointerException, which
        // runReleaseStation catches and reports for that job.
        return Objects.requireNonNull(status.getStatus()) == ReleaseStatusCode.Success;
    }

    private static String formatJobOutput(final ReleaseStationJob job) {
        // Builds one line per job: the formatted print time, ' - ', then the name, page and cost
        // messages joined by ', '.
        return Formatter.formatTime(job.getPrintTime()) + " - " + format("job-name", job.getDocumentName()) + ", "
                + format("job-pages", String.valueOf(job.getTotalPages())) + ", " + format("job-cost", job.getFormattedCost());
    }

    /**
     * Authenticate user via remote print server
     *
     * @return user
     */
    private static ReleaseStationUser authenticateUser(final ServerConnection conn, final String userName, final String password) {

        final ReleaseStationUser user = conn.authenticateUser(userName, password);

        // The server decides authentication. A failed result is logged at info and reported with
        // the ReleaseStationFrame invalid-user-password message.
        if (!user.isAuthenticated()) {
            logger.info("Login attempt by user with password: " + userName + " failed.");
            exitWithError(formatWithKeyPrefix("ReleaseStationFrame.", "invalid-user-password"), false);
        }

        logger.debug("Successfully authenticated user: " + userName + " with password.");

        return user;
    }

    private static String getUserName() {
        // RS_USERNAME is used when set and non-blank. Otherwise the user is asked again until a
        // non-blank answer is given or standard input ends.
        String userName = StringUtils.trimToNull(System.getenv("RS_USERNAME"));
        while (StringUtils.isBlank(userName) && !endOfInput) {
            userName = askQuestion(format("enter-your-username"));
        }
        return userName;
    }

    private static String getPassword() {
        // Unlike the username, the password is asked for at most once. A blank answer or ended
        // input gives an empty string.
        String password = StringUtils.trimToNull(System.getenv("RS_PASSWD"));
        if (StringUtils.isBlank(password)) {
            password = askQuestion(format("enter-your-password"));
        }
        return password;
    }

    private static String askQuestion(final String question) {
        // Uses print rather than println, so the answer is typed on the same line as the prompt.
        System.out.print(question + " ");
        final String answer = readLineFromStdin();
        // A null line, from end of input or a read error, sets endOfInput, which stops the
        // username loop and the retry in the job loop. The caller gets an empty string instead of
        // null.
        if (answer == null) {
            endOfInput = true;
        }
        return StringUtils.trimToEmpty(answer);
    }

    @Nullable
    private static String readLineFromStdin() {
        try {

            return stdin.readLine();

        } catch (final Exception e) {
            logger.debug("Failed to read line from standard input: " + e.toString());
            return null;
        }
    }

    private static void exitWithError(final String msg, final boolean silent) {
        ReleaseStationUtils.exitWithError(msg, silent, false);
    }

    private static String format(final String key, final String... args) {
        // Prefixes the key, so 'jobs-held' becomes 'CommandLineReleaseStation.jobs-held', and
        // resolves it with the given arguments against ReleaseStation's messages.
        return formatWithKeyPrefix("CommandLineReleaseStation.", key, args);
    }

    private static String formatWithKeyPrefix(final String keyPrefix, final String key, final String... args) {
        return Messages.getString(ReleaseStation.class, keyPrefix + key, args);
    }

}
