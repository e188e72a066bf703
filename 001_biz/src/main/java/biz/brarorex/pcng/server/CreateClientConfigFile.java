/*
 * Writes a client bootstrap configuration file holding the server name, IP address and port,
 * either as Java properties or as a JavaScript variable assignment. main parses the flags, refuses
 * to overwrite an existing file unless forced, and hands off to writeConfigFile. writeConfigFile
 * uses localhost values or detected host details, with a placeholder when detection fails, and
 * takes the port from an override or the ServerConfig singleton. It then creates the parent
 * directory and writes the chosen format. For the properties format with comments requested,
 * appendComments runs only after the properties stream is closed: it first appends an
 * install-supplied defaults file, if one exists, and then a block of commented-out optional
 * settings.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.JreCompatibleLocaleApplication;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CreateClientConfigFile extends JreCompatibleLocaleApplication
{
    private static final Logger logger = LoggerFactory.getLogger(CreateClientConfigFile.class);
    /**
     * Header text for both formats: a leading // line in the JavaScript output, and the comment
     * argument passed to storeProperties in the properties output.
     */
    private final static String FILE_TITLE_COMMENT = "Bootstrap configuration information";
    /**
     * Picks the branch taken in writeConfigFile; main starts from JavaProperty and switches only
     * when -j is seen.
     */
    private enum FileFormat {
        JavaProperty,
        JavaScript
    }

    /**
     * Arguments are handled left to right, and a later one overwrites an earlier one. Anything
     * that is not an exact flag or a -p prefix becomes the path, so the last such argument wins,
     * and an unknown flag such as -x is taken as the path too. Example: "-f -p9191 out.properties"
     * sets force, port 9191 and path out.properties.
     */
    public static void main(String[] args) 
    {
        boolean force = false;
        boolean localhost = false;
        boolean writeClientComments = false;
        String confFilePath = null;
        // -1 means no override. writeConfigFile uses the override only when it is above zero, so
        // -p0 or a negative value falls back to the configured server port.
        int portOverride = -1;

        FileFormat fileFormat = FileFormat.JavaProperty;
        for (String arg : args)
        {
            if (arg.equals("-f"))
            {
                force = true;
            }
            else if (arg.equals("-l"))
            {
                localhost = true;   // write connection details for localhost/127.0.0.1 instead
            }
            else if (arg.equals("-j"))
            {
                fileFormat = FileFormat.JavaScript;   // write java script client configuration file format
            }
            else if (arg.equals("-c"))
            {
                writeClientComments = true;   // write client configuration file comments
            }
            else if (arg.startsWith("-p"))
            {
                // Strips the two-character prefix, e.g. "-p9191" gives "9191"; a bare "-p" gives
                // an empty string, which fails to parse.
                String portStr = arg.substring(2);
                try
                {
                    portOverride = Integer.parseInt(portStr);
                }
                catch (NumberFormatException nfe)
                {
                    // A bad port is reported but not fatal: parsing continues, portOverride keeps
                    // its previous value (-1 unless an earlier -p succeeded), and the file is
                    // still written.
                    System.err.println("Invalid port number specified: " + portStr + ". Param format -pPORT.  e.g. -p9191");
                }
            }
            else
            {
                confFilePath = arg;
            }
        }

        // isBlank covers both null (no path argument at all) and whitespace-only paths; in either
        // case only the help text is printed and nothing is written.
        if (StringUtils.isBlank(confFilePath))
        {
            usage();
            return;
        }

        File confFile = new File(confFilePath);
        // Without -f an existing file is left untouched. With -f both write branches truncate it.
        if (confFile.exists() && !force)
        {
            System.out.println("File already exists.");
            return;
        }

        // Any exception from writing, including I/O failures and runtime errors, is logged with
        // its stack trace and reported on standard output, and main then returns normally.
        try
        {
            writeConfigFile(confFile, portOverride, localhost, writeClientComments, fileFormat);
            System.out.println("Config file successfully written to " + confFile.getAbsolutePath());
        }
        catch (Exception e)
        {
            String error = "Unable to create config file: " + e.getMessage();
            logger.error(error, e);
            System.out.println(error);
        }
    }

    /**
     * Printed only when no usable file path was given.
     */
    private static void usage()
    {
        System.out.println("Usage: [-f] [-l] [-c|-j] FILE");
        System.out.println("");
        System.out.println("   -f     : Force write even if file already exists");
        System.out.println("   -l     : Write connection details for localhost/127.0.0.1 instead of machine/real-ip.");
        System.out.println("   -c     : Write client configuration file comments.");
        System.out.println("   -pPORT : The alternate port to use instead of the default. e.g. -p1234");
        System.out.println("   -j     : Write client configuration file in JavaScript format.");
        System.out.println("   FILE   : Path where to write the client configuration file.");
    }

    /**
     * Builds the three connection values and writes them in the requested format. IOExceptions
     * from opening or writing the target propagate to main; a failure to copy the defaults file is
     * logged inside loadUserOverridableProps and does not propagate.
     */
    private static void writeConfigFile(File file, int portOverride, boolean localhost, boolean writeClientComments, FileFormat fileFormat) throws IOException
    {
        String serverName;
        String serverIP;

        // With -l, host detection is skipped entirely, so NetworkUtils is never called.
        if (localhost)
        {
            serverName = "localhost";
            serverIP = "127.0.0.1";
        }
        else
        {
            // If detection yields null or blank, the literal "config_required" is written instead
            // and the file is still produced. The error message names the file so the value can be
            // edited by hand; the IP lookup below follows the same rule.
            serverName = NetworkUtils.getComputerName();
            if (StringUtils.isBlank(serverName))
            {
                serverName = "config_required";
                String error = "Unable to determine server name.  Manual config required in file: " + file.getAbsolutePath();
                logger.error(error);
                System.out.println(error);
            }

            serverIP = NetworkUtils.getIpAddress();
            if (StringUtils.isBlank(serverIP))
            {
                serverIP = "config_required";
                String error = "Unable to determine server IP.  Manual config required in file: " + file.getAbsolutePath();
                logger.error(error);
                System.out.println(error);
            }
        }

        // The singleton is fetched even when a port override is given, although it is then
        // consulted only for the port.
        final ServerConfig serverConfig = ServerConfig.getInstance();
        final String serverPort;

        // Example: -p9191 yields "9191"; with no -p, or with -p0, the port comes from
        // serverConfig.getServerPort().
        if (portOverride > 0)
        {
            serverPort = String.valueOf(portOverride);
        }
        else
        {
            serverPort = Integer.toString(serverConfig.getServerPort());
        }

        // getFullPath keeps the directory part with its trailing separator, e.g.
        // /opt/app/client/config.properties gives /opt/app/client/. A failed mkdirs is only a
        // warning, and the file open that follows then throws.
        File parent = new File(FilenameUtils.getFullPath(file.getAbsolutePath()));
        if (!parent.exists())
        {
            if (!parent.mkdirs())
            {
                logger.warn("Unable to create directory: {}", parent);
            }
        }
        // This branch ignores writeClientComments, so -c has no effect together with -j.
        if (fileFormat == FileFormat.JavaScript)
        {
            // The file is truncated, so with -f an existing file is replaced by this block.
            // Values are inserted without escaping, so a
            // double quote or backslash in the name or IP ends the string literal early. The port
            // is written as a quoted string, e.g. "9191", not as a number.
            try (final BufferedWriter writer = new BufferedWriter(new FileWriter(file, false)))
            {
                writer.write("// " + FILE_TITLE_COMMENT + "\n");
                writer.write("var pcClientConfig={");
                writer.write("\"serverName\":\"" + serverName + "\"");
                writer.write(",\"serverIP\":\"" + serverIP + "\"");
                writer.write(",\"serverPort\":\"" + serverPort + "\"");
                writer.write("};\n");
            }
        }
        else
        {
            FileOutputStream output = null;
            try
            {
                // This truncates any existing file, as the JavaScript branch does. The stream must
                // be closed in the finally block before appendComments reopens the same file for
                // appending. Otherwise the two writers would overlap.
                output = new FileOutputStream(file);
                // The keys are hyphenated (server-name, server-ip, server-port), unlike the
                // camelCase names used in the JavaScript format; all three values are strings,
                // including the port.
                Properties prop = new Properties();
                prop.put("server-name", serverName);
                prop.put("server-ip", serverIP);
                prop.put("server-port", serverPort);

                PropertiesUtils.storeProperties(prop, output, FILE_TITLE_COMMENT);
            }
            finally
            {
                // closeQuietly keeps a close failure from hiding an exception thrown by
                // storeProperties, which still propagates after the stream is closed.
                IOUtils.closeQuietly(output);
            }

            // Comments are appended only after the properties stream has been closed above, so
            // appended text always follows the stored properties.
            if (writeClientComments)
            {
                appendComments(file);
            }
        }
    }

    /**
     * Copies <installHome>/client/client-defaults.properties line by line onto the end of the
     * given file, decoding and encoding as UTF-8. If that file does not exist, nothing is written.
     * An IOException is logged and swallowed, so appendComments still adds its comment block
     * afterwards.
     */
    private static void loadUserOverridableProps(File file) {
        try {
            final File defaultConfig = new File(ServerConfig.getInstance().getInstallHome(), "client");
            File setupDefaults = new File(defaultConfig, "client-defaults.properties");
            if (setupDefaults.exists()) {
                logger.info("Using external client setup defaults: {}", setupDefaults.getAbsolutePath());
                // Only the two streams are try-with-resources; the reader and writer wrapping them
                // are not, so without the explicit flush below the buffered text could be lost
                // when fout closes.
                try (FileInputStream fin = new FileInputStream(setupDefaults);
                     FileOutputStream fout = new FileOutputStream(file, true)) {
                    final BufferedReader br = new BufferedReader(new InputStreamReader(fin, Charsets.UTF_8));
                    final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout, Charsets.UTF_8));
                    String line;
                    // readLine drops each line terminator and newLine adds the platform separator,
                    // so copied lines end in the same separator as the comment block that follows.
                    while ((line = br.readLine()) != null) {
                        bw.write(line);
                        bw.newLine();
                    }
                    bw.flush();
                }
            }
        } catch (IOException e) {
            logger.error("Unable to override client properties file.", e);
        }
    }
 
    /**
     * Appends, in order, the install defaults (if present) and then the fixed block of commented
     * settings. Every non-empty line of the block starts with #, so reading the file as properties
     * gains no keys from it; only copied defaults can add or repeat keys.
     */
    private static void appendComments(File file) throws IOException
    {
        loadUserOverridableProps(file);

        // Platform-dependent separator, e.g. \r\n on Windows and \n elsewhere, used for every line
        // break in the block.
        String lf = SystemUtils.LINE_SEPARATOR;
        // The leading separator starts the block on a new line after the preceding content. The
        // text is split into three constants, s, s1 and s2, that are concatenated unchanged.
        final String s = lf + "################################################################################"

            +lf+"# The optional settings below can be enabled by removing the # from the start  #"
            +lf+"# of the relevant line.  These options can also be specified on the command    #"
            +lf+"# line.  Any command line options set will override the values set here.       #"
            +lf+"################################################################################"+lf

            +lf+"# When enabled, debugging information is written to user-client.log"
            +lf+"#"
            +lf+"#debug=Y"

            +lf+lf+"# The silent option tells the client not to report errors if it has problems"
            +lf+"# connecting to the server.  If the server is unavailable at time of startup"
            +lf+"# (e.g. the client is not connected to the network), or if the user does not"
            +lf+"# currently exist in the database, the client will simply sleep waiting for the"
            +lf+"# condition to change."
            +lf+"#"
            +lf+"#silent=Y"

            +lf+lf+"# The minimized option tells the client to start minimized.  On Windows, the"
            +lf+"# client will be minimized to the task tray."
            +lf+"#"
            +lf+"#minimized=Y"

            +lf+lf+"# Configure the client to never display the \"confirm identity\" dialog if the"
            +lf+"# user account does not in the database."
            +lf+"#"
            +lf+"#neverrequestidentity=Y"

            +lf+lf+"# The noquit option stops the user from closing/quitting the client."
            +lf+"# (Windows only)"
            +lf+"#"
            +lf+"# Apple Mac: Use a Login Hook to stop users exiting the client. See 'Services"
            +lf+"# for Users -> User Client Deployment' in the manual for more information."
            +lf+"#"
            +lf+"#noquit=Y"

            +lf+lf+"# The \"disabletasktrayicon\" option instructs the client to not use the system"
            +lf+"# task tray.  This has two effects:"
            +lf+"#     1. It prevents the client from minimizing to the tray."
            +lf+"#     2. Messages are displayed as standard dialog boxes rather than as task"
            +lf+"#        tray notifications."

            +lf+lf+"# The \"hide-balance\" option instructs the client to hide the balance display. "
            +lf+"#"
            +lf+"# On Windows the balance window is not displayed. On other platforms the "
            +lf+"# the balance is hidden from the balance window."
            +lf+"#"
            +lf+"#hide-balance=Y"

            +lf+lf+"# Disabling task tray support may be useful if the task tray has been removed"
            +lf+"# for security reasons using Group Policy Editor."
            +lf+"#"
            +lf+"# This is a Windows-only option."
            +lf+"#"
            +lf+"#disabletasktrayicon=Y"

            +lf+lf+"# Toast notifications are the default notification option in Windows 8+."
            +lf+"# The \"disable-toast-notifications\" option instructs the client to stop using"
            +lf+"# toast notifications and use either balloon tips (if enabled) or dialog boxes."
            +lf+"#"
            +lf+"# This is a (Windows 8+)-only option."
            +lf+"#"
            +lf+"#disable-toast-notifications=Y"

            +lf+lf+"# The \"disable-balloon-tips\" option instructs the client to display "
            +lf+"# messages in dialog boxes rather than notification area balloon tips. "
            +lf+"#"
            +lf+"# This may be required to display notifications successfully if balloon tips"
            +lf+"# have been disabled in Windows."
            +lf+"#"
            +lf+"# This is a Windows-only option."
            +lf+"#"
            +lf+"#disable-balloon-tips=Y"

            +lf+lf+"# The user option allows the client to be run using a different username."
            +lf+"#"
            +lf+"# This can be useful if the user is logged into a machine with a different"
            +lf+"# username than he or she is authenticated to the server/printers as.  For"
            +lf+"# example, if a user is using a laptop that is not a part of the domain."
            +lf+"#"
            +lf+"#user=guest"
   
            +lf+lf+"# Specify where the client window should appear. The valid options include"
            +lf+"# top-left, top-right, bottom-left or bottom-right."
            +lf+"#"
            +lf+"# In addition to the above set of fixed positions, co-ordinates of the window"
            +lf+"# can also be specified by setting the <position> parameter to XY<x>,<y>. The"
            +lf+"# <x> value sets the x co-ordinate of the window (if negative the value"
            +lf+"# indicates the distance from the right of screen). The <y> value sets the y"
            +lf+"# co-ordinate of the window (if negative the value indicates the distance from"
            +lf+"# the bottom of screen). Some examples include:"
            +lf+"#"
            +lf+"# Position the window 100 pixels from the left and 100 pixels from the top of"
            +lf+"# the screen."
            +lf+"#windowposition=XY100,100"
            +lf+"# Position the window 50 pixels from the right and 50 pixels from the top of the"
            +lf+"# screen."
            +lf+"#windowposition=XY-50,100"
            +lf+"# Position the window 50 pixels from the left and 100 pixels from the bottom of"
            +lf
            ;
        // Continues the sentence that ends s, which is why it has no leading separator. In the
        // Java source each \\\\ becomes two backslashes in the file, and properties loading reads
        // two backslashes as one, so a value written as sales\\invoices is read back as
        // sales\invoices.
        final String s1 = "# the screen.  "
            +lf+"#windowposition=XY50,-100"
            +lf+"# Position the window in the top left of screen."
            +lf+"#windowposition=top-left"

            +lf+lf+"# Allows the window title to be customized. If the title includes {0} then"
            +lf+"# this will be replaced by the user's username."
            +lf+"#"
            +lf+"#windowtitle=Balance for {0}"

            +lf+lf+"# Specify the colors used in the client. The colors are coded in standard"
            +lf+"# hexadecimal RGB (\"web colors\", see http://en.wikipedia.org/wiki/Web_colors"
            +lf+"# for an explanation)."
            +lf+"# 'link-color' and 'link-hover-color' modify the 'Details...' link"
            +lf+"# 'additional-link-color' modifies to the admin-defined link in the top right"
            +lf+"# of the client window"
            +lf+"#"
            +lf+"#background-color=FFFFC0"
            +lf+"#text-color=000000"
            +lf+"#link-color=808080"
            +lf+"#link-hover-color=19892B"
            +lf+"#additional-link-color=055D31"
            +lf+"#negative-balance-color=FF0000"

            +lf+lf+"# Control which option is selected by default on the account selection popup."
            +lf+"# This option can be used to save mouse clicks / keyboard presses by setting the"
            +lf+"# default selected option to the one that is most commonly used."
            +lf+"#"
            +lf+"# Options include:"
            +lf+"#   charge-personal - The \"Charge to my personal account\" option is selected."
            +lf+"#   charge-account-list - The \"Charge to shared account\" option is selected."
            +lf+"#   charge-account-pin - The \"Charge to shared account using PIN / Code\""
            +lf+"#       option is selected."
            +lf+"#   print-as-user - The \"Perform print as user\" option is selected."
            +lf+"#"
            +lf+"# Default (when option is disabled): charge-personal"
            +lf+"# Example: charge-account-list"
            +lf+"#"
            +lf+"#default-selection=charge-account-list"

            +lf+lf+"# Specify the default selected account on the account selection popup."
            +lf+"# Usually used in conjunction with default-selection=charge-account-list."
            +lf+"# Use '\\\\' to separate parent and sub account."
            +lf+"# "
            +lf+"# Example: sales\\\\invoices"
            +lf+"#"
            +lf+"#default-account="

            +lf+lf+"# Specify the default account pin entered on the account selection popup."
            +lf+"# Usually used in conjunction with default-selection=charge-account-pin."
            +lf+"# - left blank it will ensure that the account pin field on the account"
            +lf+"#   selection popup will be blank on every popup "
            +lf+"# - if not specified/commented out the account pin field will show the "
            +lf+"#   account pin remembered from the previous popup"
            +lf+"# "
            +lf+"# Example: default-account-pin=1122"
            +lf+"#"
            +lf+"#default-account-pin="

            +lf+lf+"# Authentication time-to-live options that override settings from server"
            +lf+"# Time-to-live values in minutes (Comma separated) "
            +lf+"#auth-ttl-values=1,5,15,30,60,-1"
            +lf+"#"
            +lf+"#auth-ttl-default=5"

            +lf+lf+"# The \"disable-gui-effects\" option instructs the client to turn off"
            +lf+"# some of the advanced GUI effects such as transparent windows and"
            +lf+"# fading images.  This may improve performance on very old systems."
            +lf+"#"
            +lf+"#disable-gui-effects=Y"

            +lf+lf+"# The \"lockdir\" option defines the directory where the client lock"
            +lf+"# file is created.  The lock file is used by the client to ensure that"
            +lf+"# each user only runs the client once.  The lock files are usually stored"
            +lf+"# in the user's home directory with file names matching the format:"
            +lf+"#      .uc-<hash>.<username>.<workstation>.tmp"
            +lf+"#"
            +lf+"# NOTE: User '\\\\' for path separators on Windows"
            +lf+"#"
            +lf+"# Example: lockdir=C:\\\\temp\\\\"
            +lf+"#"
            +lf+"#lockdir="

            +lf+lf+"# The \"disable-auth-by-id-number\" option may be specified to revert the"
            +lf+"# authentication method to user/password instead of ID Number."
            +lf+"#"
            +lf+"#disable-auth-by-id-number=Y"

            +lf+lf+"# The \"use-strict-ssl-verification\" is used to enable strict checking of SSL"
            +lf+"# certificates used to connect to the application server.  This includes both"
            +lf+"# hostname and certificate authority trusts."
            +lf+"#"
            +lf+"# If enabling this option you MUST have an officially signed certificate"
            +lf+"# installed on the application server, and use the server's DNS name in both"
            +lf+"# the \"server-ip\" and \"server-name\" settings."
            +lf+"#"
            +lf+"#use-strict-ssl-verification=Y"

            +lf+lf+"# The following options define the text to display in client windows.  These"
            +lf+"# can be useful if you wish to customize the text to suit your environment."
            ;

            // Starts with a separator because s1 ends without one, closing its last comment line.
            final String s2 = lf+"#"
            +lf+"#account-from-list-allocate-text=Allocate to shared account"
            +lf+"#account-from-list-text=Charge to shared account"
            +lf+"#account-pin-text=PIN / Code"
            +lf+"#account-with-pin-allocate-text=Allocate to shared account using PIN / Code"
            +lf+"#account-with-pin-text=Charge to shared account using PIN / Code"
            +lf+"#auth-description-text=Your login credentials are required for printer access."
            +lf+"#auth-login-text=Login"
            +lf+"#auth-password-text=Password:"
            +lf+"#auth-username-text=Username:"
            +lf+"#auth-pin-text=PIN:"
            +lf+"#auth-id-number-text=ID Number:"
            +lf+"#identity-description-text=Your login credentials are required for printer access."
            +lf+"#identity-detailed-text=Please log in using your network username and password to confirm your identity."
            +lf+"#identity-login-text=Login"
            +lf+"#identity-password-text=Password:"
            +lf+"#identity-username-text=Username:"
            +lf+"#no-accounts-text=No shared accounts available"
            +lf+"#other-user-account-text=Perform print as user"
            +lf+"#personal-account-text=Charge to my personal account"
            +lf+"#select-account-text=Select the shared account to charge ..."
            +lf+"#user-balance-for-text=Balance for {0}"
            +lf+"#user-close-warning-text=The application cannot be closed, because it is required to perform printing on this network."
            +lf+"#user-details-text=Details ..."
            +lf+lf
            ;
        // The block ends with two separators, so the file finishes with an empty line.
        final String comments = s + s1  + s2;
        // Opens the file in append mode, so the properties and defaults written earlier are kept.
        // The text encoding is whatever PropertiesUtils.createWriter chooses, and closing the
        // BufferedWriter closes the underlying stream.
        try (final BufferedWriter writer = new BufferedWriter(PropertiesUtils.createWriter(new FileOutputStream(file, true))))
        {
            writer.write(comments);
        }
    }

    /**
     * Private because all behaviour is static and reached through main.
     */
    private CreateClientConfigFile()
    {
        // Do not instantiate
    }
}
