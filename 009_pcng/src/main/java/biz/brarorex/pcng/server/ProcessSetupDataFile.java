package biz.brarorex.pcng.server;

import biz.brarorex.pcng.persistence.tools.DBInit;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Obtains DB configuration from setup-data.dat and sets up the database as necessary.
 * 
 */
public class ProcessSetupDataFile
{

  // ///////////////////////////////////////////////////////////////
  // instance variables and constants
  // ///////////////////////////////////////////////////////////////
  private static final Log logger =
                                    LogFactory.getLog (ProcessSetupDataFile.class);

  // ///////////////////////////////////////////////////////////////
  // public static methods
  // ///////////////////////////////////////////////////////////////
  /**
   * Entry point of execution for this class.
   * 
   * @param args
   */
  public static void main (final String[] args)
  {
    File setupDataFile = null;
    try
    {
      final ServerConfig config = ServerConfig.getInstance();
      setupDataFile = new File (config.getServerHome (), "setup-data.dat");

      // With no file there is nothing to do; this is the only path that returns without
      // System.exit.
      if (!setupDataFile.exists ())
      {
        logger.info ("No setup data file found: "
                     + setupDataFile.getAbsolutePath ());
        return;
      }

      logger.info ("Processing setup data file: "
                   + setupDataFile.getAbsolutePath ());

      final Map<String, String> entries = loadSetupDataFile (setupDataFile);

      // Construct DB URL described in home.dir/setup-data.dat:
      String dbURL = "jdbc:jtds:sqlserver://";
      String tmp = entries.get ("db-server");
      if (StringUtils.isBlank (tmp))
      {
        logger.error ("Setup data file didn't contain mandatory 'db-server' value.");
        // Each missing mandatory value has its own exit code (10 server, 11 name, 12 username).
        // From here on every path deletes the setup file.
        cleanupAndExit (setupDataFile, 10);
        return;
      }
      dbURL += tmp;

      tmp = entries.get ("db-port");
      if (StringUtils.isNotBlank (tmp))
      {
        dbURL += ":" + tmp;
      }

      tmp = entries.get ("db-name");
      if (StringUtils.isBlank (tmp))
      {
        logger.error ("Setup data file didn't contain mandatory 'db-name' value.");
        cleanupAndExit (setupDataFile, 11);
        return;
      }
      dbURL += "/" + tmp;

      tmp = entries.get ("db-instance");
      if (StringUtils.isNotBlank (tmp))
      {
        dbURL += ";instance=" + tmp;
      }

      final String dbUsername = entries.get ("db-username");
      // Only the username is checked; the password may be blank or absent.
      final String dbPassword = entries.get ("db-password");

      if (StringUtils.isBlank (dbUsername))
      {
        logger.error ("Setup data file didn't contain mandatory 'db-username' value.");
        cleanupAndExit (setupDataFile, 12);
        return;
      }

      try
      {
        setupAndInitialiseDatabase (dbURL, dbUsername, dbPassword);

        cleanupAndExit (setupDataFile, 0);
        return;
      }
      catch (final Exception e)
      {
        // The cause is already logged in setupAndInitialiseDatabase, so only the exit code 100 is
        // set here.
        cleanupAndExit (setupDataFile, 100);
        return;
      }
    }
    catch (final Exception e)
    {
      logger.error ("Error occurred processing setup data file. "
                    + e.getMessage (), e);
      // setupDataFile is still null if ServerConfig failed; cleanupAndExit accepts null.
      cleanupAndExit (setupDataFile, 50);
      return;
    }
  }

  /**
   * @param dbURL
   * @param dbUsername
   * @param dbPassword
   * @throws Exception If database setup fails for any reason.
   */
  private static void setupAndInitialiseDatabase (final String dbURL,
                                                       final String dbUsername,
                                                       final String dbPassword)
                                                                          throws Exception
  {
    File configFile = null;
    File backupConfigFile = null;
    try
    {
      logger.info ("Configuring DB. URL: " + dbURL + ", username: "
                   + dbUsername);
      final ServerConfig config = ServerConfig.getInstance();

      configFile = new File (config.getLoadedConfigFile ());
      backupConfigFile = new File (config.getLoadedConfigFile () + ".bak");

      // Taken before saveDatabaseSettings rewrites the file, so a later failure can put the
      // previous settings back.
      com.google.common.io.Files.copy (configFile, backupConfigFile);

      logger.info ("Updating server.properties");

      config.saveDatabaseSettings ("SQLServer",
                                        "net.sourceforge.jtds.jdbc.Driver",
                                        dbURL,
                                        dbUsername,
                                        dbPassword);

      logger.info ("Initialising database");
      DBInit.initialiseDatabase (false);

      logger.info ("Databse successfully initialised");
    }
    catch (final Exception e)
    {
      logger.error ("Error occurred initialising database from setup data. Restoring server.properties to using the internal database. "
                    + e.getMessage (), e);

      // Restore the ORIGINAL db config on error
      if (backupConfigFile != null && configFile != null
          && backupConfigFile.exists ())
      {
        // Restores the previous settings whether saving or database initialisation failed.
        com.google.common.io.Files.copy (backupConfigFile, configFile);
      }

      throw e;
    }
    finally
    {
      // Delete any backup file we create
      if (backupConfigFile != null)
      {
        // The backup is deleted on success and on failure alike.
        backupConfigFile.delete ();
      }
    }
  }

  /**
   * Ensures that the setup-data.dat file is deleted and exits with the specified code.
   * 
   * @param setupDataFile The file to delete. Can be <code>null</code>.
   * @param exitCode
   */
  private static void cleanupAndExit (final File setupDataFile,
                                           final int exitCode)
  {
    // NO NEED TO LEAVE THIS AROUND
    if (setupDataFile != null)
    {
      setupDataFile.delete ();
    }

    if (exitCode != 0)
    {
      logger.info ("Returning error exit code: " + exitCode);
    }

    // Always ends the VM, so callers never continue past this call.
    System.exit (exitCode);
  }

  /**
   * Reads in the contents of the setup data file, which is expected to contain
   * <code>key=value</code> lines.
   * 
   * @param setupDataFile
   * @return <code>Map</code> containing key-values contained in the file.
   * @throws IOException
   */
  private static Map<String, String> loadSetupDataFile (final File setupDataFile)
                                                                            throws IOException
  {
    final Map<String, String> r = Maps.newHashMap ();
    // Splits at the first '='; the value may itself contain '=', e.g. "db-password = a=b" gives
    // key "db-password" and value "a=b". Lines with no '=' or starting with '=' are ignored. A
    // later duplicate key replaces an earlier one.
    final Pattern lineParser =
                               Pattern.compile ("([^=]+)=(.*)");

    for (final String l : com.google.common.io.Files.readLines (setupDataFile,
                                                                Charsets.UTF_8))
    {
      final Matcher m = lineParser.matcher (l);
      if (m.matches ())
      {
        r.put (m.group (1).trim (), m.group (2).trim ());
      }
    }

    if (logger.isDebugEnabled ())
    {
      // Only the keys are logged, values may contain the DB password
      logger.debug ("Setup data file keys: " + r.keySet ());
    }

    return r;
  }
}
