package biz.brarorex.pcng.server;

import java.io.File;

/**
 * Simple application that waits for server startup to complete.
 * 
 */
public final class WaitForStartup
{

  // ///////////////////////////////////////////////////////////
  // Instance variables, and constants
  // ///////////////////////////////////////////////////////////
  /** Number of milliseconds to wait for server to start up. */
  private static final int TIMEOUT_MILLIS = 60 * 1000;

  /** Number of milliseconds between each poll for existence of file. */
  private static final int POLL_MILLIS = 1000;

  // ///////////////////////////////////////////////////////////
  // Public static methods
  // ///////////////////////////////////////////////////////////
  /**
   * Entry point of execution.
   * 
   * @param args Ignored.
   */
  public static void main (final String[] args)
  {
    final File statusFile = new File (AppServer.getStartedStatusFilePath());
    final long start = System.currentTimeMillis ();

    // Polls once a second for up to 60 s. The method returns normally whether the file appeared or
    // time ran out.
    while (!statusFile.exists ())
    {
      // Only repeatly check if timeout not elapsed
      if (System.currentTimeMillis () - start < TIMEOUT_MILLIS)
      {
        try
        {
          // An interrupt only cuts this sleep short; polling goes on until the timeout.
          Thread.sleep (POLL_MILLIS);
        }
        catch (final InterruptedException e)
        {
          // Nothing to do
        }
      }
      else
      {
        // Time expired
        break;
      }
    }
  }

  // ///////////////////////////////////////////////////////////
  // Private constructors
  // ///////////////////////////////////////////////////////////
  /**
   * Prevent instantiation.
   */
  private WaitForStartup ()
  {
  }
}
