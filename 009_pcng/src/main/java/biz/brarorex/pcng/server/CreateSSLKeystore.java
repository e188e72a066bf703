package biz.brarorex.pcng.server;

import biz.brarorex.pcng.common.SharedSecret;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ResourceBundle;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates an SSL keystore using keytool.
 * 
 */
public class CreateSSLKeystore
{

  // ////////////////////////////////////////////////////////////////////////
  // instance variables and constants
  // ////////////////////////////////////////////////////////////////////////

  private static final Log logger = LogFactory.getLog (CreateSSLKeystore.class);

  /**
   * Location within the SERVER_HOME of the default keystore file. This will be used if no file
   * location is given on the command line.
   */
  private static final String DEFAULT_KEYSTORE_FILE = "data/default-ssl-keystore";

  /**
   * Location within the SERVER_HOME where we creates a shared secret file. This file is only
   * created if it does not already exist.
   */
  private static final String DEFAULT_SHARED_SECRET_FILE = "data/pc-shared-secret.dat";

  /**
   * Length of the randomly generated shared secret.
   */
  private static final int SHARED_SECRET_LENGTH = 50;

  /** Amount of time allowed for before timing out. */
  private static final int TIMEOUT_SECONDS = 30;

  /**
   * Amount of time allowed for keystore creation to complete. This includes the calculated
   * TIMEOUT and an amount for VM and communication overhead.
   */
  private static final int ABSOLUTE_TIMEOUT_SECONDS = TIMEOUT_SECONDS + 10;

  // ////////////////////////////////////////////////////////////////////////
  // Public static methods
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Main execution method.
   */
  public static void main (final String[] args)
  {
    // Filled from -k; left null, it means the default path under the server home.
    String keystoreFilePath = null;
    String computerName = null;
    boolean force = false;
    boolean skipSharedSecret = false;

    for (int i = 0; i < args.length; i++)
    {
      if ("-k".equals (args[i])) // $NON-NLS-1$
      {
        // The value after -k is read here and skipped by the loop, so "-k FILE" takes two
        // arguments.
        if (i + 1 >= args.length)
        {
          usage ();
          return;
        }
        keystoreFilePath = args[i + 1];
        ++i;
      }
      else if ("-f".equals (args[i])) // $NON-NLS-1$
      {
        force = true;
      }
      else if ("-s".equals (args[i])) // $NON-NLS-1$
      {
        skipSharedSecret = true;
      }
      else if ("-h".equals (args[i]) || args[i].contains ("-help"))
      {
        usage ();
        return;
      }
      else
      {
        // Any argument that is not a known flag is the computer name; if several are given, the
        // last one wins.
        computerName = args[i];
      }
    }

    // Create shared secret file if it doesn't already exist
    if (!skipSharedSecret)
    {
      try
      {
        final File f =
                       new File (ServerConfig.getInstance().getServerHome(),
                                 DEFAULT_SHARED_SECRET_FILE);
        // An existing secret is never replaced, even with -f. The -s flag skips this step
        // entirely.
        if (!f.exists())
        {
          logger.debug ("Creating shared secret file");
          final SharedSecret sharedSecret = new SharedSecret (f);
          // 50 random letters and digits.
          sharedSecret.setSecret (RandomStringUtils.randomAlphanumeric (SHARED_SECRET_LENGTH));
        }
      }
      catch (final Exception e)
      {
        // A failure here is only reported; keystore creation still goes ahead.
        logger.error ("Unable to create shared secret file.", e);
        System.err.println ("Error: Problem creating shared secret file.");
      }
    }

    logger.debug ("Configuring SSL key store");

    // If no key store given, use default
    if (keystoreFilePath == null)
    {
      File f =
               new File (ServerConfig.getInstance().getServerHome(),
                         DEFAULT_KEYSTORE_FILE);
      if (logger.isDebugEnabled())
      {
        logger.debug ("Key store location: " + f.getAbsolutePath ());
      }

      // If keystore already exists, if force flag and move existing
      // keystore otherwise quit out
      if (f.exists())
      {
        if (logger.isDebugEnabled())
        {
          logger.debug ("Key store already exists at the given path");
        }

        // Without -f an existing default keystore is left in place and nothing is written.
        if (!force)
        {
          System.out
                    .println ("SSL key store not created. File already exists.");
          return;
        }
        else if (logger.isDebugEnabled())
        {
          logger.debug ("Backing up old key store file");
        }

        // Keeps the old keystore beside the new one, named with the current time in milliseconds,
        // e.g. "data/default-ssl-keystore-old-123456789".
        final String newFile = DEFAULT_KEYSTORE_FILE
                               + "-old-"
                               + Long.toString (System.currentTimeMillis ());
        f.renameTo (new File (ServerConfig.getInstance().getServerHome(), newFile));
        // Points back at the default path so the new keystore is written where the old one was.
        f =
            new File (ServerConfig.getInstance().getServerHome(),
                      DEFAULT_KEYSTORE_FILE);
      }

      keystoreFilePath = f.getAbsolutePath ();
    }
    else if (force)
    {
      final File f = new File (keystoreFilePath);
      if (f.exists())
      {
        f.renameTo (new File (keystoreFilePath + "-old-"
                              + Long.toString (System.currentTimeMillis ())));
      }
    }

    // Reached only with a blank -k value, since the default path is absolute and never blank.
    if (StringUtils.isBlank (keystoreFilePath))
    {
      usage ();
      return;
    }

    // Use the current computer name
    if (computerName == null)
    {
      computerName = NetworkUtils.getComputerName ();
    }

    // This covers a blank name given on the command line and one returned by NetworkUtils.
    if (StringUtils.isBlank (computerName))
    {
      if (logger.isDebugEnabled())
      {
        logger.debug ("Invalid computer name (blank)");
      }
      System.err.println ("Error: Invalid computer name.");
      usage ();
      return;
    }

    // If keytool does not exit in a reasonable amount of time, shut it down
    timeoutShutdown (ABSOLUTE_TIMEOUT_SECONDS);

    if (logger.isDebugEnabled())
    {
      logger.debug ("Set timeout shutdown in " + ABSOLUTE_TIMEOUT_SECONDS
                    + "s");
    }

    // Create the key store

    try
    {
      // The watchdog started above allows 30 s for keytool plus 10 s overhead, so 40 s in all.
      // Being a daemon thread, it does not keep the VM alive once main returns.
      makeKeystoreFile (keystoreFilePath, computerName);

      final String msg =
                         "Keystore file successfully created for: "
                             + computerName
                             + " at " + keystoreFilePath;
      if (logger.isDebugEnabled())
      {
        logger.debug (msg);
      }

      System.out.println (msg);
    }
    catch (final Exception e)
    {
      final String msg = "Unable to create keystore: " + e.getMessage ();
      logger.error (msg, e);
      // Failure is reported and the process ends with a nonzero status.
      System.out.println (msg);
      System.exit (1);
    }
  }

  /**
   * Prints program usage to standard output
   */
  private static void usage ()
  {
    System.out.println ("Usage: [-f] [-k FILE] [SYSTEM_NAME]");
    System.out.println ("");
    System.out
              .println ("   -f           Force. Overwrite any existing keystore file.");
    System.out.println ("");
    System.out
              .println ("   -k FILE:     Define a keystore file location. If not set the keystore is created");
    System.out
              .println ("                in the default location (server/data/default-ssl-keystore).");
    System.out.println ("");
    System.out
              .println ("   SYSTEM_NAME: The name of the computer/server used to generate keystore.");
    System.out
              .println ("                If not defined, the current computer name is used.");
  }

  // /////////////////////////////////////////////////////////////
  // private static methods
  // /////////////////////////////////////////////////////////////

  private static void makeKeystoreFile (final String keystoreFilePath,
                                        final String computerName)
                                                                  throws IOException,
                                                                  InterruptedException
  {
    // We need to know what translation is used for "yes" in the current
    //  locale. We load up the translated string from the resource bundle...
    ResourceBundle rb = ResourceBundle.getBundle("sun.security.util.Resources");
    // keytool asks for confirmation in the JVM's locale, so the answer must be the localized word.
    // An empty value falls back to English.
    String yes = rb.getString("yes");
    if (StringUtils.isEmpty (yes))
    {
      // When in doubt, we cheat ;)
      yes = "yes";
    }

    // We use the keytool to create our new keystore. We know where to find it
    // by looking in the java.home system property. It is reasonable to assume
    // that the correct keytool will be under java.home.
    File keytool = new File(System.getProperty("java.home"), "bin/keytool");

    // Java 6 keytool asks for the keystore and key passwords twice, so each gets an extra
    // "default" line below.
    boolean isJava6 = System.getProperty("java.version").startsWith("1.6.");

    // 20 * 365 = 7300 days of validity.
    String cmd[] =
                   { keytool.getAbsoluteFile().toString(), "-keystore",
                       keystoreFilePath,
            "-alias", "keystore",
            "-genkey",
                    "-validity", String.valueOf (20 * 365), "-keyalg", "RSA" };

    // Build the keytool input from the list of questions. The answers don't
    // really matter. This is self signed and nobody is relying on the
    // names and places for authenticity. Java 6 keytool asks for some
    // passwords twice.
    final String stdin =
          "default\n"
		  		+ (isJava6? "default\n" : "")
                + computerName + "\n"
		  		+ "Unknown\n"
                + "Unknown\n"
		  		+ "Unknown\n"
                + "Unknown\n" 			
                + "\n"
                + yes
                + "\n"
                + "default\n"
                    	+ (isJava6? "default\n" : "");

    // Output is collected so that a failed run can report what keytool said.
    final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
    final StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();
    // Answers are consumed in keytool's prompt order: keystore password, the name (so the
    // certificate CN is the computer name), four "Unknown" answers, one empty answer, the
    // confirmation, then the key password.
    final Reader stdinReader = new StringReader (stdin);

    final int exitCode =
            ProcessUtils.exec (cmd,
                               new ProcessUtils.LineStreamHandler (stdinReader,
                                                                        stdoutHandler,
                                                                        stderrHandler),
                               null,
                               TIMEOUT_SECONDS);

    final String stdout = stdoutHandler.getStringBuffer().toString();
    final String stderr = stderrHandler.getStringBuffer().toString();

    // stderr comes before stdout in the message; main catches this and reports it.
    if (exitCode != 0)
    {
      // Something went wrong

      final String msg = stderr + " " + stdout;
      throw new RuntimeException (msg.trim ());
    }
  }

  /**
   * Starts a background thread that calls System.exit after the given number of secs.
   * 
   * @param secs
   */
  private static void timeoutShutdown (final int secs)
  {
    final Thread t = new Thread (new Runnable ()
    {
      public void run ()
      {
        try
        {
          // For 40 s this sleeps 40,000 ms.
          Thread.sleep (1000 * secs);
          logger.error ("Timeout exceeded");
          System.err.println ("Error: Timeout exceeded.");
          // Ends the whole VM, including a keytool run still in progress.
          System.exit (1);
        }
        catch (final InterruptedException e)
        {
          // Finished before timeout... exit silently
        }
      }
    });
    // A daemon thread, so a normal end of main is not held up by this sleep.
    t.setDaemon (true);
    t.start ();
  }

  /**
   * Prevent instantiation.
   */
  private CreateSSLKeystore ()
  {
  }

}
