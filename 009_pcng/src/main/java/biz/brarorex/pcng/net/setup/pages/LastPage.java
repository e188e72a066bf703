/*
 * Final wizard page that applies the collected setup. It writes the config files, grants the
 * service account its logon right, installs the Windows service and restarts it, logging progress
 * into a read-only text area. The work starts on a background daemon thread when the page is
 * shown, with Next and Previous disabled. Only a failure writing either properties file halts the
 * run and re-enables Cancel. Failures of the external commands are logged, and the run continues
 * to the end, which enables Next.
 */
package biz.brarorex.pcng.net.setup.pages;

import biz.brarorex.pcng.net.NetProviderConfig;
import biz.brarorex.pcng.net.setup.SetupData;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LastPage extends WizardPage
{
  private static final Log logger = LogFactory.getLog (LastPage.class);

  private JLabel _descLabel;
  /**
   * The only progress record shown to the user; appendStatus builds it up one line at a time.
   */
  private JTextArea _statusText;

  public LastPage (SetupData data)
  {
    super (data);
    initComponents ();
  }

  private void initComponents ()
  {
    // A single column; row 3 grows so the scrolling status area takes the remaining height.
    FormLayout layout = new FormLayout ("default:grow(1.0)", "pref, 3dlu, pref:grow(1.0)");
    DefaultFormBuilder builder = new DefaultFormBuilder (layout, this);
    builder.setDefaultDialogBorder ();
    CellConstraints cc = new CellConstraints ();

    _descLabel = new JLabel ();
    _descLabel.setText (format ("config-status"));
    builder.add (_descLabel, cc.xy (1, 1));

    _statusText = new JTextArea ();
    _statusText.setEditable (false);
    _statusText.setLineWrap (true);
    _statusText.setWrapStyleWord (true);
    builder.add (new JScrollPane (_statusText), cc.xy (1, 3, CellConstraints.FILL, CellConstraints.FILL));
  }

  public void pageDisplayed (boolean back)
  {
    // Disabled before the thread starts so the user cannot leave mid-setup; the buttons come back
    // through enableNextButton at the end or enableCancelButton on an error.
    enableNextPrevButtons (false);

    Thread t = new Thread (new Runnable ()
    {
      public void run ()
      {

        try
        {
          performSetup ();
        }
        catch (Throwable e)
        {
          logger.error ("Unexpected error performing setup process. " + e.getMessage (), e);
          appendStatus ("Unexpecteded error performing setup. " + e.getMessage ());
          enableCancelButton (true);
        }
      }
    });

    // As a daemon thread, an unfinished setup does not keep the JVM alive after the wizard exits.
    t.setDaemon (true);
    t.start ();
  }

  protected void performSetup ()
  {
    logger.info ("Net setup wizard - completing setup.");

    SetupData data = getSetupData ();
    NetProviderConfig config = data.getConfig ();
    // Set before saving so the written config carries these values.
    config.setEnabled (true);
    config.setHostedInAppServer (false);

    // Write config file.
    File confFile = new File (getNetServiceHomeDirectory (), "config.properties");
    appendStatus (format ("writing-config-file", confFile.getAbsolutePath ()));
    logger.debug ("Write config properties");

    try
    {
      // On an IOException the run stops here: no connection file is written and no service step
      // runs.
      PropertiesUtils.saveUpdatedProperties (confFile.getPath (), config.saveToPropertiesForSetup ());
      logger.debug ("Write config properties completed");
    }
    catch (IOException e)
    {
      appendStatus ("\n" + format ("error-writing-config", confFile.getPath (), e.getMessage ()));
      logger.error ("Error occurred writing config file. " + e.getMessage (), e);
      enableCancelButton (true);
      return;
    }

    logger.debug ("Checking if connection details set");
    // True only if ConnectionDetailsPage validated since it was last shown; otherwise no
    // connection.properties is written by this run.
    if (data.isConnectionDetailsSet ())
    {
      logger.debug ("Save connection details.");

      Properties p = config.saveConnectionSettingsToProperties ();
      FileOutputStream fos = null;
      File connectionsFile = new File (getNetServiceHomeDirectory (), "connection.properties");
      try
      {
        fos = new FileOutputStream (connectionsFile);
        p.store (fos, "Create by setup process");
        // The stream is closed separately on the success path and the error path.
        IOUtils.closeQuietly (fos);
      }
      catch (IOException e)
      {
        appendStatus ("\n" + format ("error-writing-config", connectionsFile.getPath (), e.getMessage ()));
        logger.error ("Error occurred writing connection config file. " + e.getMessage (), e);
        IOUtils.closeQuietly (fos);
        enableCancelButton (true);
        return;
      }
    }

    // The fixed sleeps of 2, 2 and 3 seconds add about seven seconds between status lines; an
    // interrupt cuts a sleep short and is otherwise ignored.
    safeSleep (2000);

    logger.debug ("Completed writing config files.");
    appendStatus (format ("written-config-file"));

    // assign logon as service rights to the service account.
    appendStatus (format ("assigning-login-as-service-right", data.getServiceUserName ()));
    safeSleep (2000);
    // A failed rights assignment only reaches the log, and installation still follows.
    assignLogonAsServiceRights (data.getServiceUserName ());

    // install the service.
    appendStatus (format ("installing-service"));
    safeSleep (3000);
    installService (data.getServiceUserName (), data.getServicePassword ());

    // Restart service.
    appendStatus (format ("starting-service"));
    // Stopping first means the start runs against a stopped service. A non-zero exit from stop,
    // for example when the service was not running, is only logged.
    stopService ();
    startService ();

    // Because appendStatus joins entries with newlines, each empty entry adds a blank line before
    // the final message.
    appendStatus ("");
    appendStatus ("");
    appendStatus (format ("completed"));
    enableNextButton (true);
    logger.info ("Net setup wizard - setup completed.");
  }

  private void safeSleep (long millis)
  {
    try
    {
      Thread.sleep (millis);
    }
    catch (InterruptedException e)
    {
      // ignore.
    }
  }

  private void assignLogonAsServiceRights (String userName)
  {
    // The helper programs are looked up under bin/win in the service home; userrights.exe gets the
    // user name as its only argument.
    String winBinDir = new File (getNetServiceHomeDirectory (), "bin/win/").getAbsolutePath ();

    logger.debug ("Assign login as service right to: " + userName);

    try
    {
      String exePath = new File (winBinDir, "userrights.exe").getAbsolutePath ();

      String[] cmd = new String[2];
      cmd[0] = exePath;
      cmd[1] = userName;

      // Child output is passed to System.out and System.err; only exit code 0 counts as success.
      int exitCode = ProcessUtils.exec (cmd, new ProcessUtils.DefaultStreamHandler (null, System.out, System.err));

      if (exitCode != 0)
      {
        logger.error ("Unable to grant 'logon as service' right to user.");
      }
    }
    catch (Exception e)
    {
      logger.error ("Unable to grant 'logon as service' right to user. " + e.getMessage (), e);
    }
  }

  private void installService (String userName, String password)
  {
    String winBinDir = new File (getNetServiceHomeDirectory (), "bin/win/").getAbsolutePath ();

    logger.debug ("Installing service with username: " + userName);

    try
    {
      // run the install batch file, passing the service account via the environment.
      String exePath = new File (winBinDir, "install-service.bat").getAbsolutePath ();

      String[] cmd = new String[1];
      cmd[0] = exePath;

      // The service account's credentials go to the batch file as the SVCUSERNAME and SVCPASSWORD
      // environment entries, not as arguments.
      String[] env = new String[2];
      env[0] = "SVCUSERNAME=" + userName;
      env[1] = "SVCPASSWORD=" + password;

      int exitCode = ProcessUtils.exec (cmd, new ProcessUtils.DefaultStreamHandler (null, System.out, System.err), env);

      if (exitCode != 0)
      {
        // A non-zero exit is logged and setup goes on to the restart steps.
        logger.error ("Unable to install service.  Service may already be installed.");
      }
    }
    catch (Exception e)
    {
      logger.error ("Error stopping service. " + e.getMessage (), e);
    }
  }

  private void stopService ()
  {
    logger.debug ("Stop service");

    String[] cmd = new String[3];
    // Runs net.exe stop against the service name PCNetProvider; startService uses the same name
    // with start.
    cmd[0] = "net.exe";
    cmd[1] = "stop";
    cmd[2] = "PCNetProvider";

    try
    {
      int exitCode = ProcessUtils.exec (cmd);
      if (exitCode != 0)
      {
        logger.error ("Unable to stop service.  Service may already be stopped or might not be installed.");
      }
    }
    catch (Exception e)
    {
      logger.error ("Error stopping service. " + e.getMessage (), e);
    }
  }

  private void startService ()
  {
    logger.debug ("Start service");

    String[] cmd = new String[3];
    cmd[0] = "net.exe";
    cmd[1] = "start";
    cmd[2] = "PCNetProvider";

    try
    {
      int hr = ProcessUtils.exec (cmd);
      if (hr != 0)
      {
        logger.error ("Unable to start service.");
      }
    }
    catch (Exception e)
    {
      logger.error ("Error stopping service. " + e.getMessage (), e);
    }
  }

  private void appendStatus (String status)
  {
    String currentText = _statusText.getText ();
    // The first entry is set without a leading newline and later ones are joined with one, so an
    // entry that starts with a newline, like the write errors, leaves a blank line. For example,
    // text "A" plus an entry of newline then "B" gives "A", an empty line, then "B".
    if (StringUtils.isBlank (currentText))
    {
      _statusText.setText (status);
    }
    else
    {
      _statusText.setText (currentText + "\n" + status);
    }
  }

  public String getWizardPageName ()
  {
    return "LAST_PAGE";
  }
}
