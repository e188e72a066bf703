/*
 * Command-line load generator that opens many simulated client connections to one server and keeps
 * each one polling for pending actions. main sends log output to stress-test.log, parses
 * positional arguments, and queues a dialog whose OK button ends the whole process. It then starts
 * one thread per simulated user, staggered by 50 ms. Each thread loops on getPendingActions,
 * fetches the follow-up data for each returned action, and counts requests in a shared AtomicLong;
 * after a failure it pauses 30 seconds and resumes polling on the same connection.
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
import org.apache.log4j.PropertyConfigurator;
import org.apache.xmlrpc.XmlRpc;

public class StressTester {

  private static final int BALANCE_CHECK_WAIT_MS = 1000;
  private final static Log logger = LogFactory.getLog(StressTester.class);

  public static void main (String[] args)
  {
    Properties logProps = new Properties();
    final String LOG_FILE_NAME = "stress-test.log";
    logProps.setProperty("log4j.appender.log", "org.apache.log4j.FileAppender");
    logProps.setProperty("log4j.appender.log.File", new File(LOG_FILE_NAME).getAbsolutePath());
    logProps.setProperty("log4j.appender.log.layout", "org.apache.log4j.PatternLayout");
    logProps.setProperty("log4j.appender.log.layout.ConversionPattern", "%d{ISO8601} %5p %c{1}:%L - %m%n");
    // Root logging is off, so only biz.brarorex loggers write to the log file.
    logProps.setProperty("log4j.rootLogger", "off, log");
    int argCount = args.length;
    // A trailing "debug" in any letter case raises the log level and is excluded from argCount, so
    // it is not read as an optional positional argument. For example, "--stress-test host 20
    // debug" gives argCount 3.
    if(args.length > 0 && args[args.length - 1].equalsIgnoreCase("debug")) {
      logProps.setProperty("log4j.logger.biz.brarorex", "debug");
      argCount--;
    } else {
      logProps.setProperty("log4j.logger.biz.brarorex", "info");
    }
    
    PropertyConfigurator.configure(logProps);
    
    try {
      // args[0] is never read; the positional values start at args[1]. For example, "--stress-test
      // host 20 user 9191 60" gives prefix "user", port 9191 and a 60-second timeout.
      if (argCount < 3) {
        logger.error("Usage: --stress-test ServerIP NumThreads  [TestUserPrefix] [ServerPort] [TimeoutSecs]  [\"Debug\"]");
        return;
      }
    
      String serverIP = args[1];
      final int numThreads = Integer.parseInt(args[2]);
      // Defaults apply when the argument is absent: prefix "testuser", port 9191 and a 90-second
      // timeout.
      String tempPrefix = "testuser";
      if (argCount > 3) {
        tempPrefix = args[3];
      }
      
      final String prefix = tempPrefix;
      
      int tempServerPort = 9191;
      if (argCount > 4) {
        tempServerPort = Integer.parseInt(args[4]);
      }
      
      final int serverPort = tempServerPort;
      
      int tempTimeoutSecs = 90;
      if (argCount > 5) {
        tempTimeoutSecs = Integer.parseInt(args[5]);
      }
      
      final int timeoutSecs = tempTimeoutSecs;
      
      // Clears the HTTP proxy system properties before any connection is created.
      System.getProperties().put("http.proxySet", "false");
        System.getProperties().put("http.proxyHost", "");
        System.getProperties().put("http.proxyPort", "");
        
        try {
          SwingUtils.setupSystemLookAndFeel();
          // The dialog runs on the Swing event thread and blocks only that thread. Pressing OK
          // calls System.exit, which is the only way the worker threads stop. Failures in
          // look-and-feel or dialog setup are swallowed, so the test still runs.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              DialogUtils.showInformationMessageDialog(null, "Stress Tester", 
                  "The stress tester is in progress.\n" +
                  "Simulating " + numThreads + " client connections.\n" +
                  "Press OK to end test.");
              System.exit(0);
            }
          });
        } catch (Exception e) {}
  
          
        final AtomicLong counter = new AtomicLong();
        
        // Raises the XML-RPC thread limit to 1.2 times the client count, truncated: 50 clients
        // give 60, and 3 clients give 3.
        XmlRpc.setMaxThreads((int)(numThreads * 1.2));
          
        for (int i = 0; i < numThreads; i++) {
          // User names are the prefix plus the index, for example testuser0 through testuser19 for
          // 20 threads.
          final String userName = prefix + i; 
          // Staggers the thread starts, so 100 threads take about five seconds to launch.
          Thread.sleep(50);
          new Thread(new Runnable() {
          public void run() {
            try {
              
              logger.info("Creating server connection: " + userName + " to " + serverIP + ":" + serverPort);
              ServerConnection connection = 
                        new ServerConnection(serverIP, serverIP, serverPort, timeoutSecs, false, false);
              connection.setUserName(userName); 
              
              while (true) 
              { 
                try {
                  while (true) {
                    logger.debug("calling getPendingActions (user=" + userName + ")");
                    long startTime = System.currentTimeMillis();
                    // The counter is shared by all threads, so progress is logged once per 100
                    // requests across all simulated users combined.
                    long requestsMade = counter.incrementAndGet();
                    
                    if ((requestsMade % 100) == 0) {
                      logger.info("requests made: "+requestsMade);
                    }
                    List<ClientAction> actions = connection.getPendingActions(timeoutSecs);
                    logger.debug("called getPendingActions (user=" + userName + "): " + actions.size() + " actions [" + (System.currentTimeMillis() - startTime) + "ms]");
                    
                    for (ClientAction action : actions) {
                      switch (action) {
                        case BalanceUpdate:
                          {
                            // Waits a second before fetching the balance after each BalanceUpdate
                            // action.
                            Thread.sleep(BALANCE_CHECK_WAIT_MS);
                            String balance = connection.getUserBalance(userName);
                            logger.debug("got balance " + balance);
                          }
                          break;
                        case UserMessages:
                          {
                            List<String> messages = connection.getPendingMessages();
                            logger.debug("got " + messages.size() + " messages");
                          }
                          break;
                        case PrintJobs:
                          {
                            List<ClientPrintJob> jobs = connection.getPendingPrintJobs();
                            logger.debug("got " + jobs.size() + " jobs");
                          }
                          break;
                        case AuthenticationExpired:
                          logger.debug("got auth expired");
                          break;
                        case AuthenticationRequested:
                          logger.debug("got auth requested");
                          break;
                        case DialogRequest:
                          logger.debug("got dialog request");
                          break;
                      }
                    }
                  }
                } catch (Exception e) {
                  // After any exception from polling or the follow-up calls, the inner loop exits.
                  // The 30-second pause is followed by a fresh poll on the same connection object,
                  // so the thread never ends on its own.
                  logger.error("Server connection failed: " + userName + " to " + serverIP + ":" + serverPort, e);
                  Thread.sleep(30 * 1000);
                }
              }
            } catch (Throwable t) {
              // Reached when the connection cannot be created or a sleep is interrupted; the
              // thread then ends.
              logger.error("Server connection failed: " + userName + " to " + serverIP + ":" + serverPort, t);
            }
          }
        }).start();
      } 
    } catch (Throwable t) {
      // Catches errors such as a non-numeric thread count or port, which raise
      // NumberFormatException. main then returns, and any threads already started keep running
      // until the dialog is closed.
      logger.error(t);
    }
    
    
  }
  
}
