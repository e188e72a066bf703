/*
 * Interactive console setup for the net provider, run from main: an optional "-s" argument selects
 * secondary-server setup, then run loads the configuration, opens standard input and drives two
 * stages in order. showProxySetup loops over prompts for the log directory, file mask and log
 * format, runs a test parse and asks the user to confirm the summary; in secondary mode it then
 * asks for the primary server address and tests a TCP connection to it. showWriteConfig then
 * writes config.properties, and in secondary mode also connection.properties. All prompts share
 * _reader and _config, which run sets before either stage, and any user exit, end of input or
 * write failure goes through installFailed, which ends the JVM with status 1.
 */
package biz.brarorex.pcng.net.setup;

import biz.brarorex.pcng.net.NetProviderConfig;
import biz.brarorex.pcng.net.NetProviderService;
import biz.brarorex.pcng.net.ParseError;
import biz.brarorex.pcng.net.ParseSummary;
import biz.brarorex.pcng.net.ProxyFileFormat;
import biz.brarorex.pcng.net.UserNetData;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetProviderTerminalSetup {
    private static final Log logger = LogFactory.getLog(NetProviderTerminalSetup.class);
    
    
    /**
     * Name of the config file written into the home directory; when it does not exist yet it is
     * created from the template file named below.
     */
    private final String CONF_FILE_NAME = "config.properties";
    
    private final String CONF_FILE_TEMPLATE_NAME = "config.properties.template";
    
    private String _netProviderHomeDir;
    private NetProviderConfig _config;
    private boolean _secondaryServerSetup = false;
    
    /**
     * Console width used by writeWrap; print and printLine break longer text into lines of at most
     * this many characters.
     */
    private static final int LINE_LENGTH = 78;
    
    /**
     * Created in run before any prompt is shown, so every read method depends on run having been
     * called first.
     */
    private BufferedReader _reader;
    
    public NetProviderTerminalSetup() {
    }
    
    /**
     * The order matters: the home directory, config and reader must be set before showProxySetup,
     * and showWriteConfig saves whatever that stage left in _config.
     */
    private void run(boolean secondaryServerSetup) {
        logger.info("Starting net provider setup. SecondaryServer: " + secondaryServerSetup);
        
        _netProviderHomeDir = NetProviderService.findHomeDirectory();
        
        _config = NetProviderService.tryToLoadConfiguration(true);
        // A secondary server is marked as not hosted in the app server, so the flag is the inverse
        // of secondaryServerSetup.
        _config.setEnabled(true);
        _config.setHostedInAppServer(!secondaryServerSetup);

        _reader = new BufferedReader(new InputStreamReader( System.in ));
        
        // Stored here so showProxySetup and writeConfig can decide whether to ask for the primary
        // server and write connection.properties.
        _secondaryServerSetup = secondaryServerSetup;
        
        showProxySetup();
        showWriteConfig();
    }

    private void showProxySetup() {
        // Blank settings get defaults so each prompt below has a bracketed value the user can
        // accept by pressing Enter.
        if (StringUtils.isBlank(_config.getLogFileDirectory())) {
            _config.setLogFileDirectory(findDefaultLogLocation());
        }

        if (StringUtils.isBlank(_config.getLogFileMask())) {
            // Default to the squid access log
            _config.setLogFileMask("access.log");
        }
        
        // Show proxy setup, with a test parse
        boolean haveProperLogDir = false;
        // Each pass shows the previous values as defaults, so a retry only needs the changed
        // answers.
        while (!haveProperLogDir) {
            printLine("");

            _config.setLogFileDirectory(getLogDirectory(_config.getLogFileDirectory()));
            _config.setLogFileMask(getLogFileMask(_config.getLogFileMask()));
            _config.setProxyFileFormat(getProxyFileFormat(_config.getProxyFileFormat()));
            
            // Do the test parse and show results
            printLine("");
            printLine("Reading proxy log data, please wait...");

            ParseSummary ps = NetSetupUtils.performTestParse(_config.getLogFileDirectory(), 
                    _config.getLogFileMask(), _config.getProxyFileFormat());
            // A null summary means the test parse could not read a log file; the loop starts again
            // from the directory prompt.
            if (ps == null) {
                printError("Could not read proxy log file. Check the log directory contains " +
                        "log files matching the file mask, the file permissions for user '" 
                        + getCurrentUser() + "' and try again.");
                
                // Restart loop
                printLine("");
                continue;
            }
            
            printLine("Done.");
            printLine("");
            displayParseResults(ps);
            
            print("The above is a summary of the data found in the proxy log file. " +
                    "Does the information look correct? (e.g. do you recognize the user names?) (yes / no): ");
            // "yes" ends the loop; "no" followed by a second "no" calls installFailed, which exits
            // the process, so the loop only repeats when the user asks to re-enter.
            if (readYesNo()) {
                haveProperLogDir = true;
                continue;
                
            } else {
                print("Enter another log file directory, mask or format? (yes / no): ");
                if (!readYesNo()) {
                    installFailed("User exited after viewing summary data.");
                }
            }
            printLine("");
        }
        
        // Only secondary servers need the primary server's address; a primary setup keeps whatever
        // server name and IP the loaded config held.
        if (_secondaryServerSetup) {
            String serverAddress = getServerAddress(_config.getServerName());
            
            // Note: both are set to the same address
            _config.setServerName(serverAddress);
            _config.setServerIP(serverAddress);
        }
    }

    /**
     * The first directory is chosen only if its access.log also exists, while the other
     * directories need only to exist. If none match, the first path is still returned, so the
     * prompt shows it as the default even when it is absent.
     */
    private String findDefaultLogLocation() {
        final String defaultLocation = "/var/log/squid/";
        
        final String[] otherLocations = new String[] {
            "/usr/local/squid/var/logs/",
        };
        
        if (new File(defaultLocation).exists() 
                && new File(defaultLocation, "access.log").exists()
        ) {
            logger.debug("Found squid logs: " + defaultLocation);
            return defaultLocation;
        }
        
        for (String dir : otherLocations) {
            if (new File(dir).exists()) {
                logger.debug("Found squid logs: " + dir);
                return dir;
            }
        }
        
        return defaultLocation;
    }

    /**
     * A log with zero lines is treated as fatal through installFailed. Otherwise each user's
     * received bytes are listed, then up to ten parse errors.
     */
    private void displayParseResults(ParseSummary ps) {
        List<ParseError> pe = ps.getParseErrors();
        
        if (ps.getLines() > 0) {
            printLine("LOG DATA - SUMMARY OF DATA RECEIVED");
            printLine("-----------------------------------");
            for (UserNetData ud : ps.getUserNetData(ParseSummary.SortBy.BYTES_RECEIVED)) {
                // Converts bytes to megabytes, e.g. 5242880 bytes / 1024 / 1024 = 5.0, printed as
                // "5.00MB".
                double m = (double)ud.getBytesReceived() / 1024 / 1024;

                System.out.println(ud.getUserName() + " - " + Formatter.formatNumber(m, 2, null) + "MB"); 
            }
            printLine("");
        } else {
            printLine("There does not appear to be any data in the log file (" + ps.getLogFileName() + "). This may " +
                "be because the log file has just been rotated. To ensure the file can be properly read, you " +
                "should re-run the setup wizard when the file contains data.");
            installFailed("No data in the log file");
        }
        
        if (pe.size() > 0) {
            printLine("There were " + pe.size() + " errors reading " + ps.getLines() + " lines of " +
                    "the log file (" + ps.getLogFileName() + ").");
            
            printLine("Many errors may indicate the log file format is incorrect or unsupported.");

            printLine("If there are only a few errors, it may indicate log file corruption, " +
                    "and can be safe to continue.  A list of some of the errors are listed below.");
            printLine("");
            
            printLine("LOG PARSE ERRORS");
            printLine("----------------");

            // Display some of the errors
            final int limit = 10;
            // Caps the listing, e.g. with 25 errors only the first 10 are printed, though the
            // count line above reports all 25.
            int errorsToDisplay = Math.min(limit, pe.size());
            for (int i = 0; i < errorsToDisplay; i++) {
                ParseError error = pe.get(i);
                System.out.println("Line No: " + error.getLine() + " - " + error.getMessage());
            }
            printLine("");
        }
    }

    private String getCurrentUser() {
        String currentUser = System.getProperty("user.name");
        if (StringUtils.isBlank(currentUser)) {
            currentUser = "<unknown>";
        }
        return currentUser;
    }

    /**
     * Loops until the entered path is an existing, readable directory. Blank input, including end
     * of input where read returns null, keeps the previous value. A "no" at the retry question
     * exits through installFailed.
     */
    private String getLogDirectory(String logDir) {
        boolean enteredDir = false;
        
        while (!enteredDir) {
            printLine("Please enter the location of your proxy log files.");
            print("[" + logDir + "]: ");
            
            String logDirInput = read();
            if (StringUtils.isNotBlank(logDirInput)) {
                logDir = logDirInput;
            }

            String currentUser = getCurrentUser();
            
            File d = new File(logDir);
            if (d.exists() && d.isDirectory()) {
                if (!d.canRead()) {
                    // Couldn't read the directory - there's no point continuing with a log dir that can't be read.
                    printError("The directory '" + logDir + "' is not readable. Please modify the directory " +
                        "permissions to allow the user '" + currentUser + "' access to the directory."
                    );

                    print("Enter another directory? (yes / no): ");
                    if (!readYesNo()) {
                        installFailed("User exited, log directory not readable");
                    }
                } else {
                    enteredDir = true;
                }
            } else {
                printError("The directory '" + logDir + "' does not exist or is not accessible by user '" 
                        + currentUser + "'.");
                
                print("Enter another directory? (yes / no): ");
                if (!readYesNo()) {
                    installFailed("User exited, log directory does not exist");
                }
            }
            printLine("");
        }
        
        return logDir;
    }
    
    /**
     * Accepts any non-blank text as the mask without checking it; its validity only shows in the
     * test parse that follows.
     */
    private String getLogFileMask(String logFileMask) {
        printLine("Please enter the log file mask used to match the proxy access log files. The mask can contain wildcards. e.g. *.log ");
        print("[" + logFileMask + "]: ");
        
        String logFileMaskInput = read();
        if (StringUtils.isNotBlank(logFileMaskInput)) {
            logFileMask = logFileMaskInput;
        }
        printLine("");
        return logFileMask;
    }

    /**
     * The menu is 1-based: with three formats, entering "2" selects values[1]. Blank input, or end
     * of input, keeps the existing format if there is one. With no existing format, blank input
     * fails parseInt and re-prompts, and end of input exits.
     */
    private ProxyFileFormat getProxyFileFormat(ProxyFileFormat proxyFileFormat) {
        // Display menu
        boolean gotProxyFormat = false;
        while (!gotProxyFormat) {
            printLine("Please select the proxy log format:");
            ProxyFileFormat[] values = ProxyFileFormat.values();
            for (int i = 0; i < values.length; i++) {
                printLine("  " + (i + 1) + ". " + values[i].getLocalizedName());
            }

            print("Enter the number of your selection (1 - " + values.length + ") " 
                    + (proxyFileFormat != null ? "[" + proxyFileFormat.getLocalizedName() + "]" : "")
                    + ": ");
            String proxyIndexStr = read();
            // Only end of input with no existing format is fatal; with an existing format, null
            // counts as blank below and keeps that format.
            if (proxyIndexStr == null && proxyFileFormat == null) {
                installFailed("End of input while reading the proxy log format");
            }
            
            int proxyFormatIndex = -1;
            
            if (StringUtils.isBlank(proxyIndexStr) && proxyFileFormat != null) {
                // Use existing value
                gotProxyFormat = true;
                
            } else {
                try {
                    proxyFormatIndex = Integer.parseInt(proxyIndexStr);
                    if (proxyFormatIndex >= 1 && proxyFormatIndex <= values.length) {
                        // Good.
                        proxyFileFormat = values[proxyFormatIndex - 1];
                        gotProxyFormat = true;
                        
                    } else {
                        printLine("You must enter a number between 1 and " + values.length + ".");
                    }
                } catch (NumberFormatException nfe) {
                    printLine("Invalid number entered.");
                }
            }
            printLine("");
        }
        return proxyFileFormat;                     
    }
    
    /**
     * Loops until a connection to the entered address succeeds, or the user accepts an address
     * that failed the test. The address passed in is offered as the default unless it is blank or
     * local.
     */
    private String getServerAddress(String serverAddress) {
        boolean entered = false;
        
        // Clear the server address if it is blank or local, so that a real address must be entered
        if (StringUtils.isBlank(serverAddress) 
                || serverAddress.equalsIgnoreCase("localhost") 
                || serverAddress.equals("127.0.0.1"))
        {
            serverAddress = "";
        }

        // Verify server and port.
        while (!entered) {
            print("Please enter primary server hostname/address");

            if (StringUtils.isBlank(serverAddress)) {
                print(": ");
            } else {
                print(" [" + serverAddress + "]: ");
            }
            // End of input cannot supply an address when there is no default, so setup ends there.
            String addressLine = read();
            // End of input with a non-blank default falls through and reuses that default.
            if (addressLine == null && StringUtils.isBlank(serverAddress)) {
                installFailed("End of input while reading the server address");
            }
            String addressInput = StringUtils.trimToEmpty(addressLine);
            
            // Blank input with no default re-prompts at once without testing anything; blank input
            // with a default retests that default.
            if (StringUtils.isBlank(addressInput)) {
                if (StringUtils.isBlank(serverAddress)) {
                    continue;
                }
            } else {
                serverAddress = addressInput;
            }
            
            // The connection test always uses port 9191, and the address alone is returned; the
            // port is not stored.
            int port = 9191;
            
            // Try opening a connection
            try {
                printLine("");
                printLine("Testing server connection to " + serverAddress + ":" + port + ". Please wait...");

                // Test creating a socket connection
                Socket s = new Socket();
                // Waits at most 10000 ms, so an unreachable host ends with a
                // SocketTimeoutException rather than blocking.
                s.connect(new InetSocketAddress(serverAddress, port), 10000);
                
                printLine("Connection successful. Using address: " + serverAddress);
                entered = true;
                
                // A failure to close only affects the probe socket, so it is ignored once the
                // connection has succeeded.
                try {
                    s.close();
                } catch (Exception ex) {
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                
                // Replaces the exception text with a plainer message for the three common failure
                // types; other exceptions keep their own message.
                if (e instanceof UnknownHostException) {
                    msg = ("Unknown hostname: " + serverAddress);
                } else if (e instanceof ConnectException) {
                    msg = "Unable to connect to " + serverAddress + " port " + port;
                } else if (e instanceof SocketTimeoutException) {
                    msg = "Connection time-out";
                } 
                
                printLine("Connection failed. " + msg);
                printLine("Check that the primary server is running, no firewalls are stopping " +
                   "the connection and that the network correctly configured.");
                printLine("Do you want to use this address anyway? (yes or no to re-enter): ");

                // "yes" keeps the address that failed the test; "no" repeats the loop with that
                // address as the new default.
                if (readYesNo()) {
                    entered = true;
                }
            }        
            printLine("");
        }
        return serverAddress;
    }

    /**
     * A false result from writeConfig ends the process through installFailed, so setup only
     * finishes after a successful write.
     */
    private void showWriteConfig() {
        printLine("");
        printLine("Writing the config file...");

        if (writeConfig()) {
            
            printLine("Config file has been written.");
            
        } else {
            printError("Could not write the config file. Check the permissions and try again.");
            installFailed("Could not write the config file.");
        }
        
        printLine("");
        printLine("");
    }

    /**
     * Exits the JVM, so callers never continue past this call during a real run.
     */
    private void installFailed(String debugMsg) {
        logger.error("Net provider config not completed. " + debugMsg);

        printLine("");
        printLine("The setup wizard was not completed. The Internet control module may not function.");
        System.exit(1);
    }

    private void print(String string) {
        writeWrap(string, LINE_LENGTH, false);
    }

    private void printLine(String string) {
        writeWrap(string, LINE_LENGTH, true);
    }

    /**
     * Breaks at the last space at or before index cols and drops that space. Example with cols 78:
     * if the last such space is at index 70, characters 0 to 69 are printed and the next line
     * starts at index 71. Text with no space is cut hard at 78 characters, and whatever is left
     * follows with or without a newline.
     */
    private void writeWrap(String stringIn, int cols, boolean finalNewLine) {
        String str = stringIn;
        
        // If its too long, chop it up
        while (str != null && str.length() > cols) {
            int wrapIndex = str.lastIndexOf(' ', cols);
            // Skip the space at the wrap point, but keep all characters when there is none
            int nextStart = wrapIndex + 1;
            if (wrapIndex < 0) {
                wrapIndex = cols;
                nextStart = cols;
            }
            System.out.println(str.substring(0, wrapIndex));
            
            str = str.substring(nextStart);
        }
        
        if (finalNewLine) {
            System.out.println(str);
        } else {
            System.out.print(str);
        }
    }

    private void printError(String errorMsg) {
        printLine("");
        printLine("ERROR: " + errorMsg);
    }

    /**
     * Returns null at end of input. On a read error it returns an empty string, which callers
     * treat as blank input and so keep their default.
     */
    private String read() {
        try {
            return _reader.readLine();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the first letter counts, case-insensitively, so "Yes", "y" and "yeah" all mean yes. Any
     * other text re-prompts, and end of input exits. The return after installFailed exists only so
     * every path yields a value.
     */
    private boolean readYesNo() {
        while (true) {
            String line = read();
            if (line == null) {
                installFailed("End of input while reading a yes/no answer");
                return false;
            }
            String answer = line.toLowerCase();
            if (answer.startsWith("y")) {
                return true;
            } else if (answer.startsWith("n")) {
                return false;
            }
            print("Enter yes or no: ");
        }
    }

    /**
     * Returns false instead of throwing, so showWriteConfig can report the failure.
     */
    private boolean writeConfig() {
        File confFile = new File(_netProviderHomeDir, CONF_FILE_NAME);
        File confFileTemplate = new File(_netProviderHomeDir, CONF_FILE_TEMPLATE_NAME);
        
        // A new config file gets every line of the template copied verbatim. The setup values are
        // then written into it by saveUpdatedProperties, which is the same call used on an
        // existing file, so both paths end with the same settings applied.
        if (!confFile.exists()) {
            
            if (!confFileTemplate.exists()) {
                return false;
            }
            
            // Create the config file by copying the lines from the template, then
            // update the settings required by setup.
            BufferedReader cfIn = null;
            BufferedWriter cfOut = null;
            try {
                cfIn = new BufferedReader(new FileReader(confFileTemplate));
                cfOut = new BufferedWriter(new FileWriter(confFile));

                String line;
                while ((line = cfIn.readLine()) != null) {
                    cfOut.write(line);
                    cfOut.newLine();
                }
                // Closed before the properties update so the copied template content is flushed to
                // disk before that update runs; closeQuietly in finally covers the error path.
                cfOut.close();

                PropertiesUtils.saveUpdatedProperties(confFile.getPath(), _config.saveToPropertiesForSetup());
                
            } catch (Exception e) {
                logger.error("Error writing the config file. " + e.getMessage(), e);
                e.printStackTrace();
                return false;

            } finally {
                IOUtils.closeQuietly(cfIn);
                IOUtils.closeQuietly(cfOut);
            }
            
        } else {
            try {
                PropertiesUtils.saveUpdatedProperties(confFile.getPath(), _config.saveToPropertiesForSetup());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }        
        
        logger.info("Setup saved net config file: " + confFile.getAbsolutePath());
        
        // In secondary mode, the connection settings chosen during setup go into a separate
        // connection.properties beside the config file. That file is overwritten on every run, and
        // a failure here also makes the whole write count as failed.
        if (_secondaryServerSetup) {
            // Write out the connection settings to connection.properties
            Properties p = _config.saveConnectionSettingsToProperties();
            
            FileOutputStream fos = null;
            
            try {
                File connectionFile = new File(_netProviderHomeDir, "connection.properties");

                fos = new FileOutputStream(connectionFile);
                p.store(fos, "Create by setup process");
                fos.flush();
                
                logger.info("Setup saved net connection.properties file: " + connectionFile.getAbsolutePath());
                
            } catch (Exception e) {
                logger.error("Error writing the connection.properties file. " + e.getMessage(), e);
                e.printStackTrace();
                return false;
            
            } finally {
                IOUtils.closeQuietly(fos);
            }
            
            return true;        
        }
        
        return true;
    }

    /**
     * Only the first argument is checked, ignoring case and surrounding spaces. An unknown option
     * prints a message, but setup still runs in primary mode.
     */
    public static void main(String[] args) {
        boolean secondaryServerSetup = false;
        if (args.length > 0) {
            if (args[0].trim().equalsIgnoreCase("-s")) {
                secondaryServerSetup = true;
            } else {
                System.out.println("Invalid usage.  Unknown option: " + args[0]);
            }
        }
        
        NetProviderTerminalSetup setup = new NetProviderTerminalSetup();
        setup.run(secondaryServerSetup);
    }
}
