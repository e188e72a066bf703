/*
 * Shows a modal dialog that lets the user choose an account, an optional comment, an invoice flag
 * and a charge rate for a pending print job, then submits the choice or cancels the job through
 * the server connection. The constructor builds the layout, restores the remembered tab and
 * comment, and starts loading data. Account lists, preferred and recent account ids and charge
 * rates arrive through SwingWorker tasks that fill the components when they finish. Two timers
 * poll the server, one for the pending job count and one for job details while the job is a
 * pre-notification. Both back off after each poll and stop when the dialog closes.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.client.uit.accounts.AccountIdListModel;
import biz.brarorex.pcng.client.uit.accounts.AccountList;
import biz.brarorex.pcng.client.uit.accounts.PreferredList;
import biz.brarorex.pcng.client.uit.accounts.RecentList;
import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientJobUpdateResponse;
import biz.brarorex.pcng.common.ClientPopupInfo;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.ClientPrintPopupConfig;
import biz.brarorex.pcng.util.NumberUtils;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;
import biz.brarorex.pcng.util.swing.DialogUtils;
import biz.brarorex.pcng.util.swing.EnhancedTextField;
import biz.brarorex.pcng.util.swing.SwingWorker;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modal account picker for one print job. After it is hidden, the caller can ask
 * selectionAppliedToAllJobs whether the choice or the cancel covered every pending job.
 */
public class AdvancedAccountDialog extends JDialog {

    private static final Log logger = LogFactory.getLog(AdvancedAccountDialog.class);

    /**
     * Tab indices follow the order in which layoutComponents adds the three lists.
     * getSelectedAccount and the default-tab logic rely on that order.
     */
    private static final int ACCOUNT_LIST_IDX = 0;

    private static final int PREF_LIST_IDX = 1;

    private static final int RECENT_LIST_IDX = 2;

    private static final int COMMENT_MAX_LENGTH = 255;

    /**
     * Id of the synthetic personal account that loadData appends to the list. okButtonPressed
     * submits it as account id 0 with the PersonalAccount charge type.
     */
    private static final long PERSONAL_ACCOUNT_ID = -1;

    /**
     * Static, so every dialog opened later in the same JVM reopens on the tab last chosen. A value
     * of -1 means no dialog has chosen a tab yet, and the server's default tab is used.
     */
    private static int s_lastSelectedTab = -1;

    /**
     * Comment restored into a new dialog when s_rememberLastComment is set. okButtonPressed stores
     * it, or clears it to "" when the remember box is unticked.
     */
    private static String s_lastComment = "";

    private static Boolean s_rememberLastComment = false;

    private ServerConnection _serverConnection;

    private ClientPrintJob _printJob;

    private ClientPrintPopupConfig _printJobConfig;

    private UserClientConfig _clientConfig;

    private AccountIdListModel _preferredAccounts;

    /**
     * Set only by the change listener that loadData attaches to _preferredAccounts. When it is
     * true the model exists and savePreferredAccounts sends it to the server.
     */
    private boolean _preferredAccountsHasChanged = false;

    private AccountList _accountList;

    private PreferredList _prefList;

    private RecentList _recentList;

    private JButton _okButton;

    private JButton _cancelButton;

    private JCheckBox _applyToAllInQueue;

    private JComboBox _chargeRateComboBox;

    private JTextField _commentTextField;

    private PrintJobDetailsPanel _printJobDetailsPanel;

    private JTabbedPane _tabbedPane;

    private JCheckBox _invoiceOption;

    private JCheckBox _rememberCommentCheckbox;

    private DialogBannerPanel _dialogBannerPanel;

    /**
     * Starts at 1 to match the "1" shown in the apply-to-all label until the first poll returns.
     */
    private int _jobsInQueue = 1;

    /**
     * Set once the dialog has been closed, so a poll still in flight does not schedule another.
     */
    private boolean _closed = false;

    /**
     * Starts as the server config value. loadChargeRates clears it when the server returns no
     * rates, so only the default rate can be chosen and nothing rejects it.
     */
    private boolean _userMustSelectChargeRate = false;

    /**
     * This timer is used to refresh the print job details display while the job is a pre-notification.
     */
    private final Timer _updateJobInfoTimer = new Timer(1000, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            fetchUpdatedJobInfo();
        }
    });

    /**
     * This timer is used to update the number of pending jobs in the queue. 
     */
    private final Timer _updateJobCountTimer = new Timer(2000, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            fetchUpdatedJobCount();
        }
    });

    public AdvancedAccountDialog(JFrame owner, UserClientConfig clientConfig, ServerConnection serverConnection,
            final ClientPrintJob printJob, ClientPrintPopupConfig printJobConfig) {
        // Modal dialog: setVisible(true) blocks the caller until closeAccountDialog hides it.
        super(owner, true);
        logger.debug("Loading advanced account dialog");

        DialogUtils.setAlwaysOnTop(this, true);
        toFront();

        _serverConnection = serverConnection;
        _printJob = printJob;
        _printJobConfig = printJobConfig;
        _clientConfig = clientConfig;

        boolean showCode = clientConfig.getServerGlobalConfig().isPinVisible();

        _accountList = new AccountList(showCode);
        _prefList = new PreferredList(showCode);
        _recentList = new RecentList(showCode);
        _commentTextField = new EnhancedTextField(COMMENT_MAX_LENGTH);
        _tabbedPane = new JTabbedPane();
        _invoiceOption = new JCheckBox(Messages.getString(getClass(), "AdvancedAccountDialog.SHOW_ON_INVOICE"));
        _chargeRateComboBox = new JComboBox();
        _rememberCommentCheckbox = getRememberCommentCheckbox();
        _printJobDetailsPanel = new PrintJobDetailsPanel();

        // One listener serves all three lists, because any selection change must refresh the
        // comment and invoice controls.
        SelectionListener selectionListener = new SelectionListener();
        _accountList.addListSelectionListener(selectionListener);
        _prefList.addListSelectionListener(selectionListener);
        _recentList.addListSelectionListener(selectionListener);

        // Read before the charge rates load, because loadChargeRates decides from this flag
        // whether to insert the prompt entry at index 0.
        _userMustSelectChargeRate = printJobConfig.isUserMustSelectChargeRate();

        layoutComponents();

        // Each tab switch is remembered statically, and the controls are refreshed for the
        // selected row of the newly shown list.
        _tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                s_lastSelectedTab = _tabbedPane.getSelectedIndex();
                accountSelectionChange();
            }
        });

        getRootPane().setDefaultButton(getOkButton(this));
        setTitle(Messages.getString(getClass(), "SelectAccount.title"));

        this.doLayout();
        this.pack();

        // The packed size becomes the floor. The resize listener below pushes any smaller size
        // back up to it.
        final int minWidth = (int) getSize().getWidth();
        final int minHeight = (int) getSize().getHeight();

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                setSize(new Dimension(Math.max(minWidth, getWidth()), Math.max(minHeight, getHeight())));
            }
        });
        // Closing the window counts as Cancel, so the pending job, or all pending jobs, are
        // cancelled on the server.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelButtonPressed();
            }
        });

        // Opens larger than the packed minimum. For example, a 500x400 pack opens at 600x560.
        setSize((int) (minWidth * 1.2), (int) (minHeight * 1.4));
        setLocationRelativeTo(null);

        if (s_rememberLastComment) {
            _commentTextField.setText(s_lastComment);
        }

        // Only the first dialog in the process consults the server default. "PREFERRED" and
        // "RECENT" map to their tabs, and any other value, including null, falls back to the
        // all-accounts tab.
        if (s_lastSelectedTab == -1) {
            String tab = clientConfig.getServerGlobalConfig().getDefaultAdvancedTab();
            if ("PREFERRED".equals(tab)) {
                s_lastSelectedTab = PREF_LIST_IDX;
            } else if ("RECENT".equals(tab)) {
                s_lastSelectedTab = RECENT_LIST_IDX;
            } else {
                s_lastSelectedTab = ACCOUNT_LIST_IDX;
            }
        }
        // Selecting a different tab fires the change listener registered above. The lists are
        // still empty at this point, so accountSelectionChange finds no account and changes
        // nothing.
        _tabbedPane.setSelectedIndex(s_lastSelectedTab);

        // On the all-accounts tab focus goes to the list. On the other tabs it goes to the comment
        // field, with its text selected so typing replaces any remembered comment.
        if (_tabbedPane.getSelectedIndex() == ACCOUNT_LIST_IDX) {
            _accountList.requestFocusInWindow();
        } else {
            _commentTextField.requestFocusInWindow();
            _commentTextField.selectAll();
        }

        _printJobDetailsPanel.displayJobDetails(printJob);

        // Loading runs asynchronously, so the dialog can appear before the account lists and
        // charge rates are filled.
        loadData();
        
        // Poll the number of pending jobs, starting every 2 seconds and backing off after each poll.
        _updateJobCountTimer.start();

        // Job details only change while the job is a pre-notification, so the detail poll is not
        // started otherwise.
        if (_printJob.isPreNotification()) {
            _updateJobInfoTimer.start();
        }

        MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this);
        DialogUtils.forceRepaintAfterOpened(this);

    }

    /**
     * Layout the various components in the dialog.
     */
    private void layoutComponents() {

        // Build the tabs of the dialog
        _accountList.setOpaque(false);
        // The add order fixes the tab indices: all accounts 0, preferred 1, recent 2.
        _tabbedPane.add(Messages.getString(getClass(), "AdvancedAccountDialog.ALL_ACCOUNTS"), _accountList);

        _prefList.setOpaque(false);
        _tabbedPane.add(Messages.getString(getClass(), "AdvancedAccountDialog.PREFERRED_LIST"), _prefList);

        _recentList.setOpaque(false);
        _tabbedPane.add(Messages.getString(getClass(), "AdvancedAccountDialog.RECENT"), _recentList);

        // Build up accountPanel layout
        JPanel accountPanel = new JPanel();
        // Six columns: label, gap, field, gap, a growing column, then a right-hand column for the
        // check boxes. The comment field spans columns 3 to 5, and the tabbed pane spans all six
        // in the growing bottom row.
        FormLayout layout = new FormLayout("pref, 2dlu, pref, 2dlu, pref:grow, pref", "pref, 2dlu, pref, 2dlu, pref:grow");

        PanelBuilder builder = new PanelBuilder(layout, accountPanel);
        CellConstraints cc = new CellConstraints();

        builder.setBorder(Borders.createEmptyBorder("4dlu, 4dlu, 4dlu, 4dlu"));
        builder.addLabel(Messages.getString(getClass(), "AdvancedAccountDialog.COMMENT"), cc.xy(1, 1));
        builder.add(_commentTextField, cc.xyw(3, 1, 3));
        // Returns the same check box the constructor already created, because the getter creates
        // it lazily only once.
        builder.add(getRememberCommentCheckbox(), cc.xy(6, 1));
        builder.addLabel(Messages.getString(getClass(), "AdvancedAccountDialog.ADJUSTMENT"), cc.xy(1, 3));
        builder.add(_chargeRateComboBox, cc.xy(3, 3));
        builder.add(_invoiceOption, cc.xy(6, 3));
        builder.add(_tabbedPane, cc.xyw(1, 5, 6, CellConstraints.FILL, CellConstraints.FILL));

        // Main panel will contain the jobDetailsPanel and the accountPanel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(_printJobDetailsPanel, BorderLayout.NORTH);
        mainPanel.add(accountPanel, BorderLayout.CENTER);

        // content pane will contain the banner, mainPanel and buttons
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(getDialogBannerPanel(), BorderLayout.NORTH);
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        setContentPane(contentPanel);
    }

    /**
     * The apply-to-all check box sits at grid x 0 with weightx 1, so it takes all spare width and
     * pushes OK and Cancel to the right edge.
     */
    private JPanel getButtonPanel() {

        GridBagConstraints applyToAllConstraints = new GridBagConstraints();
        applyToAllConstraints.gridx = 0;
        applyToAllConstraints.weightx = 1D;
        applyToAllConstraints.anchor = GridBagConstraints.WEST;
        applyToAllConstraints.insets = new Insets(0, 5, 0, 0);
        applyToAllConstraints.gridy = 0;

        GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
        cancelButtonConstraints.insets = new Insets(5, 3, 5, 5);
        cancelButtonConstraints.gridy = 0;
        cancelButtonConstraints.gridx = 2;

        GridBagConstraints okButtonConstraints = new GridBagConstraints();
        okButtonConstraints.insets = new Insets(5, 5, 5, 2);
        okButtonConstraints.gridy = 0;
        okButtonConstraints.gridx = 1;

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.add(getOkButton(this), okButtonConstraints);
        buttonPanel.add(getCancelButton(), cancelButtonConstraints);
        buttonPanel.add(getApplyToAllInQueue(), applyToAllConstraints);
        return buttonPanel;
    }

    private DialogBannerPanel getDialogBannerPanel() {
        if (_dialogBannerPanel == null) {
            _dialogBannerPanel = UserClientUtils.getStandardDialogBanner(Messages.getString(getClass(), "SelectAccount.title"),
                    Messages.getString(getClass(), "SelectAccount.description"), _clientConfig.getServerGlobalConfig());
        }
        return _dialogBannerPanel;
    }

    /**
     * Built lazily, so the constructor's default-button call and getButtonPanel share one button
     * and one listener.
     */
    private JButton getOkButton(JDialog parent) {
        if (_okButton == null) {
            _okButton = new JButton();
            _okButton.setText(Messages.getString(getClass(), "SelectAccount.print"));
            _okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    try {
                        // The wait cursor is restored in finally, even when okButtonPressed
                        // throws.
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        okButtonPressed();
                    } finally {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            });
        }
        return _okButton;
    }

    private JButton getCancelButton() {
        if (_cancelButton == null) {
            _cancelButton = new JButton();
            _cancelButton.setText(Messages.getString(getClass(), "SelectAccount.cancel"));
            _cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    cancelButtonPressed();
                }
            });
        }
        return _cancelButton;
    }

    /**
     * Built lazily with its state taken from the static flag. Each toggle writes straight back to
     * s_rememberLastComment, so later dialogs start in the same state.
     */
    private JCheckBox getRememberCommentCheckbox() {
        if (_rememberCommentCheckbox == null) {
            _rememberCommentCheckbox = new JCheckBox();
            _rememberCommentCheckbox.setText(Messages.getString(getClass(), "AdvancedAccountDialog.REMEMBER"));
            _rememberCommentCheckbox.setSelected(s_rememberLastComment);
            _rememberCommentCheckbox.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    s_rememberLastComment = _rememberCommentCheckbox.isSelected();
                }
            });
        }
        return _rememberCommentCheckbox;
    }

    private JCheckBox getApplyToAllInQueue() {
        if (_applyToAllInQueue == null) {
            _applyToAllInQueue = new JCheckBox();
            // "1" fills the count in the label until fetchUpdatedJobCount replaces the text with
            // the polled value.
            _applyToAllInQueue.setText(Messages.getString(getClass(), "SelectAccount.apply-to-all-in-queue", "1"));
        }
        return _applyToAllInQueue;
    }

    /**
     * Responds to the ok button being pressed
     */
    protected void okButtonPressed() {
        logger.debug("Print button pressed");

        ClientAccount selectedAccount = getSelectedAccount();

        if (selectedAccount != null && !selectedAccount.isDisabled()) {

            // Only accounts flagged COMMENT_REQUIRED are checked. A comment of spaces alone counts
            // as blank.
            if (selectedAccount.getComments().equals(AccountCommentOption.COMMENT_REQUIRED)
                    && StringUtils.isBlank(_commentTextField.getText())) {
                displayErrorDialog(Messages.getString(getClass(), "AdvancedAccountDialog.COMMENT_REQUIRED"));
                _commentTextField.requestFocusInWindow();
                return;
            }

            // Preferred-list edits are saved before the job update, so they persist even if the
            // update then fails.
            savePreferredAccounts();

            ClientPopupInfo popupInfo = new ClientPopupInfo();

            // The comment is cut to 255 characters first and then trimmed. A 300-character entry
            // ending in spaces can therefore end up shorter than 255. Accounts with NO_COMMENT
            // send no comment at all.
            if (!getSelectedAccount().getComments().equals(AccountCommentOption.NO_COMMENT)) {
                popupInfo.setComment(StringUtils.left(_commentTextField.getText(), COMMENT_MAX_LENGTH));
                popupInfo.setComment(StringUtils.trimToEmpty(popupInfo.getComment()));
            }

            popupInfo.setInvoice(_invoiceOption.isSelected());

            long accountID = getSelectedAccount().getAccountId();

            // The synthetic personal entry is sent as account 0 with the PersonalAccount type.
            // Every other id is sent unchanged as an AccountFromList.
            if (accountID == PERSONAL_ACCOUNT_ID) {
                popupInfo.setChargeToAccountType(ChargeToAccountType.PersonalAccount);
                accountID = 0;
            } else {
                popupInfo.setChargeToAccountType(ChargeToAccountType.AccountFromList);
            }

            popupInfo.setAccountId(accountID);

            // When a choice is required, index 0 holds the prompt string rather than a ChargeRate,
            // so leaving it selected is rejected before any cast.
            if (_userMustSelectChargeRate && _chargeRateComboBox.getSelectedIndex() == 0) {
                displayErrorDialog(Messages.getString(getClass(), "AdvancedAccountDialog.ADJUSTMENT_REQUIRED"));
                return;
            } else {
                // With no rate selected, for example before the rates have loaded, getSelectedItem
                // returns null and no charge rates are set.
                ChargeRate cr = (ChargeRate) _chargeRateComboBox.getSelectedItem();

                if (cr != null) {
                    ArrayList<ChargeRate> rates = new ArrayList<ChargeRate>();
                    rates.add(cr);
                    popupInfo.setChargeRates(rates);
                }
            }

            boolean applyToAll = _applyToAllInQueue.isSelected();

            ClientJobUpdateResponse status;

            if (applyToAll) {
                status = _serverConnection.updateAllPendingPrintJobs(_printJob, false, popupInfo);
            } else {
                status = _serverConnection.updatePendingPrintJob(_printJob, false, popupInfo);
            }

            // On failure the dialog stays open only when the server allows a retry. Otherwise it
            // closes after showing the error.
            if (status.isSuccess()) {
                closeAccountDialog();
            } else {
                displayErrorDialog(status.getErrorMessage());

                if (!status.isAllowRetry()) {
                    closeAccountDialog();
                }
            }

            // Runs whether or not the dialog closed, so a failed, retryable attempt still records
            // the comment.
            if (_rememberCommentCheckbox.isSelected()) {
                s_lastComment = _commentTextField.getText();
            } else {
                s_lastComment = "";
            }
            return;

        }

        displayErrorDialog(Messages.getString(getClass(), "AdvancedAccountDialog.NO_ACCOUNT_SELECTED"));
    }

    private void displayErrorDialog(String msg) {
        DialogUtils.showInformationMessageDialog(this, Messages.getString(getClass(), "SelectAccount.error"), msg);
    }

    /**
     * Sends the preferred ids as the model's string form, and only after a change reported by the
     * model's listener.
     */
    private void savePreferredAccounts() {

        if (_preferredAccountsHasChanged) {

            logger.debug("Preferred account has changed so submitting this to the server");
            _serverConnection.setUsersPreferredAccounts(_printJob, _preferredAccounts.toString());

        }

    }

    /**
     * Responds to the cancel button being pressed
     */
    protected void cancelButtonPressed() {
        logger.debug("Cancel button pressed");
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            savePreferredAccounts();
            boolean applyToAll = _applyToAllInQueue.isSelected();
            _serverConnection.cancelPendingPrintJob(_printJob, applyToAll);
            closeAccountDialog();
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Stops the update timers and hides the account dialog.
     */
    private void closeAccountDialog() {
        // Set before the timers stop, so any poll already running sees it in its finished step and
        // does not restart its timer.
        _closed = true;
        _updateJobCountTimer.stop();
        _updateJobInfoTimer.stop();
        setVisible(false);
    }

    /**
     * Respond to a change in the selection of the account
     */
    protected void accountSelectionChange() {

        ClientAccount ca = getSelectedAccount();

        if (ca != null) {

            // A disabled account disables both controls and clears the invoice flag.
            // okButtonPressed rejects such an account anyway.
            if (ca.isDisabled()) {

                _commentTextField.setEnabled(false);
                _invoiceOption.setEnabled(false);
                _invoiceOption.setSelected(false);

            } else {

                _commentTextField.setEnabled(!ca.getComments().equals(AccountCommentOption.NO_COMMENT));

                AccountInvoiceOption invoiceOption = ca.getInvoicing();

                // NEVER and ALWAYS lock the box off or on. The two USER_CHOICE values leave it
                // editable with that starting state. Any other value leaves the box unchanged.
                if (invoiceOption.equals(AccountInvoiceOption.NEVER_INVOICE)) {
                    _invoiceOption.setEnabled(false);
                    _invoiceOption.setSelected(false);
                } else if (invoiceOption.equals(AccountInvoiceOption.ALWAYS_INVOICE)) {
                    _invoiceOption.setEnabled(false);
                    _invoiceOption.setSelected(true);
                } else if (invoiceOption.equals(AccountInvoiceOption.USER_CHOICE_ON)) {
                    _invoiceOption.setEnabled(true);
                    _invoiceOption.setSelected(true);
                } else if (invoiceOption.equals(AccountInvoiceOption.USER_CHOICE_OFF)) {
                    _invoiceOption.setEnabled(true);
                    _invoiceOption.setSelected(false);
                }

            }

        }

    }

    /**
     * Listener for account selection events
     */
    private class SelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events fired during a drag selection are skipped, so the controls
            // refresh once, when the selection settles.
            if (!e.getValueIsAdjusting()) {
                accountSelectionChange();
            }
        }

    }

    private ClientAccount getSelectedAccount() {
        // Need to work out which tab is active and get the selected row accordingly
        ClientAccount ca = null;

        // Reads from the list on the visible tab only. Any other index, such as -1 when no tab is
        // selected, gives null.
        if (_tabbedPane.getSelectedIndex() == ACCOUNT_LIST_IDX) {
            ca = _accountList.getSelectedAccount();
        } else if (_tabbedPane.getSelectedIndex() == PREF_LIST_IDX) {
            ca = _prefList.getSelectedAccount();
        } else if (_tabbedPane.getSelectedIndex() == RECENT_LIST_IDX) {
            ca = _recentList.getSelectedAccount();
        }

        return ca;
    }

    /**
     * Lets the caller tell, after the dialog closes, whether the action covered every pending job.
     */
    public boolean selectionAppliedToAllJobs() {
        return _applyToAllInQueue.isSelected();
    }

    private void loadData() {

        // construct gathers the accounts and the preferred and recent ids from the server.
        // finished then loads them into the three lists and applies the default selection. The
        // fields are volatile because they pass data from one step to the next.
        SwingWorker<Object> worker = new SwingWorker<Object>() {

            private volatile List<ClientAccount> _accounts;

            private volatile List<Long> _recentAccounts;

            public Object construct() {

                ClientAccountCache cac = ClientAccountCache.getInstance();

                // Copied into a new list so the personal entry can be appended without touching
                // the list the cache returned.
                _accounts = new ArrayList<ClientAccount>(cac.getUserAccounts(_printJob, _clientConfig.getDisplayUserName(),
                        AdvancedAccountDialog.this));

                // The personal entry takes optional comments and is never invoiced.
                if (_printJobConfig.isCanChargeToPersonalAccount()) {
                    ClientAccount personal = new ClientAccount(PERSONAL_ACCOUNT_ID);
                    personal.setParentName(Messages.getString(getClass(), "AdvancedAccountDialog.PERSONAL_ACCOUNT"));
                    personal.setComments(AccountCommentOption.COMMENT_OPTIONAL);
                    personal.setInvoicing(AccountInvoiceOption.NEVER_INVOICE);
                    _accounts.add(personal);
                }

                String prefAcc = _serverConnection.getUsersPreferredAccounts(_printJob);
                // _preferredAccounts is assigned here, so savePreferredAccounts only uses it once
                // its change listener, attached just below, has set the flag.
                _preferredAccounts = new AccountIdListModel(prefAcc);
                _preferredAccounts.addChangeListener(new javax.swing.event.ChangeListener() {
                    public void stateChanged(javax.swing.event.ChangeEvent e) {
                        _preferredAccountsHasChanged = true;
                    }
                });

                String recentAccountsList = _serverConnection.getUsersRecentAccounts(_printJob);
                // The server returns recent ids as a comma-separated string, which is split into
                // Long values.
                _recentAccounts = NumberUtils.splitStringToLongList(recentAccountsList, ',');

                return null;
            }

            public void finished() {

                // Charge rates are requested only after the accounts arrive. Until they do, the
                // combo box is empty.
                loadChargeRates();

                _accountList.loadData(_accounts, _preferredAccounts);

                // A default option in the client config takes priority. Only when it is null is
                // the server's default shared account name used, and only if that name is not
                // blank.
                if (_clientConfig.getDefaultSelectedOption() != null) {

                    if (ChargeToAccountType.PersonalAccount.equals(_clientConfig.getDefaultSelectedOption())) {
                        _accountList.selectPersonalAccount();
                    } else if (ChargeToAccountType.AccountFromList.equals(_clientConfig.getDefaultSelectedOption())) {
                        _accountList.selectAccountByName(_clientConfig.getDefaultSelectedAccount());
                    }

                } else {

                    if (StringUtils.isNotBlank(_clientConfig.getServerUserConfig().getDefaultSharedAccountName())) {
                        _accountList.selectAccountByName(_clientConfig.getServerUserConfig().getDefaultSharedAccountName());
                    }

                }

                _prefList.loadData(_accounts, _preferredAccounts);
                _recentList.loadData(_accounts, _recentAccounts);

                // Refreshes the comment and invoice controls for whatever the default selection
                // chose on the visible tab.
                accountSelectionChange();

            }
        };
        worker.start();
    }

    /**
     * Fills the charge-rate combo box once from the server. It runs only when loadData finishes.
     */
    private void loadChargeRates() {
        SwingWorker<Object> worker = new SwingWorker<Object>() {
            private volatile List<ChargeRate> _chargeRates;

            public Object construct() {
                _chargeRates = _serverConnection.getChargeRates(_printJob);
                return null;
            }

            public void finished() {
                // With no rates from the server, only the default rate is offered and the
                // required-choice flag is cleared, so okButtonPressed accepts index 0.
                if (_chargeRates.size() == 0) {
                    // We always need a base rate option.
                    ChargeRate cr = ChargeRate.getDefaultChargeRate();
                    _chargeRateComboBox.addItem(cr);
                    _userMustSelectChargeRate = false;
                } else {
                    if (_userMustSelectChargeRate) {
                        // The prompt string occupies index 0, ahead of the real rates.
                        // okButtonPressed rejects it while _userMustSelectChargeRate is set.
                        _chargeRateComboBox.addItem(Messages.getString(getClass(), "AdvancedAccountDialog.SELECT_CHARGE_RATE"));
                    }
                    for (ChargeRate cr : _chargeRates) {
                        _chargeRateComboBox.addItem(cr);
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * The timer is stopped first so polls never overlap. finished restarts it unless the dialog
     * has closed.
     */
    protected void fetchUpdatedJobCount() {
        _updateJobCountTimer.stop();

        SwingWorker<Object> worker = new SwingWorker<Object>() {

            public Object construct() {

                int newJobCount = _serverConnection.getPendingPrintJobCount();
                
                // A changed count resets the delay to 4000. finished then adds 2000, so the next
                // poll comes 6 seconds later.
                if (newJobCount != _jobsInQueue)  {
                    _updateJobCountTimer.setDelay(4000);
                    _updateJobCountTimer.setInitialDelay(4000);
                    
                    _jobsInQueue = newJobCount;
                }
                
                return null;
            }

            public void finished() {

                String jobs = String.valueOf(_jobsInQueue);
                _applyToAllInQueue.setText(Messages.getString(getClass(), "SelectAccount.apply-to-all-in-queue", jobs));

                // The timer is restarted before the delay grows, so the widened delay applies from
                // the next restart.
                if (!_closed) {
                    _updateJobCountTimer.start();
                }
                
                // Back off the polling interval, up to a maximum of 20 seconds
                int newDelay = Math.min(_updateJobCountTimer.getDelay() + 2000, 20000);
                _updateJobCountTimer.setDelay(newDelay);
                _updateJobCountTimer.setInitialDelay(newDelay);
            }
        };
        worker.start();

    }

    /**
     * Refreshes the details panel from the job after a server call and polls again only while the
     * job is still a pre-notification and the dialog is open.
     */
    private void fetchUpdatedJobInfo() {
        _updateJobInfoTimer.stop();

        SwingWorker<Object> worker = new SwingWorker<Object>() {

            public Object construct() {
                _serverConnection.getUpdatedPrintJobInfo(_printJob);
                return null;
            }

            public void finished() {
                _printJobDetailsPanel.displayJobDetails(_printJob);

                if (!_closed && _printJob.isPreNotification()) {
                    // The delay grows by 1 second per poll, capped at 10: from 1000 it goes 2000,
                    // 3000 and so on up to 10000.
                    int newDelay = Math.min((_updateJobInfoTimer.getDelay() + 1000), 10000);
                    _updateJobInfoTimer.setInitialDelay(newDelay);
                    _updateJobInfoTimer.setDelay(newDelay);
                    _updateJobInfoTimer.start();
                }
            }
        };
        worker.start();

    }

}
