/*
 * Starts a number of threads that each act as a separate test user with its own ServerConnection,
 * polling the server for pending actions in an endless loop to put load on it. main first builds a
 * log4j setup in memory. It then reads the server, thread count and optional prefix, port and
 * timeout from fixed argument positions. It shows an information dialog, and the process exits
 * once that dialog call returns. Finally it starts the threads 50 ms apart. All threads share one
 * AtomicLong request counter and the same connection settings, while each owns its connection and
 * user name.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAction;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.util.swing.DialogUtils;
import biz.brarorex.pcng.util.swing.SwingUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class StressTester {

    private static final Log logger = LogFactory.getLog(StressTester.class);

    /**
     * Time to wait after a balance update before fetching the balance.
     */
    private static final int BALANCE_CHECK_WAIT_MS = 1000;

    public static void main(String args[])
    {
        Properties logProps = new Properties();
        String LOG_FILE_NAME = "stress-test.log";
        logProps.setProperty("log4j.appender.log", "org.apache.log4j.FileAppender");
        // The relative name resolves against the current working directory, and getAbsolutePath
        // fixes that full path once at startup.
        logProps.setProperty("log4j.appender.log.File", new File(LOG_FILE_NAME)
            .getAbsolutePath());
        logProps.setProperty("log4j.appender.log.layout", "org.apache.log4j.PatternLayout");
        // Each line carries an ISO 8601 timestamp, the level padded to five characters, the
        // logger's short name and source line, then the message.
        logProps.setProperty("log4j.appender.log.layout.ConversionPattern",
                             "%d{ISO8601} %5p %c{1}:%L - %m%n");

        // The root logger is off but still holds the file appender. The biz.brarorex logger below
        // gets its own level and inherits that appender, so only this package's messages reach the
        // file.
        logProps.setProperty("log4j.rootLogger", "off, log");

        // Only the last argument is checked, whatever its position, and case is ignored. So for
        // "--stress-test HOST 5 debug", debug logging is on and "debug" also becomes the user
        // prefix.
        if (args[args.length - 1].equalsIgnoreCase("debug")) {
            logProps.setProperty("log4j.logger.biz.papercut", "debug");
        } else {
            logProps.setProperty("log4j.logger.biz.papercut", "info");
        }

        // Clearing any earlier log4j setup first means only the properties built here apply.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(logProps);
        try {
            // Only logs the usage text; parsing continues, and a missing argument ends in the
            // outer catch.
            if (args.length < 3) {
                logger
                    .error("Usage: --stress-test ServerIP NumThreads  [TestUserPrefix] [ServerPort] [TimeoutSecs]  [\"Debug\"]");
            }
            // Argument zero is skipped and positions are fixed, so a port can only be given after
            // a prefix. For example, "--stress-test HOST 20 load 9191" polls as load0 to load19 on
            // port 9191.
            final String serverIP = args[1];
            final int numThreads = Integer.parseInt(args[2]);
            String tempPrefix = "testuser";
            if (args.length > 3) {
                tempPrefix = args[3];
            }
            final String prefix = tempPrefix;

            int tempServerPort = 9191;
            if (args.length > 4) {
                tempServerPort = Integer.parseInt(args[4]);
            }
            final int serverPort = tempServerPort;

            int tempTimeoutSecs = 90;
            if (args.length > 5) {
                tempTimeoutSecs = Integer.parseInt(args[5]);
            }
            final int timeoutSecs = tempTimeoutSecs;

            System.getProperties().put("http.proxySet", "false");
            System.getProperties().put("http.proxyHost", "");
            System.getProperties().put("http.proxyPort", "");

            // Failures here are swallowed, so the load threads still start when the look and feel
            // cannot be set up.
            try {
                SwingUtils.setupSystemLookAndFeel();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        DialogUtils.showInformationMessageDialog(null, "Stress Tester",
                                                                 "The stress tester is in progress.\nSimulating "
                                                                         + numThreads
                                                                         + " client connections.\n"
                                                                         + "Press OK to end test.");
                        // Closing the dialog ends the whole test
                        System.exit(0);
                    }
                });
            } catch (Exception e) {
            }

            // Shared by all threads. Because incrementAndGet hands each call a distinct total,
            // exactly one thread logs at 100, 200 and so on.
            final AtomicLong counter = new AtomicLong();

            for (int i = 0; i < numThreads; i++) {
                final String userName = prefix + i;

                // Staggers start-up: with 50 threads the last starts about 2.5 seconds after the
                // first.
                Thread.sleep(50);
                Thread t = new Thread(new Runnable() {
                    public void run()
                    {
                        try {
                            logger.info("Creating server connection: " + userName + " to "
                                    + serverIP + ":" + serverPort);
                            // One connection per thread, reused for every poll. If creating it
                            // fails, the outer catch ends this thread without a retry.
                            ServerConnection connection = new ServerConnection(serverIP, serverIP,
                                                                               serverPort,
                                                                               timeoutSecs, false);
                            connection.setUserName(userName);

                            //noinspection InfiniteLoopStatement
                            while (true) {
                                try {
                                    logger.debug("calling getPendingActions (user=" + userName
                                            + ")");
                                    long startTime = System.currentTimeMillis();
                                    // Only getPendingActions calls are counted; follow-up requests
                                    // for messages, jobs and balances are not.
                                    long requestsMade = counter.incrementAndGet();
                                    if (requestsMade % 100 == 0) {
                                        logger.info("requests made: " + requestsMade);
                                    }
                                    List<ClientAction> actions = connection
                                        .getPendingActions(timeoutSecs);
                                    logger.debug("called getPendingActions (user=" + userName
                                            + "): " + actions.size() + " actions ["
                                            + (System.currentTimeMillis() - startTime) + "ms]");
                                    for (ClientAction action : actions) {
                                        // The switch has no default, so any other action value is
                                        // skipped silently.
                                        switch (action) {
                                            case UserMessages:
                                                List<String> messages = connection
                                                    .getPendingMessages();
                                                logger.debug("got " + messages.size() + " messages");
                                                break;
                                            case PrintJobs:
                                                List<ClientPrintJob> jobs = connection
                                                    .getPendingPrintJobs();
                                                logger.debug("got " + jobs.size() + " jobs");
                                                break;
                                            case AuthenticationRequested:
                                                logger.debug("got auth requested");
                                                break;
                                            case AuthenticationExpired:
                                                logger.debug("got auth expired");
                                                break;
                                            case DialogRequest:
                                                logger.debug("got dialog request");
                                                break;
                                            case BalanceUpdate:
                                                // This one-second wait also delays the thread's next
                                                // poll.
                                                Thread.sleep(BALANCE_CHECK_WAIT_MS);
                                                String balance = connection
                                                    .getUserBalance(userName);
                                                logger.debug("got balance " + balance);
                                                break;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception in one poll, including a failed follow-up
                                    // request, is logged and the poll is retried after 30 seconds,
                                    // so a server outage does not end the thread.
                                    logger.error("Server connection failed: " + userName + " to "
                                            + serverIP + ":" + serverPort, e);

                                    // Wait for a while before trying again
                                    Thread.sleep(30000);
                                }
                            }
                        } catch (Throwable t) {
                            // Reached on an Error or when a sleep is interrupted. The thread then
                            // ends and is not restarted.
                            logger.error("Server connection failed: " + userName + " to " + serverIP
                                    + ":" + serverPort, t);
                        }
                    }
                });

                t.start();
            }
        } catch (Throwable t) {
            // Catches non-numeric or missing arguments and an interrupted stagger sleep. Threads
            // started before the failure keep running.
            logger.error(t);
        }
    }

}
