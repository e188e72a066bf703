/*
 * Collects a service account name and password in a setup wizard page, checks them, and saves them
 * to the shared SetupData only if every check passes. initComponents builds the form once at
 * construction. When the wizard validates the page, pageValidate checks the name format and that
 * the password is not blank, then calls authenticateUser. authenticateUser runs an external auth
 * program, writes the name and password to its standard input, and reads its output to decide the
 * result.
 */
package biz.brarorex.pcng.net.setup.pages;

import biz.brarorex.pcng.net.setup.SetupData;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceUserPasswordPage extends WizardPage
{
  private static final Log logger = LogFactory.getLog (ServiceUserPasswordPage.class);
  
  private JTextField _serviceUser;

  private JPasswordField _servicePasswordField;

  public ServiceUserPasswordPage (SetupData data)
  {
    super (data);
    initComponents ();
  }

  private void initComponents ()
  {
    // Columns are a label column and a field column, with grow weights 0.2 and 1.0. Odd rows 1, 3
    // and 5 hold the three descriptions, and rows 7 and 9 hold the username and password; even
    // rows are fixed gaps.
    FormLayout layout = new FormLayout ("pref:grow(0.2), 3dlu, pref:grow(1.0)", "pref, 10dlu, pref, 10dlu, pref, 20dlu, pref, 3dlu, pref");
    setLayout (layout);
    setBorder (Borders.DIALOG_BORDER);

    _serviceUser = new JTextField ();
    _servicePasswordField = new JPasswordField ();
    // Gives the password field the text field's preferred size so both input rows line up.
    _servicePasswordField.setPreferredSize (_serviceUser.getPreferredSize ());

    CellConstraints cc = new CellConstraints ();

    JLabel l;
    // The html wrapper makes the JLabel render its text as HTML, which lets a long description
    // wrap instead of staying on one line.
    l = new JLabel ("<html>" + format ("service-user-desc1") + "</html>");
    // xyw spans columns 1 to 3, so each description uses the full form width.
    add (l, cc.xyw (1, 1, 3, CellConstraints.FILL, CellConstraints.TOP));
    l = new JLabel ("<html>" + format ("service-user-desc2") + "</html>");
    add (l, cc.xyw (1, 3, 3, CellConstraints.FILL, CellConstraints.TOP));
    l = new JLabel ("<html>" + format ("service-user-desc3") + "</html>");
    add (l, cc.xyw (1, 5, 3, CellConstraints.FILL, CellConstraints.TOP));

    add (new JLabel (format ("username")), cc.xy (1, 7));
    add (_serviceUser, cc.xy (3, 7));

    add (new JLabel (format ("password")), cc.xy (1, 9));
    add (_servicePasswordField, cc.xy (3, 9));
  }

  @Override
  public String getWizardPageName ()
  {
    return "SERVICE_USER_PASSWORD";
  }

  @Override
  public boolean pageValidate ()
  {
    String username = _serviceUser.getText ();
    
    // Username cannot be blank
    if (StringUtils.isBlank (username))
    {
      showInfoMessage (format ("no-service-user"));
      return false;
    }
    
    username = username.trim (); // Trim out spaces
    // Only the first backslash counts. Examples: "CORP\bob" gives index 4 and prefix "CORP" and
    // passes; "bob" gives -1, "\bob" gives 0 and ".\bob" has prefix "." so all three are rejected.
    int slashIndex = username.indexOf ('\\');
    
    // Make sure that the username is not blank, has the \ character in there but is not for .\
    if (slashIndex <= 0 || username.substring (0, slashIndex).trim ().equals ("."))
    {
      showInfoMessage (format ("incorrect-user-format"));
      return false;
    }
    
    String password = new String (_servicePasswordField.getPassword ());
    if (StringUtils.isBlank (password))
    {
      showInfoMessage (format ("no-service-password"));
      return false;
    }
    
    // Runs only after the format and blank checks pass, so the external program never sees a blank
    // name or password or a badly formatted name.
    if (!authenticateUser (username, password))
    {
      // TODO: translate
      showInfoMessage ("Invalid username or password.  Please check and try again.");
      return false;
    }
    
    // Both values are stored only on success; every failing path returns false first and leaves
    // SetupData unchanged.
    SetupData data = getSetupData ();    
    data.setServiceUserName (username);
    data.setServicePassword (password);

    return true;
  }

  
  /**
   * Run the authentication handler to check that the user is valid.
   * 
   * @param networkUserName  The network username
   * @param password  Password to auth
   * 
   * @return  True if ok, else false
   */
  private boolean authenticateUser (String networkUserName, String password)
  {
    // The program gets two newline-terminated lines on stdin: the account name first, then the
    // password.
    String stdin = networkUserName + "\n" + password + "\n";
    try
    {
      // The executable is found relative to the home directory that
      // NetProviderService.findHomeDirectory returns.
      String exePath = new File (getNetServiceHomeDirectory (), "bin/win/auth.exe").getAbsolutePath ();
      String[] cmd = { exePath };
      
      StringBufferLineHandler stderrHandler = new StringBufferLineHandler ();
      StringBufferLineHandler stdoutHandler = new StringBufferLineHandler ();
      Reader stdinReader = new StringReader (stdin);
      
      int exitCode;
      // exec receives the stdin reader, both line handlers and the UTF-8 charset; its return value
      // is treated as the process exit code.
      exitCode = ProcessUtils.exec (
          cmd,
          new ProcessUtils.LineStreamHandler (stdinReader, stdoutHandler, stderrHandler, Charset.forName ("UTF-8")));
      
      // A non-zero exit fails at once, and only stderr is logged.
      if (exitCode != 0)
      {
        logger.error ("Auth handler returned non-zero exit code: " + stderrHandler.getStringBuffer ().toString ());
        return false;
      }

      String stdout = stdoutHandler.getStringBuffer ().toString ();
      String stderr = stderrHandler.getStringBuffer ().toString ();
      
      if (logger.isDebugEnabled ())
        logger.debug ("Auth handler returned: stdout: " + stdout + " stderr:" + stderr);
      

      // Success needs exit code 0 and stdout beginning with "OK", matched case-sensitively and
      // without trimming. "OK\n" passes, while "ok" or " OK" fall through and return false.
      if (stdout.startsWith ("OK"))
        return true;

      // Not ok
      logger.error ("Error occurred authenticating user. Error: " + stderr);
    } 
    catch (Exception e)
    {
      // Any exception, including a failure to start the program, is logged and ends at the final
      // return false.
      logger.error ("Error running authentication handler. " + e.getMessage (), e);
      
    }
    return false;
  }
}
