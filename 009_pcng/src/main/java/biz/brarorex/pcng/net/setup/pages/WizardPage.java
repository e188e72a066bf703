package biz.brarorex.pcng.net.setup.pages;

import biz.brarorex.pcng.net.NetProviderService;
import biz.brarorex.pcng.net.setup.SetupData;
import biz.brarorex.pcng.net.setup.SetupWizardFrame;
import biz.brarorex.pcng.util.Messages;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Abstract class for wizard pages.  Contains some useful functions and methods that
 * must be implemented.
 *
 */
@SuppressWarnings("serial")
public abstract class WizardPage extends JPanel
{ 
  private SetupData _setupData;
  private SetupWizardFrame _setupWizardFrame;
  
  /**
   * The wizard frame is not set here and must be supplied through setSetupWizardFrame before any
   * button method is called.
   */
  public WizardPage (SetupData data)
  {
    _setupData = data;
  }
  
  /**
   * The name of the page
   * @return
   */
  public abstract String getWizardPageName ();

  
  /**
   * If this page should be displayed, false if it should be skipped
   * @return
   */
  public boolean displayPage ()
  {
    // Returning false makes the wizard skip this page.
    return true;
  }
  

  /**
   * Called when a page is to be validated.  
   * Return true if page validated ok.  False otherwise.
   * Do nothing unless overriden
   */
  public boolean pageValidate ()
  {
    return true;
  }
  

  /**
   * Called when a page is displayed.  <code>backward=true</code> means the page was viewed 
   * by going backwards in the wizard.  <code>backward=false</code> means the page was viewed
   * going forward in the wizard.
   * Does nothing unless overridden
   * 
   * @param backward
   */
  public void pageDisplayed (boolean backward)
  {
  }


  /**
   * Shows an information message to the user
   * @param message
   */
  protected void showInfoMessage (String message)
  {
    JOptionPane.showMessageDialog (this, message, Messages.getString (getClass (), "WizardPage.message"), JOptionPane.INFORMATION_MESSAGE);
  }


  /**
   * Shows a confirmation dialog.  Returns true if accepted (OK button/Yes), false if not
   * @param message
   * @return
   */
  protected boolean showConfirmMessage (String message)
  {
    // Passing OK_OPTION as the option type (value 0) gives a Yes/No dialog. Yes returns 0, the
    // same value as OK_OPTION, so Yes counts as accepted.
    int result = JOptionPane.showConfirmDialog (this, message, Messages.getString (getClass (), "WizardPage.message"), JOptionPane.OK_OPTION, JOptionPane.QUESTION_MESSAGE);
    return result == JOptionPane.OK_OPTION;
  }
  
  
  protected void enableNextPrevButtons (boolean enable)
  {
    // Throws NullPointerException if setSetupWizardFrame has not been called.
    _setupWizardFrame.enableNextPrevButtons (enable);
  }
  

  protected void enableNextButton (boolean enable)
  {
    _setupWizardFrame.enableNextButton (enable);
  }

  
  protected void enableCancelButton (boolean enable)
  {
    _setupWizardFrame.enableCancelButton (enable);
  }
  
  
  protected String getNetServiceHomeDirectory ()
  {
    return NetProviderService.findHomeDirectory ();
  }
  

  /**
   * Keys are prefixed with the simple class name. For example, "username" on
   * ServiceUserPasswordPage looks up "ServiceUserPasswordPage.username".
   */
  protected String format (String key, String ... args)
  {
    String className = getClass ().getName ();
    int index = className.lastIndexOf ('.');
    if (index >= 0)
      className = className.substring (index + 1);
    String fullKey = className + "." + key;
    return Messages.getString (getClass (), fullKey, args);
  }


  protected SetupData getSetupData ()
  {
    return _setupData;
  }


  /**
   * Replaces the SetupData this page reads and writes.
   */
  protected void setConfig (SetupData data)
  {
    _setupData = data;
  }


  public void setSetupWizardFrame (SetupWizardFrame setupWizardFrame)
  {
    _setupWizardFrame = setupWizardFrame;
  }


  public String getPageSubtitle ()
  {
    // Each page needs a "subtitle" key under its own class name.
    return format ("subtitle");
  }

}
