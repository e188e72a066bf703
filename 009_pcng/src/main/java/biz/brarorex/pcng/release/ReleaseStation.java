/*
 * Starts the release station desktop client. It logs runtime details, then builds the
 * configuration from the command line, layered property files and system properties. It allows
 * only one running instance, sets the theme and font scale, and connects to the server. It can
 * also start the payment credit-source integration, and it finally opens the main frame on the
 * Swing event thread. Errors during startup are logged, shown in a dialog and rethrown. An
 * inability to start payment integration, or pay-station mode without any configured credit
 * source, ends startup before the frame is built.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.release.paystation.CreditSourceManager;
import biz.brarorex.pcng.release.paystation.Logger;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.swing.SingleInstanceLock;
import biz.brarorex.pcng.util.swing.SwingUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public final class ReleaseStation {

   protected static final Log logger = LogFactory.getLog(biz.brarorex.pcng.release.ReleaseStation.class);

   /**
    * Kept in a static field so the lock object stays referenced after main returns and the frame
    * runs on the event thread.
    */
   private static SingleInstanceLock _lock;

   private ReleaseStation() {
      // do nothing
   }

   public static void main(final String[] args) throws Throwable {
      try {
         // Failing to rename the thread is harmless, so any exception here is ignored.
         Thread.currentThread().setName("ReleaseStation");
      } catch (Exception e) {
         // ignore
      }

      try {
         // Installed first so that exceptions on any thread started later are logged.
         setupDefaultExceptionHandler();

         logger.info("Starting release station: " + ApplicationInfo.getInstance().getDisplayVersionWithPlatformInfo());

         String homeDir = ReleaseStationUtils.getHomeDirectory();
         // Converts bytes to megabytes. For example, 268435456 bytes gives 256.0.
         double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
         int availableProcessors = Runtime.getRuntime().availableProcessors();
         logger.info("System details - max memory: " + Formatter.formatNumber(maxMemoryMB, 1, Locale.getDefault()) + " MB"
               + ", processors: " + availableProcessors + ", runtime: " + System.getProperty("java.runtime.version")
               + ", home: " + homeDir + ", time-zone: " + TimeZone.getDefault().getID() + ", locale: "
               + Locale.getDefault());

         if (logger.isDebugEnabled()) {
            // File.list returns null when the directory is missing, which is logged as "(none)".
            String[] f = new File(homeDir, "lib").list();
            logger.debug("lib files: " + (f == null ? "(none)" : StringUtils.join(f, ", ")));
            f = new File(homeDir, "lib-ext").list();
            logger.debug("lib-ext files: " + (f == null ? "(none)" : StringUtils.join(f, ", ")));
         }

         // Must run before the theme and font steps, because both read values from the
         // configuration.
         final ReleaseStationConfig conf = processConfigAndArgs(args);

         System.setProperty("swing.aatext", "true"); // Enable anti-aliased text.
         if (SystemUtils.IS_OS_WINDOWS && conf.isAutoDetectTheme()) {
            logger.debug("Detecting theme...");
            SwingUtils.setupSystemLookAndFeel();
         } else {
            logger.debug("Using default theme.");
         }

         // lock check
         logger.debug("Checking instance lock");
         _lock = new SingleInstanceLock("rs", conf.getLockDirectory());
         // A second instance reports the error and stops. The return ends main even if
         // exitWithError comes back.
         if (!_lock.isFirstInstance()) {
            exitWithError(format("single-instance"), false);
            return;
         }

         Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
         // An explicit scale factor always wins. Otherwise a screen wider than 1000 pixels, such
         // as 1920, gets 1.5, and an 800-pixel screen keeps the default sizes.
         if (conf.getScaleFactor() != null) {
            SwingUtils.changeDefaultFontSizes(conf.getScaleFactor());
         } else if (screenSize.width > 1000) {
            // If the screen is high resolution, scale fonts based upon 1.5 size.
            SwingUtils.changeDefaultFontSizes(1.5);
         }

         final ServerConnection conn = ReleaseStationUtils.setupServerConnection(conf, false);

         CreditSourceManager creditSourceManager = null;
         boolean creditSourcesEnabled = CreditSourceManager.isAnyModeEnabled(ReleaseStationUtils.getHomeDirectory()
               + "/extensions");
         // Payment integration is only started when the extensions directory enables some
         // credit-source mode.
         if (creditSourcesEnabled) {

            creditSourceManager = new CreditSourceManager();
            try {
               creditSourceManager.initialize(conf.getServerName(), conf.getServerIP(),
                     conf.getServerPort(), conf.getServerSSLPort(), ReleaseStationUtils.getHomeDirectory()
                     + "/extensions");

            } catch (Exception e) {
               String popupTitle = Messages.getString(ReleaseStation.class, "ReleaseStationFrame.popup-title");
               String message = Messages.getString(ReleaseStation.class,
                     "ReleaseStationFrame.error-starting-pay-station", new String[] {
                        Logger.getInstance().getEventLogFile().getAbsolutePath(), e.getMessage() });
               logger.error(message, e);
               SwingUtils.createAlwaysOnTopOkDialog(popupTitle, message, JOptionPane.ERROR_MESSAGE)
                     .setVisible(true);

               // In pay-station mode the application cannot run without payment, so startup stops
               // after the dialog. Other modes continue with the manager cleared.
               if (conf.getMode() == ReleaseStationConfig.ReleaseStationMode.PayStation) {
                  return;
               }

               creditSourceManager = null;
               logger.error("Starting release station without payment integration due to error: "
                     + e.getMessage());
            }

         } else if (conf.getMode() == ReleaseStationConfig.ReleaseStationMode.PayStation) {
            // release station is set for pay-station mode but no pay-station is enabled.
            final String error = "Pay station mode not yet configured.\nSee config file at conf/extensions/pay-station.properties for more info.";
            // invokeAndWait shows the dialog on the event thread and blocks main until it is
            // dismissed, so the return happens only after the user has seen the error.
            SwingUtilities.invokeAndWait(new Runnable() {
               public void run() {
                  String title = Messages.getString(getClass(), "ReleaseStation.message");
                  JOptionPane.showMessageDialog(null, error, title, JOptionPane.ERROR_MESSAGE);
               }
            });

            return;
         }

         // A missing acknowledgement printer is only a warning, and startup continues.
         if (creditSourceManager != null && creditSourceManager.getIsAckPrinterInError()) {
            final String existingPrinterName = creditSourceManager.getReceiptPrinterConfig()
                  .getReceiptPrinterName();
            SwingUtilities.invokeAndWait(new Runnable() {
               public void run() {
                  String title = "Acknowledgement Printer Not Found";
                  JOptionPane.showMessageDialog(
                        null,
                        "Device: " + existingPrinterName
                              + " was not found.  Acknowledgement printing will be disabled.", title,
                        JOptionPane.ERROR_MESSAGE);
               }
            });
         }

         // The anonymous Runnable can only capture a final variable, and creditSourceManager is
         // reassigned above, so a final copy is made.
         final CreditSourceManager csm = creditSourceManager;
         // The frame is created on the event thread. main returns right after queuing this task.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               ReleaseStationFrame frame = new ReleaseStationFrame(conn, conf, csm);
               frame.setVisible(true);
            }
         });

      } catch (Throwable t) {
         // Catches every failure in the steps above, shows it to the user, then rethrows it. The
         // default handler installed earlier also receives it, because it becomes an uncaught
         // exception on the main thread.
         final String error = "Error starting release station. " + t.getMessage();
         logger.error(error, t);

         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               String title = Messages.getString(getClass(), "ReleaseStation.message");
               JOptionPane.showMessageDialog(null, error, title, JOptionPane.ERROR_MESSAGE);
            }
         });

         throw t;
      }
   }

   private static void setupDefaultExceptionHandler() {
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread t, Throwable e) {
            // Only logs the error. The thread still ends and the application keeps running.
            logger.error("Exception in thread \"" + t.getName() + "\". " + e.getMessage(), e);
         }
      });
   }

   /**
    * Loads settings into one config object in a fixed order: connection.properties, then
    * config.properties, then a file named after this machine, then a -c file, then system
    * properties prefixed with "release-station.". The machine file is looked up by computer name,
    * for example config.FRONTDESK.properties. The two optional files are skipped when the loader
    * returns null.
    */
   private static ReleaseStationConfig processConfigAndArgs(String[] args) throws Exception {

      // Parsed first so that -d debug logging covers the config loading, and so that -h exits
      // before any file is read.
      CommandLine cmdLine = parseCommandLineArgs(args);

      String machineName = NetworkUtils.getComputerName();
      ReleaseStationConfig conf = new ReleaseStationConfig();

      Properties props = ReleaseStationUtils.loadPropertiesFile("connection.properties", true, false,
            true); // required file
      conf.loadFromProperties(props, null);

      props = ReleaseStationUtils.loadPropertiesFile("config.properties", false, false, true);
      if (props != null) {
         conf.loadFromProperties(props, null);
      }

      props = ReleaseStationUtils
            .loadPropertiesFile("config." + machineName + ".properties", false, false, true);
      if (props != null) {
         conf.loadFromProperties(props, null);
      }

      if (cmdLine.hasOption('c')) {
         props = ReleaseStationUtils.loadPropertiesFile(cmdLine.getOptionValue('c'), true, false,
               true);
         if (props != null) {
            conf.loadFromProperties(props, null);
         }
      }

      logger.debug("Reading configuration from system properties.");
      conf.loadFromProperties(System.getProperties(), "release-station.");

      conf.loadMachineAliases();

      if (logger.isDebugEnabled()) {
         logger.debug("loaded config: " + conf);
      }

      // validate config
      if (StringUtils.isBlank(conf.getServerName())
            || StringUtils.isBlank(conf.getServerIP()) || conf.getServerPort() <= 0) {
         exitWithError(format("missing-server-details"), false);
      }

      if (conf.getPrintersToDisplay().size() > 0) {
         logger.info("Displaying jobs from the following print queues: " + conf.getPrintersToDisplay());
      }

      if (conf.getReleaseToQueues().size() == 0) {
         logger.debug("Jobs will be released on the queue originally selected by the user.");
      } else {
         logger.debug("Capable of releasing to the following print queues: "
               + conf.getReleaseToQueues());
      }

      // Runs after all sources are loaded, so the authentication default only applies when no
      // source turned on any login method.
      conf = validateConfig(conf);

      return conf;
   }

   /**
    * A parse error or -h shows help and exits with status 1. -d is handled before -h and reloads
    * log4j with biz.brarorex at debug level. The return after System.exit is never reached and
    * exists only because the method must return a value.
    */
   private static CommandLine parseCommandLineArgs(String[] args) {
      Options options = new Options();
      // OptionBuilder keeps its settings in static state that create consumes. These calls must
      // stay together and directly before create("c").
      OptionBuilder.withArgName("config");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Configuration file to override the default config files.");
      OptionBuilder.withLongOpt("config");
      options.addOption(OptionBuilder.create("c"));

      options.addOption("d", "debug", false, "Enable debug logging.");
      options.addOption("h", "help", false, "Displays this help.");

      CommandLineParser parser = new PosixParser();
      CommandLine cmdLine;

      try {
         cmdLine = parser.parse(options, args);
      } catch (ParseException e) {
         displayCLIHelp(options);
         System.exit(1);
         return null;
      }

      if (cmdLine.hasOption("d")) {
         Properties props = new Properties();
         try {
            InputStream configStream = ReleaseStation.class
                  .getResourceAsStream("/log4j.properties");
            // When the logging resource is missing or unreadable, the current logging setup is
            // kept and the parsed command line is returned.
            if (configStream == null) {
               logger.error("Unable to find logging configuration file.");
               return cmdLine;
            }

            props.load(configStream);
            configStream.close();
         } catch (IOException e) {
            logger.error("Cannot load logging configuration file.", e);
            return cmdLine;
         }

         // Raises one logger to debug level on top of the loaded file's settings.
         props.setProperty("log4j.logger.biz.papercut", "debug");
         // Resetting before configure makes the reloaded properties replace the current log4j
         // setup instead of merging with it.
         LogManager.resetConfiguration();
         PropertyConfigurator.configure(props);
      }

      if (cmdLine.hasOption("h")) {
         displayCLIHelp(options);
         System.exit(1);
         return null;
      }

      return cmdLine;
   }

   private static void displayCLIHelp(Options options) {
      HelpFormatter hf = new HelpFormatter();
      final StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      // Prints at a width of 100 characters, with a left pad of 1 and a gap of 3 before each
      // description.
      hf.printHelp(pw, 100, "pc-release [options]", null, options, 1, 3, null, false);
      System.out.print(sw.toString());

      try {
         // The help is also shown in a dialog for users without a console. Any failure to show it,
         // such as in a headless environment, is ignored because the text was already printed.
         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               JOptionPane.showMessageDialog(null, sw.toString());
            }
         });
      } catch (Throwable t) {
         // ignore
      }
   }

   private static String format(String key, String... args) {
      // For example, format("single-instance") looks up "ReleaseStation.single-instance" in the
      // messages for this class.
      String fullKey = "ReleaseStation." + key;
      return Messages.getString(biz.brarorex.pcng.release.ReleaseStation.class, fullKey, args);
   }

   private static void exitWithError(String msg, boolean silent) {
      // Passes the silent flag through and always passes true as the third argument.
      ReleaseStationUtils.exitWithError(msg, silent, true);
   }

   private static ReleaseStationConfig validateConfig(ReleaseStationConfig config) {
      // If neither username nor card authentication is on, username login is turned on so at least
      // one method is available. Otherwise the config is returned unchanged.
      if (!config.isUseUserNameAuthentication() && !config.isUseCardAuthentication()) {
         config.setUseUserNameAuthentication(true);
      }

      return config;
   }
}
