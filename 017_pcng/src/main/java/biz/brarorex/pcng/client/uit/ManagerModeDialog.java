/*
 * Presents a modal dialog that lets a manager charge a held print job to a verified user and
 * account, with optional charge-rate adjustments and a comment, or cancel it. The constructor lays
 * out four numbered panels and starts two polling timers. Background workers load the account list
 * and charge rates, keep the job details refreshed and keep the queued-job count current. The user
 * must be verified through the server before pressing print. The print and cancel handlers then
 * send one request that covers either this job or all pending jobs, and close the dialog through
 * closeAccountDialog, which stops both timers.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientJobUpdateResponse;
import biz.brarorex.pcng.common.ClientPopupInfo;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.UserDetails;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.swing.CheckBoxList;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;
import biz.brarorex.pcng.util.swing.DialogUtils;
import biz.brarorex.pcng.util.swing.SwingWorker;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagerModeDialog extends JDialog
{

  // Static Variables -------------------------------------------------------------------------------------------------

  private static final Log logger = LogFactory.getLog(ManagerModeDialog.class);

  // Private Variables ------------------------------------------------------------------------------------------------

  private final ServerConnection _serverConnection;
  /**
   * The job being decided on; its details are refreshed in place by the server while it is still a
   * pre-notification.
   */
  private final ClientPrintJob _printJob;
  private final UserClientConfig _clientConfig;
  /**
   * Set once a lookup has been attempted for the current text, so that focus loss and Enter do not
   * repeat the same server call; any edit to the user name resets it.
   */
  private boolean _hasCurrentUserNameBeenTested = false;
  /**
   * Non-null only after a successful verification of the text now in the field; printButtonPressed
   * refuses to proceed while it is blank.
   */
  private String _verifiedUserName = null;
  /**
   * Last pending-job count read from the server, shown in the apply-to-all checkbox label and
   * compared on each poll to detect changes.
   */
  private int _jobsInQueue = 0;
  /**
   * Set by closeAccountDialog so that workers still running when the dialog closes do not restart
   * the timers.
   */
  private boolean _dialogClosed = false;

  private PrintJobDetailsPanel _printJobDetailsPanel;

  // Account Selection Components
  private JLabel _userNameLabel;
  private JTextField _userNameText;
  private JButton _verifyUserButton;
  private JLabel _userDetailsText;
  /**
   * Index 0 always holds a prompt string rather than an account, so any index above 0 is a
   * ClientAccount.
   */
  private JComboBox _accountListCombo;
  /**
   * Used only when no account is selected in the combo; its text is sent as an account PIN instead
   * of an account id.
   */
  private JTextField _accountCodeText;

  // Adjustment Components
  private JTextField _adjustmentPerPage;
  private JTextField _adjustmentPerJob;
  private JTextField _adjustmentPerCopy;
  private CheckBoxList _adjustmentList;

  // User Options
  private JTextField _commentsText;

  // Global Options
  private JCheckBox _applyToAllInQueue;

  // Buttons
  private JButton _printButton;
  private JButton _cancelButton;

  // Timers - used to periodically update information on this dialog
  private final Timer _updateJobInfoTimer = new Timer(1000, new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Each fetch stops this timer and restarts it only while the job remains a pre-notification,
      // so requests never overlap.
      fetchUpdatedJobInfo();
    }
  });

  private final Timer _updateJobCountTimer = new Timer(2000, new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The fetch stops this timer and restarts it after the result is shown, with a delay that
      // grows between polls.
      fetchUpdatedJobCount();
    }
  });

  // Constructors -----------------------------------------------------------------------------------------------------

  public ManagerModeDialog(JFrame owner, UserClientConfig clientConfig, ServerConnection serverConnection,
                           ClientPrintJob printJob)
  {
    // Modal, so a caller that shows this dialog waits until closeAccountDialog hides it.
    super(owner, true);
    logger.debug("Displaying manager mode popup - Job: " + printJob);

    // Keep the dialog above other applications' windows
    DialogUtils.setAlwaysOnTop(this, true);

    toFront();

    _serverConnection = serverConnection;
    _printJob = printJob;
    _clientConfig = clientConfig;

    layoutComponents();
    pack();

    setTitle(Messages.getString(this.getClass(), "SelectAccount.title"));
    getRootPane().setDefaultButton(_printButton);

    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        cancelButtonPressed();
      }
    });

    // Sizes captured after pack() become the floor: the width can grow but not shrink below it,
    // and the height stays fixed. For example, a packed 500x400 dialog opens at 600x400, and
    // dragging it to 450x600 snaps back to 500x400.
    final int minWidth = (int) getSize().getWidth();
    final int minHeight = (int) getSize().getHeight();
    addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        setSize(new Dimension(Math.max(minWidth, getWidth()), minHeight));
      }
    });
    setSize((int) (minWidth * 1.2), (int) (minHeight * 1.0));

    setLocationRelativeTo(null);

    // The count poll always runs; the job-info poll only runs while the job is a pre-notification
    // whose details may still change.
    _updateJobCountTimer.start();
    if (_printJob.isPreNotification())
    {
      _updateJobInfoTimer.start();
    }

    MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this);
    DialogUtils.forceRepaintAfterOpened(this);

    // Done after pack(), because the label's width and height are only real once layout has been
    // performed.
    _userNameText.requestFocus();

    // Size the user details label like the user name label and toggle its bold style.
    _userDetailsText.setPreferredSize(new Dimension(_userNameLabel.getWidth(), _userNameLabel.getHeight()));
    Font f = _userDetailsText.getFont();
    _userDetailsText.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
  }

  // Standard Methods -------------------------------------------------------------------------------------------------

  private void layoutComponents()
  {
    // Components are added top to bottom: banner, job details, the four step panels, then a row
    // holding the apply-to-all checkbox and the buttons.
    MigLayout layout = new MigLayout("insets panel, fill");
    setLayout(layout);

    DialogBannerPanel banner = UserClientUtils.getStandardDialogBanner(
        format("title"),
        format("description"),
        _clientConfig.getServerGlobalConfig()
    );
    add(banner, "north");

    // Build the standard print job details panel
    _printJobDetailsPanel = new PrintJobDetailsPanel();
    _printJobDetailsPanel.displayJobDetails(_printJob);
    add(_printJobDetailsPanel, "growx, wrap");

    // Build other panels
    add(buildUserPanel(), "growx, wrap");
    add(buildAccountPanel(), "growx, wrap");
    add(buildAdjustmentsPanel(), "growx, wrap");
    add(buildOptionsPanel(), "growx, wrap");

    _applyToAllInQueue = new JCheckBox();
    // The label starts with a count of 1 and is rewritten with the real count by
    // fetchUpdatedJobCount.
    _applyToAllInQueue.setText(Messages.getString(getClass(), "SelectAccount.apply-to-all-in-queue", "1"));
    add(_applyToAllInQueue, "split, gaptop 5, growx");

    _printButton = new JButton(format("print"));
    add(_printButton, "split, gaptop 5, tag ok");
    _printButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        printButtonPressed();
      }
    });

    _cancelButton = new JButton(format("cancel"));
    _cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        cancelButtonPressed();
      }
    });
    add(_cancelButton, "gaptop 5, tag cancel");
  }

  private JPanel buildUserPanel()
  {
    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createTitledBorder("1. " + format("step-user")));
    // The first column is fixed at 110lp and right-aligned, matching the label column of the
    // account and adjustment panels so the steps line up.
    MigLayout layout = new MigLayout("fillx", "[grow 0, shrink 0, 110lp, right][grow 0.6][grow 0]");
    p.setLayout(layout);

    // First row
    _userNameLabel = new JLabel(format("username-or-id"));
    p.add(_userNameLabel, "");
    _userNameText = new JTextField("");
    p.add(_userNameText, "growx");
    _verifyUserButton = new JButton(format("verify-user"));
    p.add(_verifyUserButton, "wrap");

    // Second Row
    p.add(new JLabel(""), "");
    _userDetailsText = new JLabel("");
    p.add(_userDetailsText, "span, height pref!, growx, width 100px::");

    ///
    /// LISTENERS
    ///
    _userNameText.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        // Any change to the text invalidates an earlier verification, so print is refused until
        // the new name is checked.
        _verifiedUserName = null;
        _hasCurrentUserNameBeenTested = false;
        // The verify button is enabled only while the field holds non-blank text.
        _verifyUserButton.setEnabled(_userNameText.getText().trim().length() > 0);
        _userDetailsText.setText("");
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        insertUpdate(e);
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        insertUpdate(e);
      }
    });

    _userNameText.addFocusListener(new FocusAdapter()
    {
      @Override
      public void focusLost(FocusEvent e)
      {
        // Verifies automatically when the user tabs away, unless this exact text has already been
        // checked.
        if (!_hasCurrentUserNameBeenTested && _userNameText.getText().trim().length() > 0)
        {
          verifyUserPressed();
        }
      }
    });

    _userNameText.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        super.keyPressed(e);
        // Enter triggers verification only for text that has not yet been tested, matching the
        // focus-loss rule.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && !_hasCurrentUserNameBeenTested && _userNameText.getText().trim().length() > 0)
        {
          verifyUserPressed();
        }
      }
    });

    _verifyUserButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        verifyUserPressed();
      }
    });

    ///
    /// INITIAL STATES
    ///
    _verifyUserButton.setEnabled(false);

    return p;
  }

  private JPanel buildAccountPanel()
  {
    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createTitledBorder("2. " + format("step-account")));
    MigLayout layout = new MigLayout("fillx", "[110lp, right][grow]");
    p.setLayout(layout);

    p.add(new JLabel(format("select-account")), "");
    _accountListCombo = new JComboBox();
    _accountListCombo.setEnabled(false);
    p.add(_accountListCombo, "growx, wrap");

    p.add(new JLabel(format("account-pin-code")), "");
    _accountCodeText = new JTextField();
    p.add(_accountCodeText, "width 120lp, wrap");

    ///
    /// LOAD ACCOUNTS AND CHARGE RATES
    ///
    loadChargeRates();
    // An empty user name is passed, so the list is not filtered by a verified user.
    loadAccountList("");

    _accountListCombo.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The PIN field is usable only while the prompt entry is selected. Picking a real account
        // disables it, because the account id takes precedence in printButtonPressed.
        _accountCodeText.setEnabled(_accountListCombo.getSelectedIndex() == 0);
      }
    });

    return p;
  }

  private JPanel buildAdjustmentsPanel()
  {
    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createTitledBorder("3. " + format("step-adjustments")));
    MigLayout layout = new MigLayout("fillx", "[110lp, right][][grow][][grow][][grow]");
    p.setLayout(layout);

    p.add(new JLabel(format("predefined-adjustments")), "aligny top, gaptop 4px");
    _adjustmentList = new CheckBoxList();
    _adjustmentList.setVisibleRowCount(4);
    JScrollPane scrollPane = new JScrollPane(_adjustmentList);
    // The list spans the remaining six columns, which hold the three custom amount fields and
    // their labels on the next row.
    p.add(scrollPane, "span 6, growx, growy, wrap");

    p.add(new JLabel(format("custom-adjustments")), "");

    // Each custom field starts at zero, formatted to two decimal places; a zero amount adds no
    // rate when printing.
    _adjustmentPerPage = new JTextField(Formatter.formatNumber(0.0, 2, null));
    _adjustmentPerPage.setHorizontalAlignment(JTextField.RIGHT);
    p.add(_adjustmentPerPage, "width 70lp");
    p.add(new JLabel(format("adjust-per-page")), "");

    _adjustmentPerCopy = new JTextField(Formatter.formatNumber(0.0, 2, null));
    _adjustmentPerCopy.setHorizontalAlignment(JTextField.RIGHT);
    p.add(_adjustmentPerCopy, "width 70lp");
    p.add(new JLabel(format("adjust-per-copy")), "");

    _adjustmentPerJob = new JTextField(Formatter.formatNumber(0.0, 2, null));
    _adjustmentPerJob.setHorizontalAlignment(JTextField.RIGHT);
    p.add(_adjustmentPerJob, "width 70lp");
    p.add(new JLabel(format("adjust-per-job")), "wrap");

    return p;
  }

  private JPanel buildOptionsPanel()
  {
    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createTitledBorder("4. " + format("step-options")));
    MigLayout layout = new MigLayout("fillx");
    p.setLayout(layout);

    _commentsText = new JTextField("");
    p.add(_commentsText, "growx");

    return p;
  }


  // Events -----------------------------------------------------------------------------------------------------------

  private void loadAccountList(final String username)
  {
    // A single placeholder entry is shown while the fetch runs, and the combo stays disabled until
    // finished installs the real model.
    _accountListCombo.setModel(new DefaultComboBoxModel(
        new Object[] { Messages.getString(this.getClass(), "SelectAccount.fetching-accounts") }));

    SwingWorker worker = new SwingWorker()
    {
      // Filled in construct and read in finished; volatile so the list written in construct is
      // visible when finished reads it.
      private volatile List<ClientAccount> _accounts;

      @Override
      public Object construct()
      {
        // Copied into a new ArrayList so that disabled entries can be removed and the personal
        // entry added without touching the list the cache returned.
        _accounts = new ArrayList<ClientAccount>(ClientAccountCache.getInstance().getUserAccounts(
            _printJob, username, ManagerModeDialog.this));

        // Purge any disabled accounts
        Iterator<ClientAccount> iterator = _accounts.iterator();
        while (iterator.hasNext())
        {
          ClientAccount acct = iterator.next();
          if (acct.isDisabled())
          {
            iterator.remove();
          }
        }

        return null;
      }

      public void finished()
      {
        // Add Personal account to top of list
        ClientAccount personal = new ClientAccount(-1L);
        personal.setParentName(format("users-personal-account"));
        personal.setComments(AccountCommentOption.COMMENT_OPTIONAL);
        personal.setInvoicing(AccountInvoiceOption.NEVER_INVOICE);
        _accounts.add(0, personal);

        DefaultComboBoxModel model;

        // Account list
        model = new DefaultComboBoxModel(_accounts.toArray());
        // The prompt goes in at index 0, which shifts every account down by one;
        // printButtonPressed and the PIN-field listener depend on this offset.
        model.insertElementAt(format("select-account-from-list"), 0);
        _accountListCombo.setModel(model);

        // If there is only one account then just select it - convenience case
        if (_accounts.size() == 1)
        {
          // Size 1 means the server returned no enabled accounts, so only the personal entry
          // exists and is selected at index 1.
          _accountListCombo.setSelectedIndex(1);
        }
        else
        {
          // There is more than one account so select the configured default select account.
          // The default is to select nothing.
          _accountListCombo.setSelectedIndex(0);
          final String defaultSelectedAccount = _clientConfig.getDefaultSelectedAccount();
          if (StringUtils.isNotBlank(defaultSelectedAccount))
          {
            // Matching is case-insensitive on display name, and the loop does not stop at the
            // first hit, so when several names match, the last one is selected.
            for (ClientAccount account : _accounts)
            {
              if (account.getDisplayName().equalsIgnoreCase(defaultSelectedAccount))
              {
                _accountListCombo.setSelectedItem(account);
              }
            }
          }
        }

        _accountListCombo.setEnabled(true);

        // Re-pack the dialog if the loaded account names need more width than it currently has.
        Dimension preferedSize = getPreferredSize();
        Dimension size = getSize();
        // Only grows the dialog: pack() runs just when the preferred width now exceeds the current
        // width.
        if (size.getWidth() < preferedSize.getWidth())
        {
          pack();
          if (logger.isDebugEnabled())
          {
            logger.debug("Resized to fit large account names. Before: " + size + ", After: " + getSize());
          }
        }
      }
    };
    worker.start();
  }

  private void loadChargeRates()
  {
    SwingWorker<List<ChargeRate>> worker = new SwingWorker<List<ChargeRate>>()
    {
      @Override
      public List<ChargeRate> construct()
      {
        return _serverConnection.getChargeRates(_printJob);
      }

      public void finished()
      {
        List<ChargeRate> chargeRates = getValue();
        // An empty result shows an explanatory message in the list instead of leaving it blank.
        if (chargeRates.size() == 0)
        {
          _adjustmentList.setEmptyMessage(format("no-standard-rates-defined"));
        }
        else
        {
          // Each ChargeRate becomes a check-box entry; the ticked ones are read back by
          // printButtonPressed through getSelectedValues.
          _adjustmentList.setListData(chargeRates.toArray(new Object[chargeRates.size()]));
        }
      }
    };
    worker.start();
  }


  protected void verifyUserPressed()
  {
    // Clear the verified user name until verification has finished, so that pressing print
    // before then reports an error.
    _verifiedUserName = null;
    // Marked as tested before the blank check, so a failed or empty attempt is not retried
    // automatically until the text changes.
    _hasCurrentUserNameBeenTested = true;

    String userNameOrId = StringUtils.trimToEmpty(_userNameText.getText());
    if (StringUtils.isBlank(userNameOrId))
    {
      displayErrorDialog(format("error-no-username"));
      _userNameText.requestFocus();
      return;
    }

    try
    {
      // The server lookup runs inline with a wait cursor, and the finally block restores the
      // normal cursor even if the call throws.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // Call server to verify user and obtain complete user details
      final UserDetails user = _serverConnection.getUserDetails(userNameOrId, true);
      if (user == null)
      {
        // An unknown user leaves _verifiedUserName null, so print stays blocked, and focus returns
        // to the name field for correction.
        String txt = format("unknown-user", userNameOrId);
        _userDetailsText.setText(txt);
        _userDetailsText.setForeground(Color.red);

        // Highlight username field for further editing
        _userNameText.requestFocus();
        _userNameText.setSelectionStart(0);
        _userNameText.setSelectionEnd(_userDetailsText.getText().length());
      }
      else
      {
        String details;
        // Shows the full name with the login name in brackets when a full name exists, otherwise
        // only the login name.
        if (StringUtils.isNotBlank(user.getFullName()))
        {
          details = format("verified") + " - " + user.getFullName() + " (" + user.getUserName() + ")";
        }
        else
        {
          details = format("verified") + " - " + user.getUserName();
        }
        _userDetailsText.setText(details);
        _userDetailsText.setForeground(new Color(0x7E40));

        // The server's user name is stored rather than the typed text, so an ID entered in the
        // field is resolved to the actual account name.
        _verifiedUserName = user.getUserName();
      }

    }
    finally
    {
      setCursor(Cursor.getDefaultCursor());
    }
  }

  protected void printButtonPressed()
  {
    ClientPopupInfo popupInfo = new ClientPopupInfo();
    popupInfo.setChargeToAccountType(ChargeToAccountType.ManagerPrint);

    // Validation runs in a fixed order (user, then account, then the three custom amounts); the
    // first failure shows an error, moves focus and returns without contacting the server.
    if (StringUtils.isBlank(_verifiedUserName))
    {
      displayErrorDialog(format("err-no-valid-user-entered"));
      _userNameText.requestFocus();
      return;
    }
    popupInfo.setUserName(_verifiedUserName);

    // Any index above 0 is a real account and sends its id; index 0 falls back to the PIN text,
    // and a blank PIN is an error.
    if (_accountListCombo.getSelectedIndex() > 0)
    {
      ClientAccount acct = (ClientAccount) _accountListCombo.getSelectedItem();
      popupInfo.setAccountId(acct.getAccountId());
    }
    else
    {
      String accountPinCode = StringUtils.trimToNull(_accountCodeText.getText());
      if (accountPinCode == null)
      {
        displayErrorDialog(format("err-no-account-selected"));
        return;
      }
      else
      {
        popupInfo.setAccountPin(accountPinCode);
      }
    }

    // Ticked predefined rates come first; custom rates are appended to the same list below.
    Object[] rateObjs = _adjustmentList.getSelectedValues();
    List<ChargeRate> rates = new ArrayList<ChargeRate>();
    for (Object o : rateObjs)
    {
      rates.add((ChargeRate) o);
    }
    popupInfo.setChargeRates(rates);

    Double d;

    // Per Page
    d = parseAdjustmentAmount(_adjustmentPerPage.getText());
    if (d == null)
    {
      displayErrorDialog(format("err-invalid-per-page"));
      _adjustmentPerPage.requestFocus();
      return;
    }
    if (d != 0)
    {
      rates.add(new ChargeRate("Custom", d,
          Formatter.formatNumber(d, 2, null),
          ChargeRate.ChargeRateType.PerPage));
    }

    // Per Copy
    d = parseAdjustmentAmount(_adjustmentPerCopy.getText());
    if (d == null)
    {
      displayErrorDialog(format("err-invalid-per-copy"));
      _adjustmentPerCopy.requestFocus();
      return;
    }
    if (d != 0)
    {
      rates.add(new ChargeRate("Custom", d,
          Formatter.formatNumber(d, 2, null),
          ChargeRate.ChargeRateType.PerCopy));
    }

    // Per Job
    d = parseAdjustmentAmount(_adjustmentPerJob.getText());
    if (d == null)
    {
      displayErrorDialog(format("err-invalid-per-job"));
      _adjustmentPerJob.requestFocus();
      return;
    }
    if (d != 0)
    {
      rates.add(new ChargeRate("Custom", d,
          Formatter.formatNumber(d, 2, null),
          ChargeRate.ChargeRateType.PerJob));
    }

    popupInfo.setChargeToAccountType(ChargeToAccountType.ManagerPrint);

    popupInfo.setComment(_commentsText.getText());

    // The same flag chooses between updating every pending job and updating this job only.
    boolean applyToAll = _applyToAllInQueue.isSelected();

    ClientJobUpdateResponse status;
    if (applyToAll)
    {
      status = _serverConnection.updateAllPendingPrintJobs(_printJob, false, popupInfo);
    }
    else
    {
      status = _serverConnection.updatePendingPrintJob(_printJob, false, popupInfo);
    }

    // On success the dialog closes. On failure the server's message is shown, and the dialog stays
    // open for another attempt only when the response allows a retry.
    if (status.isSuccess())
    {
      closeAccountDialog();
    }
    else
    {
      displayErrorDialog(status.getErrorMessage());
      if (!status.isAllowRetry())
      {
        closeAccountDialog();
      }
    }
  }

  private Double parseAdjustmentAmount(String text)
  {
    // Blank or null input counts as zero, so leaving a custom field empty is not an error.
    text = StringUtils.trimToNull(text);
    if (text == null)
    {
      return 0.0d;
    }

    // Strip off any currency symbols
    text = text.replace("$", "");
    text = text.replace("\u00A3", "");
    text = text.replace("\u00A4", "");
    text = text.replace("\u00A5", "");
    text = text.replace("\u20AC", "");
    text = text.replace("\u20A3", "");

    // Can not add percentage adjustments so verify that the string does not contain '%'
    if (text.contains("%"))
    {
      logger.debug("Invalid adjustment amount: " + text);
      return null;
    }

    try
    {
      // A parse failure is caught and turned into null, so callers only have to check for null
      // rather than handle exceptions.
      return Formatter.parseDouble(text, null);
    }
    catch (NumberFormatException nfe)
    {
      logger.debug("Invalid adjustment amount: " + nfe);
      return null;
    }
  }

  /**
   * Also run when the window is closed, so closing the dialog cancels the job rather than leaving
   * it held. The server's result is not checked before closing.
   */
  protected void cancelButtonPressed()
  {
    try
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      boolean applyToAll = _applyToAllInQueue.isSelected();

      // When apply-to-all is ticked, every pending job is cancelled, not just this one.
      _serverConnection.cancelPendingPrintJob(_printJob, applyToAll);
      closeAccountDialog();
    }
    finally
    {
      setCursor(Cursor.getDefaultCursor());
    }
  }

  private void closeAccountDialog()
  {
    // Set before the timers stop, so any worker that finishes afterwards sees the flag and does
    // not restart them.
    _dialogClosed = true;
    _updateJobCountTimer.stop();
    _updateJobInfoTimer.stop();
    setVisible(false);
  }

  /**
   * Updates the number of held jobs -- the number displayed is used when the "do this for all following jobs" is checked.
   */
  protected void fetchUpdatedJobCount()
  {
    // Stopped while the request runs and restarted in finished, so polls never overlap.
    _updateJobCountTimer.stop();

    SwingWorker worker = new SwingWorker()
    {
      @Override
      public Object construct()
      {
        int newJobCount = _serverConnection.getPendingPrintJobCount();
        // When the count differs from the stored one, the delay is set to 4000 ms. finished then
        // adds 2000, so the next poll comes after about 6 seconds.
        if (newJobCount != _jobsInQueue)
        {
          // The job count changed, so reset the polling delay to a shorter interval.
          _updateJobCountTimer.setDelay(4000);
          _updateJobCountTimer.setInitialDelay(4000);

          // Written here and read in finished to build the checkbox label.
          _jobsInQueue = newJobCount;
        }
        return null;
      }

      public void finished()
      {
        // Update the "applyToAll" checkbox text
        String jobs = String.valueOf(_jobsInQueue);
        _applyToAllInQueue.setText(Messages.getString(this.getClass(), "SelectAccount.apply-to-all-in-queue", jobs));

        // Restart the time for the next update
        if (!_dialogClosed)
        {
          _updateJobCountTimer.start();
        }

        // Increase the amount of time we wait before checking for another job.
        // Only check every 20 seconds at worst.
        int newDelay = Math.min(_updateJobCountTimer.getDelay() + 2000, 20000);
        _updateJobCountTimer.setDelay(newDelay);
        _updateJobCountTimer.setInitialDelay(newDelay);
      }
    };
    worker.start();
  }

  /**
   * Fetches the updated job info from the server and redisplays the job details.
   * <p/>
   * The update is scheduled to run again while the job is still a pre-notification.
   */
  private void fetchUpdatedJobInfo()
  {
    _updateJobInfoTimer.stop();

    SwingWorker worker = new SwingWorker()
    {
      @Override
      public Object construct()
      {
        // Update job values
        _serverConnection.getUpdatedPrintJobInfo(_printJob);
        return null;
      }

      public void finished()
      {
        _printJobDetailsPanel.displayJobDetails(_printJob);

        // Polling continues only while the dialog is open and the job is still a pre-notification;
        // once either stops being true, the timer stays stopped.
        if (!_dialogClosed && _printJob.isPreNotification())
        {
          // Reschedule the timer with a growing delay, at most 10 seconds.
          int newDelay = Math.min(_updateJobInfoTimer.getDelay() + 1000, 10000);
          _updateJobInfoTimer.setInitialDelay(newDelay);
          _updateJobInfoTimer.setDelay(newDelay);

          _updateJobInfoTimer.start();
        }
      }
    };
    worker.start();
  }

  // Helper Methods ---------------------------------------------------------------------------------------------------

  private void displayErrorDialog(String msg)
  {
    // Every validation and server error goes through here, under one shared error title.
    DialogUtils.showInformationMessageDialog(this, Messages.getString(this.getClass(), "SelectAccount.error"), msg);
  }

  /**
   * Lets the caller, after this modal dialog returns, tell whether the print or cancel choice
   * covered every pending job.
   */
  public boolean selectionAppliedToAllJobs()
  {
    return _applyToAllInQueue.isSelected();
  }

  private static String format(String key, String... args)
  {
    // Every key used in this dialog is prefixed with "ManagerModeDialog." and resolved through the
    // AuthDialog message bundle, with args filled into the message.
    key = "ManagerModeDialog." + key;
    return Messages.getString(AuthDialog.class, key, args);
  }


}
