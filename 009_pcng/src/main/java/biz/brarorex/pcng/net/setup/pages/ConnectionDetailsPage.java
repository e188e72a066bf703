/*
 * Wizard page that collects the server host name, IP address and port, lets the user probe them
 * with a TCP connect, and copies them into the shared setup config. It is offered only while no
 * connection.properties file exists in the service home directory. Fields are prefilled from the
 * config when the page is built. pageDisplayed clears the connection-details flag on SetupData,
 * and only a successful pageValidate sets it again after writing the three values back, so later
 * pages can tell whether fresh details were accepted. The test button runs its connects on a
 * SwingWorker, first to the host name and then, if that fails, to the IP.
 */
package biz.brarorex.pcng.net.setup.pages;

import biz.brarorex.pcng.net.NetProviderConfig;
import biz.brarorex.pcng.net.setup.SetupData;
import biz.brarorex.pcng.util.swing.SwingWorker;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionDetailsPage extends WizardPage
{
  private static final Log logger = LogFactory.getLog (ConnectionDetailsPage.class);

  /**
   * Read as raw text by both testPressed and pageValidate; no parsed copy is kept, so the field
   * contents at the moment of each call are what count.
   */
  private JTextField _serverHostName;
  private JTextField _serverIP;
  private JTextField _serverPort;

  public ConnectionDetailsPage (SetupData data)
  {
    super (data);
    initComponents ();
  }

  public String getWizardPageName ()
  {
    return "CONNECTION_DETAILS";
  }

  public boolean displayPage ()
  {
    // The page is skipped once a connection file exists; LastPage writes that file only when this
    // page's details were validated.
    File connectionFile = new File (getNetServiceHomeDirectory (), "connection.properties");
    return !connectionFile.exists ();
  }

  private void initComponents ()
  {
    // Labels go in column 1 and fields in column 3, which takes most of the spare width. Rows hold
    // the description, a 20dlu gap, then host, IP, port and the button bar at rows 3, 5, 7 and 9.
    FormLayout layout = new FormLayout (
        "pref:grow(0.2), 3dlu, pref:grow(1.0)",
        "pref, 20dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu");

    setLayout (layout);
    setBorder (Borders.DIALOG_BORDER);

    NetProviderConfig conf = getSetupData ().getConfig ();

    _serverHostName = new JTextField ();
    // trimToEmpty turns a null from the config into an empty field rather than the text "null".
    _serverHostName.setText (StringUtils.trimToEmpty (conf.getServerName ()));

    _serverIP = new JTextField ();
    _serverIP.setText (StringUtils.trimToEmpty (conf.getServerIP ()));

    _serverPort = new JTextField ();
    // A stored port of zero or less counts as unset: a config port of 0 shows 9191, while 8080
    // shows 8080.
    if (conf.getServerPort () <= 0)
    {
      _serverPort.setText ("9191");
    }
    else
    {
      _serverPort.setText (String.valueOf (conf.getServerPort ()));
    }

    JButton testButton = new JButton (format ("test-connection"));
    testButton.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent e)
      {
        testPressed ();
      }
    });

    CellConstraints cc = new CellConstraints ();

    // Wrapping the text in html lets the label wrap across the full three-column width.
    JLabel l = new JLabel ("<html>" + format ("connection-desc") + "</html>");
    add (l, cc.xyw (1, 1, 3, CellConstraints.FILL, CellConstraints.TOP));

    add (new JLabel (format ("server-host-name")), cc.xy (1, 3));
    add (_serverHostName, cc.xy (3, 3));

    add (new JLabel (format ("server-ip")), cc.xy (1, 5));
    add (_serverIP, cc.xy (3, 5));

    add (new JLabel (format ("server-port")), cc.xy (1, 7));
    add (_serverPort, cc.xy (3, 7));

    add (ButtonBarFactory.buildLeftAlignedBar (testButton), cc.xy (3, 9));
  }

  /**
   * Tests a connection to the server using the entered host name, falling back to the IP address
   * if the host name connection fails.
   */
  protected void testPressed ()
  {
    // Checks run in the order host, IP, port, and the first blank field stops with its own
    // message, so each press shows at most one validation message.
    String hostName = _serverHostName.getText ();
    if (StringUtils.isBlank (hostName))
    {
      showInfoMessage (format ("no-server-host-name"));
      return;
    }

    String ip = _serverIP.getText ();
    if (StringUtils.isBlank (ip))
    {
      showInfoMessage (format ("no-server-ip"));
      return;
    }

    String portStr = _serverPort.getText ();
    int port;
    if (StringUtils.isBlank (portStr))
    {
      showInfoMessage (format ("no-server-port"));
      return;
    }
    else
    {
      try
      {
        // Text like "91x" makes parseInt throw and reuses the missing-port message. A number is
        // not range-checked here, so 70000 passes and is rejected later by the Socket constructor,
        // which the worker reports as a failed test.
        port = Integer.parseInt (portStr);
      }
      catch (Exception e)
      {
        showInfoMessage (format ("no-server-port"));
        return;
      }
    }

    // The host name is tried first with the IP as fallback; the fallback call passes null, so a
    // press makes at most two connects.
    testConnection (hostName, port, ip);
  }

  /**
   * Opens a plain TCP socket to host:port and closes it straight away, with no data exchanged.
   * Shows the outcome to the user once the connect ends and, if it failed and fallbackHostOrIP is
   * not null, tests that the same way.
   */
  private void testConnection (final String hostOrIP, final int port, final String fallbackHostOrIP)
  {
    //
    // connecting may take a moment. Use a swing worker so we don't lock up the display.
    //
    final SwingWorker w = new SwingWorker ()
    {
      // Runs off the event thread and returns a two-element array, the success flag and the
      // exception message (null on success), for finished to unpack.
      public Object construct ()
      {
        boolean testSuccess = false;
        String errorMsg = null;

        try
        {
          // The wait cursor set here is put back to the default in finished.
          setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));

          // The connect alone is the test: if the constructor returns, the endpoint accepted the
          // TCP connection.
          Socket s = new Socket (hostOrIP, port);
          // connection was successful.
          testSuccess = true;

          try
          {
            // A close failure is ignored because the result is already decided.
            s.close ();
          }
          catch (Exception ignored)
          {
          }
        }
        catch (Exception e)
        {
          // getMessage can be null for some exceptions; that null is passed on as is into the fail
          // text.
          errorMsg = e.getMessage ();
          logger.error ("Error connecting to " + hostOrIP + ":" + port + ". " + e.getMessage ());
        }

        return new Object[] { testSuccess, errorMsg };
      }

      public void finished ()
      {
        setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));

        boolean testSuccess = ((Boolean) ((Object[]) get ())[0]).booleanValue ();
        String errorMsg = (String) ((Object[]) get ())[1];

        if (testSuccess)
        {
          showInfoMessage (format ("test-success", hostOrIP, String.valueOf (port)));
        }
        else
        {
          showInfoMessage (format ("test-fail", hostOrIP, String.valueOf (port), errorMsg));
          // The failure is reported before the fallback starts, so the user sees one message for
          // the host name and then a second for the IP.
          if (fallbackHostOrIP != null)
          {
            testConnection (fallbackHostOrIP, port, null);
          }
        }
      }
    };

    w.start ();
  }

  public void pageDisplayed (boolean back)
  {
    // Clearing the flag on every display, including a return via back, means LastPage saves
    // connection details only if pageValidate passes again.
    getSetupData ().setConnectionDetailsSet (false);
  }

  /**
   * Repeats testPressed's checks with the same messages but returns false instead of testing.
   * Nothing reaches the config unless all three fields pass.
   */
  public boolean pageValidate ()
  {
    String hostName = _serverHostName.getText ();
    if (StringUtils.isBlank (hostName))
    {
      showInfoMessage (format ("no-server-host-name"));
      return false;
    }

    String ip = _serverIP.getText ();
    if (StringUtils.isBlank (ip))
    {
      showInfoMessage (format ("no-server-ip"));
      return false;
    }

    String portStr = _serverPort.getText ();
    int port;
    if (StringUtils.isBlank (portStr))
    {
      showInfoMessage (format ("no-server-port"));
      return false;
    }
    else
    {
      try
      {
        port = Integer.parseInt (portStr);
      }
      catch (Exception e)
      {
        showInfoMessage (format ("no-server-port"));
        return false;
      }
    }

    SetupData data = getSetupData ();
    NetProviderConfig conf = data.getConfig ();
    // Values are stored as typed, without trimming, and the flag is set only after all three
    // setters have run.
    conf.setServerName (hostName);
    conf.setServerIP (ip);
    conf.setServerPort (port);

    data.setConnectionDetailsSet (true);

    return true;
  }
}
