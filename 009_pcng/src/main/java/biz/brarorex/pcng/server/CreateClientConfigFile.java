/*
 * Command-line tool that writes a bootstrap file telling the user client which server name, IP
 * address and port to connect to. main parses the options and refuses to overwrite an existing
 * file unless -f is given. writeConfigFile then picks the host details (fixed loopback values with
 * -l, otherwise NetworkUtils lookups with a placeholder when a lookup is blank) and the port (an
 * override or the ServerConfig port). It writes either a Java properties file or a JavaScript file
 * that declares a pcClientConfig object. For the properties format, -c also appends a block of
 * commented-out optional client settings. Failures while writing are logged and printed rather
 * than thrown out of main.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a config file for the user client to allow it to bootstrap, as an
 * alternative to having to manually configuring the server info via the UI and
 * using hacking the config file during post-install deployment to a large number
 * of machines.
 * 
 * 
 */
public final class CreateClientConfigFile {

    private static final Log logger = LogFactory.getLog(CreateClientConfigFile.class);

    /**
     * Written as the first comment line in both output formats.
     */
    private static final String FILE_TITLE_COMMENT = "Bootstrap configuration information";

    /**
     * Chooses between the properties writer and the JavaScript writer in writeConfigFile; -j
     * selects JavaScript and properties is the default.
     */
    private enum FileFormat {
        JavaProperty, JavaScript
    }

    private CreateClientConfigFile() {
    }

    /**
     * @param args the command line args
     */
    public static void main(String[] args) {
        boolean force = false;
        boolean localhost = false;
        boolean writeClientComments = false;
        String confFilePath = null;
        // -1 means no override, because writeConfigFile only uses a value above zero.
        int portOverride = -1;

        FileFormat fileFormat = FileFormat.JavaProperty;

        // Options can come in any order. Any argument that is not one of the options, including an
        // unknown one starting with '-', is taken as the path, and if there are several the last
        // one wins. The -p test uses startsWith, so it sits after the exact matches.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-f")) {
                force = true;
            } else if (args[i].equals("-l")) {
                localhost = true;
            } else if (args[i].equals("-j")) {
                fileFormat = FileFormat.JavaScript;
            } else if (args[i].equals("-c")) {
                writeClientComments = true;
            } else if (args[i].startsWith("-p")) {
                String portStr = args[i].substring(2);
                try {
                    // "-p9191" gives 9191. A non-numeric value such as "-pabc" prints an error and
                    // keeps the earlier value, which is normally -1, so the default port is used.
                    portOverride = Integer.parseInt(portStr);
                } catch (NumberFormatException nfe) {
                    System.err.println("Invalid port number specified: " + portStr + ". Param format -pPORT.  e.g. -p9191");
                }
            } else {
                confFilePath = args[i];
            }
        }

        // A missing or blank path prints the usage text and writes nothing.
        if (StringUtils.isBlank(confFilePath)) {
            usage();
            return; // Exit here
        }

        File confFile = new File(confFilePath);
        // This check runs before any network lookup or ServerConfig access, so a refused run has
        // no other side effects.
        if (confFile.exists() && !force) {
            System.out.println("File already exists.");
            return;
        }

        // Catching Exception covers IOException from writing and any runtime failure from
        // ServerConfig or NetworkUtils. The error is logged with its stack trace and printed, and
        // main then returns normally.
        try {
            writeConfigFile(confFile, portOverride, localhost, writeClientComments, fileFormat);
            System.out.println("Config file successfully written to " + confFile.getAbsolutePath());
        } catch (Exception e) {
            String error = "Unable to create config file: " + e.getMessage();
            logger.error(error, e);
            System.out.println(error);
        }
    }

    private static void usage() {
        System.out.println("Usage: [-f] [-l] [-c|-j] FILE");
        System.out.println("");
        System.out.println("   -f     : Force write even if file already exists");
        System.out.println("   -l     : Write connection details for localhost/127.0.0.1 instead of machine/real-ip.");
        System.out.println("   -c     : Write client configuration file comments.");
        System.out.println("   -pPORT : The alternate port to use instead of the default. e.g. -p1234");
        System.out.println("   -j     : Write client configuration file in JavaScript format.");
        System.out.println("   FILE   : Path where to write the client configuration file.");
    }

    private static void writeConfigFile(File file, int portOverride, boolean localhost, boolean writeClientComments, FileFormat fileFormat) throws IOException {
        String serverName;
        String serverIP;
        if (localhost) {
            serverName = "localhost";
            serverIP = "127.0.0.1";
        } else {
            serverName = NetworkUtils.getComputerName();
            // A blank lookup result still lets the file be written, with "config_required" in
            // place of the value, so the admin must edit it by hand. The error is both logged and
            // printed to the console.
            if (StringUtils.isBlank(serverName)) {
                serverName = "config_required";
                String error = "Unable to determine server name.  Manual config required in file: " + file.getAbsolutePath();
                logger.error(error);
                System.out.println(error);
            }

            serverIP = NetworkUtils.getIpAddress();
            if (StringUtils.isBlank(serverIP)) {
                serverIP = "config_required";
                String error = "Unable to determine server IP.  Manual config required in file: " + file.getAbsolutePath();
                logger.error(error);
                System.out.println(error);
            }
        }

        // ServerConfig is fetched even when an override is given; its port is only read in the
        // else branch.
        ServerConfig serverConfig = ServerConfig.getInstance();
        String serverPort;
        // Only a positive override is used. For example, -p0 or a failed parse falls back to
        // serverConfig.getServerPort(), while -p9191 writes "9191".
        if (portOverride > 0) {
            serverPort = String.valueOf(portOverride);
        } else {
            serverPort = Integer.toString(serverConfig.getServerPort());
        }

        if (fileFormat == FileFormat.JavaScript) {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
            try {
                writer.write("// " + FILE_TITLE_COMMENT + "\n");
                writer.write("var pcClientConfig={");
                writer.write("\"serverName\":\"" + serverName + "\"");
                writer.write(",\"serverIP\":\"" + serverIP + "\"");
                writer.write(",\"serverPort\":\"" + serverPort + "\"");
                writer.write("};\n");
            } finally {
                // Closing in finally flushes the BufferedWriter; without it the buffered text
                // could be lost.
                writer.close();
            }
        } else {
            // Starts as null so the finally block can run even when the FileOutputStream
            // constructor itself throws.
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                Properties prop = new Properties();
                prop.put("server-name", serverName);
                prop.put("server-ip", serverIP);
                prop.put("server-port", serverPort);
                // Properties.store writes the title as a '#' comment, then a date comment line,
                // then the three key=value lines. The keys come out in hash-table order, not the
                // order they were put.
                prop.store(output, FILE_TITLE_COMMENT);
            } finally {
                // The stream is closed before appendComments reopens the file, so the appended
                // block comes after everything store wrote.
                IOUtils.closeQuietly(output);
            }

            // Comments are only added in the properties format; with -j the -c option has no
            // effect.
            if (writeClientComments) {
                appendComments(file);
            }
        }
    }

    private static void appendComments(File file) throws IOException {
        // Uses the platform line separator, unlike the JavaScript writer's fixed "\n".
        String lf = SystemUtils.LINE_SEPARATOR;

        // Every setting line starts with '#', so a properties loader treats the whole block as
        // comments. The appended file therefore carries the same three active keys as before.
        String comments = lf + "################################################################################" + lf + "# The optional settings below can be enabled by removing the # from the start  #" + lf
                + "# of the relevant line.  These options can also be specified on the command    #" + lf + "# line.  Any command line options set will override the values set here.       #" + lf
                + "################################################################################" + lf + "" + lf + "# When enabled, debugging information is written to user-client.log" + lf + "#" + lf
                + "#debug=Y" + lf + "" + lf + "# The silent option tells the client not to report errors if it has problems" + lf
                + "# connecting to the server.  If the server is unavailable at time of startup" + lf + "# (e.g. the client is not connected to the network), or if the user does not" + lf
                + "# currently exist in the database, the client will simply sleep waiting for the" + lf + "# condition to change." + lf + "#" + lf + "#silent=Y" + lf + "" + lf
                + "# The minimized option tells the client to start minimized.  On windows the" + lf + "# client will be minimized to the task tray." + lf + "#" + lf + "#minimized=Y" + lf + "" + lf
                + "# Configure the client to never display the \"confirm identity\" dialog if the" + lf + "# user account does not in the database." + lf + "#" + lf
                + "#neverrequestidentity=Y" + lf + "" + lf + "# The noquit option stops the user from closing/quitting the client." + lf + "# (Windows only)" + lf + "#" + lf
                + "# Apple Mac: Use a Login Hook to stop users exiting the client. See 'Services" + lf + "# for Users -> User Client Deployment' in the manual for more information." + lf + "#" + lf
                + "#noquit=Y" + lf + "" + lf + "# The \"disabletasktrayicon\" option instructs the client to not use the system" + lf
                + "# task tray.  This has two effects:" + lf + "#     1. It prevents the client from minimizing to the tray." + lf
                + "#     2. Messages are displayed as standard dialog boxes rather than as task" + lf + "#        tray notifications." + lf + "" + lf
                + "# The \"hide-balance\" option instructs the client to hide the balance display. " + lf + "#" + lf + "# On Windows the balance window is not displayed. On other platforms the " + lf
                + "# the balance is hidden from the balance window." + lf + "#" + lf + "#hide-balance=Y" + lf + "" + lf
                + "# Disabling task tray support may be useful if the task tray has been removed" + lf + "# for security reasons using Group Policy Editor." + lf + "#" + lf
                + "# This is a Windows only option." + lf + "#" + lf + "#disabletasktrayicon=Y" + lf + "" + lf
                + "# The \"disable-balloon-tips\" option instructs the client to display " + lf + "# messages in dialog boxes rather than notification area balloon tips. " + lf + "#" + lf
                + "# This may be required to display notifications successfully if balloon tips" + lf + "# have been disabled in Windows." + lf + "#" + lf + "# This is a Windows only option." + lf + "#" + lf
                + "#disable-balloon-tips=Y" + lf + "" + lf + "# The user option allows the client to be run using a different username." + lf + "#" + lf
                + "# This can be useful if the user is logged into a machine with a different" + lf + "# username than he or she is authenticated to the server/printers as.  For" + lf
                + "# example, if a user is using a laptop that is not a part of the domain." + lf + "#" + lf + "#user=guest" + lf + "" + lf
                + "# Specify where the client window should appear. The valid options include" + lf + "# top-left, top-right, bottom-left or bottom-right." + lf + "#" + lf
                + "# In addition to the above set of fixed positions, co-ordinates of the window" + lf + "# can also be specified by setting the <position> parameter to XY<x>,<y>. The" + lf
                + "# <x> value sets the x co-ordinate of the window (if negative the value" + lf + "# indicates the distance from the right of screen). The <y> value sets the y" + lf
                + "# co-ordinate of the window (if negative the value indicates the distance from" + lf + "# the bottom of screen). Some examples include:" + lf + "#" + lf
                + "# Position the window 100 pixels from the left and 100 pixels from the top of" + lf + "# the screen." + lf + "#windowposition=XY100,100" + lf
                + "# Position the window 50 pixels from the right and 50 pixels from the top of the" + lf + "# screen." + lf + "#windowposition=XY-50,100" + lf
                + "# Position the window 50 pixels from the left and 100 pixels from the bottom of" + lf + "# the screen.  " + lf + "#windowposition=XY50,-100" + lf
                + "# Position the window in the top left of screen." + lf + "#windowposition=top-left" + lf + "" + lf
                + "# Allows the window title to be customized. If the title includes {0} then" + lf + "# this will be replaced by the user's username." + lf + "#" + lf
                + "#windowtitle=Balance for {0}" + lf + "" + lf + "# Specify the colors used in the client. The colors are coded in standard" + lf
                + "# hexadecimal RGB (\"web colors\", see http://en.wikipedia.org/wiki/Web_colors" + lf + "# for an explanation)." + lf + "#" + lf + "#background-color=FFFFC0" + lf + "#text-color=000000" + lf
                + "#link-color=808080" + lf + "#link-hover-color=055D31" + lf + "" + lf + "# Control which option is selected by default on the account selection popup." + lf
                + "# This option can be used to save mouse clicks / keyboard presses by setting the" + lf + "# default selected option to the one that is most commonly used." + lf + "#" + lf + "# Options include:" + lf
                + "#   charge-personal - The \"Charge to my personal account\" option is selected." + lf + "#   charge-account-list - The \"Charge to shared account\" option is selected." + lf
                + "#   charge-account-pin - The \"Charge to shared account using PIN / Code\"" + lf + "#       option is selected." + lf + "#   print-as-user - The \"Perform print as user\" option is selected." + lf + "#" + lf
                + "# Default (when option is disabled): charge-personal" + lf + "# Example: charge-account-list" + lf + "#" + lf + "#default-selection=charge-account-list" + lf + "" + lf
                + "# Specify the default selected account on the account selection popup." + lf + "# Usually used in conjunction with default-selection=charge-account-list." + lf
                + "# Use '\\\\' to separate parent and sub account." + lf + "# " + lf + "# Example: sales\\\\invoices" + lf + "#" + lf + "#default-account=" + lf + "" + lf
                + "# Specify the default account pin entered on the account selection popup." + lf + "# Usually used in conjunction with default-selection=charge-account-pin." + lf
                + "# - left blank it will ensure that the account pin field on the account" + lf + "#   selection popup will be blank on every popup " + lf
                + "# - if not specified/commented out the account pin field will show the " + lf + "#   account pin remembered from the previous popup" + lf + "# " + lf
                + "# Example: default-account-pin=1122" + lf + "#" + lf + "#default-account-pin=" + lf + "" + lf
                + "# Authentication time-to-live options that override settings from server" + lf + "# Time-to-live values in minutes (Comma separated) " + lf + "#auth-ttl-values=1,5,15,30,60,-1" + lf + "#" + lf
                + "#auth-ttl-default=5" + lf + "" + lf + "# The \"disable-gui-effects\" option instructs the client to turn off" + lf + "# some of the advanced GUI effects such as transparent windows and" + lf
                + "# fading images.  This may improve performance on very old systems." + lf + "#" + lf + "#disable-gui-effects=Y" + lf + "" + lf;

        // The true flag opens the file in append mode, so the properties store wrote are kept and
        // the block is added after them.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
        try {
            writer.write(comments);
        } finally {
            writer.close();
        }
    }
}
