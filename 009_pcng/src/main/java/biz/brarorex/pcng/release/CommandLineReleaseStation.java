/*
 * Runs an interactive text-mode release station. main loads connection.properties, and
 * config.properties when present, into a config and forces Secure mode. It then opens a server
 * connection and hands both to runReleaseStation. That method gets credentials from environment
 * variables or prompts, authenticates, prints the balance, then walks the user's held jobs asking
 * release-or-cancel for each. All console reads go through askQuestion and readLineFromStdin,
 * which share one static reader and the endOfInput flag that the prompt loops check.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.common.release.ReleaseStationJob;
import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"CatchException", "CastToConcreteClass", "DuplicateStringLiteralInspection"})
public class CommandLineReleaseStation {
	private static final Log logger = LogFactory.getLog(CommandLineReleaseStation.class);
	// One reader is shared by every prompt. A BufferedReader reads ahead, so a fresh reader per
	// prompt could drop input already buffered, such as several lines piped in together.
	private static final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
	// Set once readLine returns null and never cleared, so every later prompt also sees end of
	// input and the loops waiting for answers can stop.
	private static boolean endOfInput;

	public CommandLineReleaseStation() {
	}

	/**
	 * The main method.
	 */
	@SuppressWarnings({"ObjectEquality"})
	public static void main(final String[] args) {
		try {
			// Set up
			final ReleaseStationConfig conf = new ReleaseStationConfig();

			Properties props = ReleaseStationUtils.loadPropertiesFile(
					"connection.properties", true, false, false);
			conf.loadFromProperties(props, null);

			// The config file is optional: a null result is skipped, and when present it is
			// applied after the connection settings.
			props = ReleaseStationUtils.loadPropertiesFile("config.properties", false, false, false);
			if (props != null) {
				conf.loadFromProperties(props, null);
			}
			// Set after both files are applied, so this call decides the mode the connection is
			// built with.
			conf.setMode(ReleaseStationConfig.ReleaseStationMode.Secure);
			final ServerConnection conn = ReleaseStationUtils.setupServerConnection(conf, true);

			runReleaseStation(conn, conf);

		} catch (final Throwable t) {
			// Any failure in setup or in the session, errors included, is only logged; main then
			// returns without rethrowing.
			logger.error("Error starting command-line release station. " + t.getMessage(), t);
		}
	}

	private static void runReleaseStation(final ServerConnection conn, final ReleaseStationConfig conf)
			throws IOException {
		final String userName = getUserName();
		final String password = getPassword();

		// Authenticate
		final ReleaseStationUser user = authenticateUser(conn, userName, password);

		// The null check covers authenticateUser returning null after its own failure path. An
		// authenticated but unregistered user also ends here.
		if ((user == null) || !user.isAuthenticated() || !user.isRegisteredUser()) {
			exitWithError("User is not a user registered for printing.", false);
		}

		System.out.println(format("current-balance", user.getAccountDetails().getFormattedBalance()));

		boolean continueGettingJobs = true;
		while (continueGettingJobs) {
			// Get list of jobs held for the specified user
			final List<ReleaseStationJob> jobs = conn.getHeldJobs(
					false, user.getUserName(), null, false, "");

			// Only releasable jobs are counted. If every held job has isCanRelease false, the pass
			// counts as having no jobs and the user is asked whether to look again.
			int jobsPendingRelease = 0;
			int jobsReleased = 0;
			for (final ReleaseStationJob job : jobs) {
				if (!job.isCanRelease()) {
					continue;
				}
				jobsPendingRelease++;

				System.out.println(formatJobOutput(job));

				final String answer = askQuestion(format("print-this-job")).toLowerCase();
				try {
					// The answer is lowercased, so blank, "y" or "Yes" releases, while "no" or any
					// other non-blank answer cancels. At end of input the answer is "", so the
					// remaining jobs are released.
					if (!StringUtils.isBlank(answer) && (answer.charAt(0) != 'y')) {
						conn.cancelJob(job.getEventID());
					} else {
						final Vector<String> releaseToQueues = conf.getReleaseToQueues();
						conn.releaseJob(job.getEventID(), null, releaseToQueues);
						jobsReleased++;
					}
				} catch (final Exception e) {
					logger.error("Error occurred processing job: " + job.getEventID() + ". " + e.getMessage(), e);
					System.out.println("Error occurred processing job: " + e.getMessage());
				}
			}

			// The list is fetched again only when no releasable job was found and the user answers
			// yes or blank before input ends. Once any job has been shown, there is exactly one pass.
			continueGettingJobs = false;
			if (jobsPendingRelease == 0) {
				final String answer = askQuestion(format("no-jobs-for-user", user.getUserName())).toLowerCase();
				// A closed input also yields "", which would otherwise count as yes and refetch
				// forever.
				if (!endOfInput && (StringUtils.isBlank(answer) || (answer.charAt(0) == 'y'))) {
					continueGettingJobs = true;
				}
			} else {
				System.out.println(format("released-jobs", String.valueOf(jobsReleased)));
			}
		}

	}

	private static String formatJobOutput(final ReleaseStationJob job) {
		//this is a guess as to how long the feedback string will or can be.
		final int estimatedLength = 200;
		final StringBuilder s = new StringBuilder(estimatedLength);
		s.append(Formatter.formatTime(job.getPrintTime(), null)).append(" - ");
		s.append(format("job-name", job.getDocumentName())).append(", ");
		s.append(format("job-pages", String.valueOf(job.getTotalPages()))).append(", ");
		s.append(format("job-cost", job.getFormattedCost()));

		return s.toString();
	}

	private static ReleaseStationUser authenticateUser(final ServerConnection conn,
													   final String userName, final String password) {
		final ReleaseStationUser user = conn.authenticateUser(userName, password);

		// A failure logs only the user name and calls exitWithError; the null return reaches the
		// caller if that call returns.
		if (!user.isAuthenticated()) {
			logger.info("Login attempt by user with password: " + userName + " failed.");
			exitWithError(formatWithKeyPrefix("ReleaseStationFrame.", "invalid-user-password"), false);
			return null;
		}

		logger.debug("Successfully authenticated user: " + userName + " with password.");

		return user;
	}

	// RS_USERNAME takes precedence. Otherwise the prompt repeats until a non-blank name is
	// entered or input ends.
	private static String getUserName() {
		String userName = StringUtils.trimToNull(System.getenv("RS_USERNAME"));

		if (StringUtils.isBlank(userName)) {
			while (StringUtils.isBlank(userName) && !endOfInput) {
				userName = askQuestion(format("enter-your-username"));
			}
		}

		return userName;
	}

	private static String getPassword() {
		String password = StringUtils.trimToNull(System.getenv("RS_PASSWD"));
		// Unlike the user name, the password is asked only once, so a blank entry gives "" and
		// still goes to authentication.
		if (StringUtils.isBlank(password)) {
			password = askQuestion(format("enter-your-password"));
		}

		return password;
	}

	// Prints the question without a newline and returns the trimmed line, never null: end of input
	// and read errors both give "".
	private static String askQuestion(final String question) {
		System.out.print(question + " ");

		// Get a line
		final String answer = readLineFromStdin();

		return StringUtils.trimToEmpty(answer);
	}

	// A read failure gives "". At end of input readLine gives null, which askQuestion also turns
	// into "". End of input also sets endOfInput, so callers can tell it from a blank answer.
	private static String readLineFromStdin() {
		try {
			final String line = stdin.readLine();
			if (line == null) {
				endOfInput = true;
			}
			return line;

		} catch (final Exception e) {
			logger.debug("Failed to read line from standard input.");
		}
		return "";
	}

	private static void exitWithError(final String msg, final boolean silent) {
		ReleaseStationUtils.exitWithError(msg, silent, false);
	}

	// For example format("job-name", name) looks up "CommandLineReleaseStation.job-name".
	// formatWithKeyPrefix lets authenticateUser use the "ReleaseStationFrame." prefix instead,
	// with both resolved against ReleaseStation's messages.
	private static String format(final String key, final String... args) {
		return formatWithKeyPrefix("CommandLineReleaseStation" + '.', key, args);
	}

	private static String formatWithKeyPrefix(final String keyPrefix, final String key, final String... args) {
		return Messages.getString(ReleaseStation.class, keyPrefix + key, args);
	}

}
