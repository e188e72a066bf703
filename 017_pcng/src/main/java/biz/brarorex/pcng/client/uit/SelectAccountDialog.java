package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientJobUpdateResponse;
import biz.brarorex.pcng.common.ClientPopupInfo;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.ClientPrintPopupConfig;
import biz.brarorex.pcng.util.swing.BrowserLinkLabel;
import biz.brarorex.pcng.util.swing.DialogUtils;
import biz.brarorex.pcng.util.swing.DisabledComboBox;
import biz.brarorex.pcng.util.swing.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectAccountDialog extends javax.swing.JDialog
{
    private static final Log logger = LogFactory.getLog(SelectAccountDialog.class);
    
    private javax.swing.JPanel _contentPanel = null;

    private javax.swing.JPanel _buttonPanel = null;

    private javax.swing.JButton _okButton = null;

    private javax.swing.JButton _cancelButton = null;

    private javax.swing.JPanel _mainPanel = null;

    private javax.swing.JPanel _printOptionPanel = null;

    private javax.swing.JPanel _otherUserAccountPanel = null;

    private javax.swing.JRadioButton _anotherUserAccountOption = null;

    private PrintJobDetailsPanel _printDetailPanel = null;

    private javax.swing.ButtonGroup _accountOptionGroup = null;

    private ServerConnection _serverConnection;

    private ClientPrintJob _printJob;

    private javax.swing.JRadioButton _userAccountOption = null;

    private javax.swing.JPanel _accountWithPinPanel = null;

    private javax.swing.JRadioButton _accountWithPinOption = null;

    private javax.swing.JLabel _accountPinLabel = null;

    private javax.swing.JPasswordField _accountPinTextField = null;

    private javax.swing.JLabel _otherUserLabel = null;

    private javax.swing.JTextField _otherUserTextField = null;

    private javax.swing.JLabel _otherPasswordLabel = null;

    private javax.swing.JPasswordField _otherPasswordTextField = null;

    private UserClientConfig _userClientConfig;

    private ClientPrintPopupConfig _printJobConfig = null;

    private javax.swing.JPanel _titleBanner = null;

    private javax.swing.JLabel _logoImage = null;

    private BrowserLinkLabel _linkLabel = null;

    private javax.swing.JLabel _bannerTitleLabel = null;

    private javax.swing.JLabel _bannerDescLabel = null;

    private javax.swing.JPanel _accountListPanel = null;

    private javax.swing.JRadioButton _accountListOption = null;

    private javax.swing.JLabel _accountListLabel = null;

    private javax.swing.JComboBox _accountListCombo = null;

    private javax.swing.JCheckBox _applyToAllInQueue = null;
    
    private volatile int _jobsInQueue = 1;

    private boolean _selectionAppliedToAllJobs = false;

    private boolean _dialogClosed = false;

    private final javax.swing.Timer _updateJobInfoTimer = new javax.swing.Timer(1000, new ActionListener()
    {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
            fetchUpdatedJobInfo();
        }
    });

    private final javax.swing.Timer _updateJobCountTimer = new javax.swing.Timer(2000, new ActionListener()
    {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
            fetchUpdatedJobCount();
        }
    });
    
    public SelectAccountDialog(JFrame owner, UserClientConfig clientConfig, ServerConnection connection, 
        ClientPrintJob job, ClientPrintPopupConfig printJobConfig)
    {
        super(owner, true);
        logger.debug("Loading account dialog");

        DialogUtils.setAlwaysOnTop(this, true);
        this.toFront();
        
        setPrintJob(job);
        setServerConnection(connection);
        initialize();
        localiseForm();

        setLocationRelativeTo(null);

        _accountOptionGroup = new javax.swing.ButtonGroup();
        _accountOptionGroup.add(getUserAccountOption());
        _accountOptionGroup.add(getAccountListOption());
        _accountOptionGroup.add(getAccountWithPinOption());
        _accountOptionGroup.add(getAnotherUserAccountOption());

        getRootPane().setDefaultButton(getOkButton());

        _userClientConfig = clientConfig;
        _printJobConfig = printJobConfig;
        getUserAccountOption().setSelected(true);

        // Decide which options to show based on policy
        if (_printJobConfig.onlyAllowChargingToPersonalAccount())
        {
            getMainPanel().remove(getPrintOptionPanel());
            _bannerDescLabel.setText(getMessage("confirm-print"));
        }
        else
        {
            if (!_printJobConfig.isCanChargeToPersonalAccount())
            {
                getPrintOptionPanel().remove(getUserAccountOption());
                if (getUserAccountOption().isSelected())
                {
                    getAccountListOption().setSelected(true);
                }
            }
    
            if (!_printJobConfig.isCanChargeToAccountFromList())
            {
                getPrintOptionPanel().remove(getAccountListPanel());
                if (getAccountListOption().isSelected())
                {
                    getAccountWithPinOption().setSelected(true);
                }
            }
    
            if (!_printJobConfig.isCanChargeToAccountWithPin())
            {
                getPrintOptionPanel().remove(getAccountWithPinPanel());
                if (getAccountWithPinOption().isSelected())
                {
                    getAnotherUserAccountOption().setSelected(true);
                }
            }
    
            if (!_printJobConfig.isCanChargeToOtherUser())
            {
                getPrintOptionPanel().remove(getOtherUserAccountPanel());
            }
    
            if ((_printJobConfig.isCanChargeToAccountWithPin() || _printJobConfig.isCanChargeToAccountFromList())
                    && !_printJobConfig.isChargeSharedAccountWhenSelected())
            {
                _accountListOption.setText(getMessage("account-from-list-allocate"));
                _accountWithPinOption.setText(getMessage("account-with-pin-allocate"));
            }
        }

        // Get the info from the global config
        if (clientConfig.getServerGlobalConfig().isPinVisible())
        {
            _accountPinTextField.setEchoChar('\u0000');
        }

        if (clientConfig.getServerGlobalConfig().isShowLink())
        {
            _linkLabel.setText(clientConfig.getServerGlobalConfig().getLinkText());
            _linkLabel.setLinkURL(clientConfig.getServerGlobalConfig().getLinkURL());
        }
        else
        {
            getTitleBanner().remove(_linkLabel);
        }

        if (!clientConfig.getServerGlobalConfig().isShowDocumentCost())
        {
            getPrintDetailPanel().setCost("");
        }

        File customIcon = UserClientUtils.getCustomIconImage();        
        if (customIcon != null)
        {
            try
            {
                ImageIcon orig = new ImageIcon(customIcon.getAbsolutePath());
                Image scaledImage = orig.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
    
                _logoImage.setIcon(new ImageIcon(scaledImage));
            }
            catch (Exception e)
            {
                logger.debug("Unable to load custom icon: " + e.getMessage());
            }
        }

        doLayout();
        pack();

        final int minWidth = (int) getSize().getWidth();
        final int minHeight = (int) getSize().getHeight();
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                setSize(new Dimension(Math.max(minWidth, getWidth()), Math.max(minHeight, getHeight())));
            }
        });

        setSize((int) (minWidth * 1.2), minHeight);

        if (job.isPreNotification())
        {
            _updateJobInfoTimer.start();
        }

        _printDetailPanel.displayJobDetails(job);
        
        loadAccountList(job, clientConfig.getDisplayUserName());
        selectBestPrintOption(clientConfig);
        
        MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this);
        DialogUtils.forceRepaintAfterOpened(this);        
    }

    private void localiseForm()
    {
        setTitle(getMessage("title"));
        _bannerTitleLabel.setText(getMessage("title"));
        _bannerDescLabel.setText(getMessage("description"));
        ((TitledBorder) _printOptionPanel.getBorder()).setTitle(getMessage("print-job-actions"));
        
        _userAccountOption.setText(getMessage("personal-account"));

        _accountListOption.setText(getMessage("account-from-list"));
        _accountListLabel.setText(getMessage("account-list"));

        _accountWithPinOption.setText(getMessage("account-with-pin"));
        _accountPinLabel.setText(getMessage("account-pin"));

        _anotherUserAccountOption.setText(getMessage("other-user-account"));
        _otherUserLabel.setText(getMessage("username"));
        _otherPasswordLabel.setText(getMessage("password"));

        _applyToAllInQueue.setText(getMessage("apply-to-all-in-queue", "1"));
        _updateJobCountTimer.start();

        _okButton.setText(getMessage("print"));
        _cancelButton.setText(getMessage("cancel"));
        
    }

    private void loadAccountList(ClientPrintJob job, final String username)
    {
        _accountListCombo.setModel(new javax.swing.DefaultComboBoxModel(new Object[]
            { getMessage("fetching-accounts") }));

        SwingWorker<Object> worker = new SwingWorker<Object>()
        {
            private volatile List<ClientAccount> _accounts;

            public Object construct()
            {
                _accounts = ClientAccountCache.getInstance().getUserAccounts(job, username, SelectAccountDialog.this);
                return null;
            }

            public void finished()
            {
                logger.debug("Accounts: " + _accounts.size());
                if (_accounts.size() > 0)
                {
                    DefaultComboBoxModel model = new DefaultComboBoxModel(_accounts.toArray());
                    model.insertElementAt(getMessage("select-account"), 0);
                    _accountListCombo.setModel(model);
                    if (_accounts.size() == 1)
                    {
                        // If there is only one account, pre-select it
                        logger.debug("One account, pre-select it.");
                        _accountListCombo.setSelectedIndex(1);
                    }
                    else
                    {
                        _accountListCombo.setSelectedIndex(0);
                        
                        String defaultSelectedAccount = _userClientConfig.getDefaultSelectedAccount();
                        if (StringUtils.isNotBlank(defaultSelectedAccount))
                        {
                            for (ClientAccount account : _accounts)
                            {
                                if (account.getDisplayName().equalsIgnoreCase(defaultSelectedAccount))
                                {
                                    logger.debug("Found default shared account and pre-selecting: " + defaultSelectedAccount);
                                    _accountListCombo.setSelectedItem(account);
                                }
                            }
                        }
                        else 
                        {
                            ClientPopupInfo lastPopupSelection = _userClientConfig.getLastPopupSelection();
                            if (lastPopupSelection != null
                                    && lastPopupSelection.getChargeToAccountType() == ChargeToAccountType.AccountFromList)
                            {
                                for (ClientAccount account : _accounts)
                                {
                                    if (account.getAccountId() == lastPopupSelection.getAccountId())
                                    {
                                        _accountListCombo.setSelectedItem(account);
                                    }
                                }
                            }
                        }
                    }

                    if (getAccountListOption().isSelected())
                    {
                        enableOKButtonIfAllowed();
                        _accountListCombo.setEnabled(true);
                        if (_accountListOption.isSelected())
                        {
                            _accountListCombo.requestFocus();
                        }
                    }
                }
                else
                {
                    logger.debug("No account available");
                    _accountListCombo.setModel(new javax.swing.DefaultComboBoxModel(new Object[]
                        { getMessage("no-accounts") }));
                }
            }
        };

        worker.start();
    }

    private void initialize()
    {
        this.setTitle("[title]");
        this.setContentPane(getContentPanel());
        this.setSize(422, 474);
        this.addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent e)
            {
                cancelButtonPressed(false);
            }

        });
    }

    private javax.swing.JPanel getContentPanel()
    {
        if (_contentPanel == null)
        {
            _contentPanel = new javax.swing.JPanel();
            _contentPanel.setLayout(new BorderLayout());
            _contentPanel.add(getTitleBanner(), BorderLayout.NORTH);
            _contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);
            _contentPanel.add(getMainPanel(), BorderLayout.CENTER);
        }
        return _contentPanel;
    }

    private javax.swing.JPanel getButtonPanel()
    {
        if (_buttonPanel == null)
        {
            java.awt.GridBagConstraints applyToAllConstraints = new GridBagConstraints();
            applyToAllConstraints.gridx = 0;
            applyToAllConstraints.weightx = 1.0D;
            applyToAllConstraints.anchor = java.awt.GridBagConstraints.WEST;
            applyToAllConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
            applyToAllConstraints.gridy = 0;

            java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
            gridBagConstraints2.insets = new java.awt.Insets(5, 3, 5, 5);
            gridBagConstraints2.gridy = 0;
            gridBagConstraints2.gridx = 2;

            java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
            gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 2);
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.gridx = 1;

            _buttonPanel = new javax.swing.JPanel();
            _buttonPanel.setLayout(new GridBagLayout());
            _buttonPanel.add(getOkButton(), gridBagConstraints1);
            _buttonPanel.add(getCancelButton(), gridBagConstraints2);
            _buttonPanel.add(getApplyToAllInQueue(), applyToAllConstraints);
        }
        return _buttonPanel;
    }

    private javax.swing.JButton getOkButton()
    {
        if (_okButton == null)
        {
            _okButton = new javax.swing.JButton();
            _okButton.setText("[Print]");
            _okButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        okButtonPressed();
                    }
                    finally
                    {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            });
        }
        return _okButton;
    }

    protected void okButtonPressed()
    {
        logger.debug("Print button pressed");
        _updateJobInfoTimer.stop();
        ClientPopupInfo popupInfo = new ClientPopupInfo();

        popupInfo.setChargeToAccountType(ChargeToAccountType.PersonalAccount);

        if (getAccountWithPinOption().isSelected())
        {
            popupInfo.setChargeToAccountType(ChargeToAccountType.AccountWithPin);
            popupInfo.setAccountPin(new String(getAccountPinTextField().getPassword()));
        }
        else if (getAccountListOption().isSelected())
        {
            popupInfo.setChargeToAccountType(ChargeToAccountType.AccountFromList);
            ClientAccount acct = (ClientAccount) getAccountListCombo().getSelectedItem();
            popupInfo.setAccountId(acct.getAccountId());
        }
        else if (getAnotherUserAccountOption().isSelected())
        {
            popupInfo.setChargeToAccountType(ChargeToAccountType.OtherUser);
            popupInfo.setUserName(getOtherUserTextField().getText());
            popupInfo.setPassword(new String(getOtherPasswordTextField().getPassword()));
        }

        boolean applyToAll = _applyToAllInQueue.isSelected();
        
        ClientJobUpdateResponse status;
        if (applyToAll)
        {
            status = getServerConnection().updateAllPendingPrintJobs(getPrintJob(), false, popupInfo);
        }
        else
        {
            status = getServerConnection().updatePendingPrintJob(getPrintJob(), false, popupInfo);
        }
        
        // Save the user selection
        _userClientConfig.setLastPopupSelection(popupInfo);
        
        if (status.isSuccess())
        {
            closeAccountDialog(applyToAll);
        }
        else
        {
            DialogUtils.showInformationMessageDialog(this, getMessage("error"), status.getErrorMessage());
            if (!status.isAllowRetry())
            {
                closeAccountDialog(false);
            }
        }
    }

    protected void fetchUpdatedJobCount()
    {
        _updateJobCountTimer.stop();

        SwingWorker<Object> worker = new SwingWorker<Object>()
        {
            public Object construct()
            {
                int newJobCount = getServerConnection().getPendingPrintJobCount();
                if (newJobCount != _jobsInQueue)
                {
                    // If the job count has changed, go back to refreshing every 4 seconds
                    _updateJobCountTimer.setDelay(4000);
                    _updateJobCountTimer.setInitialDelay(4000);
                    _jobsInQueue = newJobCount;
                }
                return null;
            }

            public void finished()
            {
                _applyToAllInQueue.setText(getMessage("apply-to-all-in-queue", String.valueOf(_jobsInQueue)));
                if (!_dialogClosed)
                {
                    _updateJobCountTimer.start();
                }

                int newDelay = Math.min(_updateJobCountTimer.getDelay() + 2000, 20000);
                _updateJobCountTimer.setDelay(newDelay);
                _updateJobCountTimer.setInitialDelay(newDelay);
            }
        };
        worker.start();
    }

    private void fetchUpdatedJobInfo()
    {
        _updateJobInfoTimer.stop();

        SwingWorker<Object> worker = new SwingWorker<Object>()
        {
            public Object construct()
            {
                getServerConnection().getUpdatedPrintJobInfo(getPrintJob());
                return null;
            }

            public void finished()
            {
                _printDetailPanel.displayJobDetails(getPrintJob());
                if (!_dialogClosed && getPrintJob().isPreNotification())
                {
                    int newDelay = Math.min(_updateJobInfoTimer.getDelay() + 1000, 10000);
                    _updateJobInfoTimer.setInitialDelay(newDelay);
                    _updateJobInfoTimer.setDelay(newDelay);
                    _updateJobInfoTimer.start();
                }
            }
        };
        worker.start();
    }

    protected void cancelButtonPressed(boolean cancelAll)
    {
        logger.debug("Cancel button pressed");
        _updateJobInfoTimer.stop();
        getServerConnection().cancelPendingPrintJob(getPrintJob(), cancelAll);
        closeAccountDialog(cancelAll);
    }

    private void closeAccountDialog(boolean processedAllPending)
    {
        _dialogClosed = true;
        _updateJobCountTimer.stop();
        _updateJobInfoTimer.stop();
        _selectionAppliedToAllJobs = processedAllPending;
        setVisible(false);
    }

    public boolean selectionAppliedToAllJobs()
    {
        return _selectionAppliedToAllJobs;
    }

    private javax.swing.JButton getCancelButton()
    {
        if (_cancelButton == null)
        {
            _cancelButton = new javax.swing.JButton();
            _cancelButton.setText("[Cancel]");
            _cancelButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        cancelButtonPressed(_applyToAllInQueue.isSelected());
                    }
                    finally
                    {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            });
        }
        return _cancelButton;
    }

    private javax.swing.JPanel getMainPanel()
    {
        if (_mainPanel == null)
        {
            _mainPanel = new javax.swing.JPanel();
            _mainPanel.setLayout(new BorderLayout());
            _mainPanel.add(getPrintDetailPanel(), BorderLayout.NORTH);
            _mainPanel.add(getPrintOptionPanel(), BorderLayout.CENTER);
        }
        return _mainPanel;
    }

    private javax.swing.JPanel getPrintOptionPanel()
    {
        if (_printOptionPanel == null)
        {
            java.awt.GridBagConstraints accountWithPIN = new java.awt.GridBagConstraints();
            accountWithPIN.gridy = 1;
            accountWithPIN.weightx = 1.0D;
            accountWithPIN.fill = java.awt.GridBagConstraints.HORIZONTAL;
            accountWithPIN.insets = new java.awt.Insets(0, 5, 0, 0);
            accountWithPIN.anchor = java.awt.GridBagConstraints.CENTER;
            accountWithPIN.gridx = 0;

            java.awt.GridBagConstraints accountPIN = new java.awt.GridBagConstraints();
            accountPIN.gridx = 0;
            accountPIN.insets = new java.awt.Insets(0, 5, 0, 0);
            accountPIN.anchor = java.awt.GridBagConstraints.WEST;
            accountPIN.fill = java.awt.GridBagConstraints.HORIZONTAL;
            accountPIN.weightx = 1.0D;
            accountPIN.gridy = 2;

            java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
            gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 0);
            gridBagConstraints1.weightx = 1.0D;
            gridBagConstraints1.gridy = 0;

            java.awt.GridBagConstraints otherUserPanelConstraints = new java.awt.GridBagConstraints();
            otherUserPanelConstraints.gridx = 0;
            otherUserPanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            otherUserPanelConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
            otherUserPanelConstraints.weighty = 1.0D;
            otherUserPanelConstraints.anchor = java.awt.GridBagConstraints.NORTH;
            otherUserPanelConstraints.weightx = 1.0D;
            otherUserPanelConstraints.gridy = 3;

            TitledBorder titledBorder = javax.swing.BorderFactory.createTitledBorder(null,
                "[Select the account to charge]", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null);

            _printOptionPanel = new javax.swing.JPanel();
            _printOptionPanel.setLayout(new GridBagLayout());
            _printOptionPanel.setBorder(titledBorder);
            _printOptionPanel.add(getOtherUserAccountPanel(), otherUserPanelConstraints);
            _printOptionPanel.add(getUserAccountOption(), gridBagConstraints1);
            _printOptionPanel.add(getAccountListPanel(), accountWithPIN);
            _printOptionPanel.add(getAccountWithPinPanel(), accountPIN);

        }
        return _printOptionPanel;
    }

    private javax.swing.JPanel getOtherUserAccountPanel()
    {
        if (_otherUserAccountPanel == null)
        {
            java.awt.GridBagConstraints otherPasswordFieldConstraints = new java.awt.GridBagConstraints();
            otherPasswordFieldConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            otherPasswordFieldConstraints.gridy = 2;
            otherPasswordFieldConstraints.weightx = 0.85D;
            otherPasswordFieldConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            otherPasswordFieldConstraints.gridx = 1;

            java.awt.GridBagConstraints otherPasswordLabelConstraints = new java.awt.GridBagConstraints();
            otherPasswordLabelConstraints.gridx = 0;
            otherPasswordLabelConstraints.anchor = java.awt.GridBagConstraints.EAST;
            otherPasswordLabelConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            otherPasswordLabelConstraints.weightx = 0.0D;
            otherPasswordLabelConstraints.gridy = 2;

            _otherPasswordLabel = new javax.swing.JLabel();
            _otherPasswordLabel.setText("[Password]");
            _otherPasswordLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

            java.awt.GridBagConstraints otherUserFieldConstraints = new java.awt.GridBagConstraints();
            otherUserFieldConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            otherUserFieldConstraints.gridy = 1;
            otherUserFieldConstraints.weightx = 1.0D;
            otherUserFieldConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            otherUserFieldConstraints.gridx = 1;

            java.awt.GridBagConstraints otherUserLabelConstraints = new java.awt.GridBagConstraints();
            otherUserLabelConstraints.gridx = 0;
            otherUserLabelConstraints.weightx = 0.1D;
            otherUserLabelConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            otherUserLabelConstraints.anchor = java.awt.GridBagConstraints.EAST;
            otherUserLabelConstraints.gridy = 1;

            _otherUserLabel = new javax.swing.JLabel();
            _otherUserLabel.setText("[Username]");
            _otherUserLabel.setPreferredSize(new java.awt.Dimension(75, 16));
            _otherUserLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

            java.awt.GridBagConstraints anotherUserOptionConstraints = new java.awt.GridBagConstraints();
            anotherUserOptionConstraints.gridy = 0;
            anotherUserOptionConstraints.fill = java.awt.GridBagConstraints.BOTH;
            anotherUserOptionConstraints.weightx = 1.0D;
            anotherUserOptionConstraints.gridwidth = 2;
            anotherUserOptionConstraints.weighty = 0.5D;
            anotherUserOptionConstraints.gridx = 0;

            _otherUserAccountPanel = new javax.swing.JPanel();
            _otherUserAccountPanel.setLayout(new GridBagLayout());
            _otherUserAccountPanel.add(getAnotherUserAccountOption(), anotherUserOptionConstraints);
            _otherUserAccountPanel.add(_otherUserLabel, otherUserLabelConstraints);
            _otherUserAccountPanel.add(getOtherUserTextField(), otherUserFieldConstraints);
            _otherUserAccountPanel.add(_otherPasswordLabel, otherPasswordLabelConstraints);
            _otherUserAccountPanel.add(getOtherPasswordTextField(), otherPasswordFieldConstraints);
        }
        return _otherUserAccountPanel;
    }

    private JRadioButton getAnotherUserAccountOption()
    {
        if (_anotherUserAccountOption == null)
        {
            _anotherUserAccountOption = new JRadioButton();
            _anotherUserAccountOption.setText("[Charge to another users account]");
            _anotherUserAccountOption.addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    boolean enabled = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;

                    if (enabled)
                    {
                        logger.debug("Select other user option");
                        enableOKButtonIfAllowed();
                    }
                    _otherUserTextField.setEnabled(enabled);
                    _otherPasswordTextField.setEnabled(enabled);
                    if (enabled)
                    {
                        _otherUserTextField.requestFocus();
                    }
                }
            });
        }
        return _anotherUserAccountOption;
    }

    private PrintJobDetailsPanel getPrintDetailPanel()
    {
        if (_printDetailPanel == null)
        {
            _printDetailPanel = new PrintJobDetailsPanel();
        }
        return _printDetailPanel;
    }

    public ServerConnection getServerConnection()
    {
        return _serverConnection;
    }

    public void setServerConnection(ServerConnection serverConnection)
    {
        this._serverConnection = serverConnection;
    }

    public synchronized ClientPrintJob getPrintJob()
    {
        return _printJob;
    }

    public synchronized void setPrintJob(ClientPrintJob printJob)
    {
        this._printJob = printJob;
    }

    private javax.swing.JRadioButton getUserAccountOption()
    {
        if (_userAccountOption == null)
        {
            _userAccountOption = new javax.swing.JRadioButton();
            _userAccountOption.setText("[Charge to my personal user account]");
            _userAccountOption.addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
                    {
                        logger.debug("Select personal account option");
                        enableOKButtonIfAllowed();
                    }
                }
            });
        }
        return _userAccountOption;
    }

    protected void enableOKButtonIfAllowed()
    {
        boolean enabled = true;
        if (getUserAccountOption().isSelected())
        {
            enabled = true;
        }
        else if (getAccountWithPinOption().isSelected())
        {
            enabled = getAccountPinTextField().getPassword().length > 0;
        }
        else if (getAccountListOption().isSelected())
        {
            enabled = getAccountListCombo().getSelectedIndex() > 0;
        }
        else if (getAnotherUserAccountOption().isSelected())
        {
            enabled = StringUtils.isNotBlank(getOtherUserTextField().getText())
                && getOtherPasswordTextField().getPassword().length > 0;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Print button enabled: " + enabled);
        }
        getOkButton().setEnabled(enabled);
    }

    private javax.swing.JPanel getAccountWithPinPanel()
    {
        if (_accountWithPinPanel == null)
        {
            java.awt.GridBagConstraints accountPinFieldConstraints = new java.awt.GridBagConstraints();
            accountPinFieldConstraints.gridy = 2;
            accountPinFieldConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            accountPinFieldConstraints.anchor = java.awt.GridBagConstraints.WEST;
            accountPinFieldConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            accountPinFieldConstraints.weightx = 1.0D;
            accountPinFieldConstraints.gridx = 1;

            java.awt.GridBagConstraints accountPinLabelConstraints = new java.awt.GridBagConstraints();
            accountPinLabelConstraints.gridx = 0;
            accountPinLabelConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            accountPinLabelConstraints.anchor = java.awt.GridBagConstraints.EAST;
            accountPinLabelConstraints.weightx = 0.1D;
            accountPinLabelConstraints.gridy = 2;

            _accountPinLabel = new javax.swing.JLabel();
            _accountPinLabel.setText("[Account pin]");
            _accountPinLabel.setPreferredSize(new java.awt.Dimension(75, 16));
            _accountPinLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

            java.awt.GridBagConstraints accountWithPinOptionConstraints = new java.awt.GridBagConstraints();
            accountWithPinOptionConstraints.gridy = 1;
            accountWithPinOptionConstraints.fill = java.awt.GridBagConstraints.NONE;
            accountWithPinOptionConstraints.anchor = java.awt.GridBagConstraints.WEST;
            accountWithPinOptionConstraints.gridwidth = 2;
            accountWithPinOptionConstraints.gridx = 0;

            _accountWithPinPanel = new javax.swing.JPanel();
            _accountWithPinPanel.setLayout(new GridBagLayout());
            _accountWithPinPanel.add(getAccountWithPinOption(), accountWithPinOptionConstraints);
            _accountWithPinPanel.add(_accountPinLabel, accountPinLabelConstraints);
            _accountWithPinPanel.add(getAccountPinTextField(), accountPinFieldConstraints);
        }
        return _accountWithPinPanel;
    }

    private JRadioButton getAccountWithPinOption()
    {
        if (_accountWithPinOption == null)
        {
            _accountWithPinOption = new JRadioButton();
            _accountWithPinOption.setText("[Charge to account with pin]");
            _accountWithPinOption.addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
                    {
                        logger.debug("Select account with PIN option");
                        enableOKButtonIfAllowed();
                        _accountPinTextField.setEnabled(true);
                        _accountPinTextField.requestFocus();
                    }
                    else
                    {
                        _accountPinTextField.setEnabled(false);
                    }
                }
            });
        }
        return _accountWithPinOption;
    }

    private javax.swing.JPasswordField getAccountPinTextField()
    {
        if (_accountPinTextField == null)
        {
            _accountPinTextField = new javax.swing.JPasswordField();
            _accountPinTextField.setEnabled(false);
            _accountPinTextField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
            {
                public void insertUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }
            });
        }
        return _accountPinTextField;
    }

    private javax.swing.JTextField getOtherUserTextField()
    {
        if (_otherUserTextField == null)
        {
            _otherUserTextField = new javax.swing.JTextField();
            _otherUserTextField.setEnabled(false);
            _otherUserTextField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
            {
                public void insertUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }
            });
        }
        return _otherUserTextField;
    }

    private javax.swing.JPasswordField getOtherPasswordTextField()
    {
        if (_otherPasswordTextField == null)
        {
            _otherPasswordTextField = new javax.swing.JPasswordField();
            _otherPasswordTextField.setEnabled(false);
            _otherPasswordTextField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
            {
                public void insertUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e)
                {
                    enableOKButtonIfAllowed();
                }
            });
        }
        return _otherPasswordTextField;
    }

    private static String getMessage(String key, String... args)
    {
        String fullKey = "SelectAccount." + key;

        return Messages.getString(UserClient.class, fullKey, args);
    }

    private javax.swing.JPanel getTitleBanner()
    {
        if (_titleBanner == null)
        {
            java.awt.GridBagConstraints bannerDescConstraints = new java.awt.GridBagConstraints();
            bannerDescConstraints.gridx = 1;
            bannerDescConstraints.gridwidth = 2;
            bannerDescConstraints.gridheight = 1;
            bannerDescConstraints.anchor = java.awt.GridBagConstraints.WEST;
            bannerDescConstraints.insets = new java.awt.Insets(0, 20, 0, 5);
            bannerDescConstraints.gridy = 1;

            _bannerDescLabel = new javax.swing.JLabel();
            _bannerDescLabel.setText("[description]");
            _bannerDescLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 13));

            java.awt.GridBagConstraints bannerTitleConstraints = new java.awt.GridBagConstraints();
            bannerTitleConstraints.gridx = 1;
            bannerTitleConstraints.weightx = 1.0D;
            bannerTitleConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
            bannerTitleConstraints.anchor = java.awt.GridBagConstraints.WEST;
            bannerTitleConstraints.gridy = 0;

            _bannerTitleLabel = new javax.swing.JLabel();
            _bannerTitleLabel.setText("[title]");
            _bannerTitleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));

            java.awt.GridBagConstraints linkLabelConstraints = new java.awt.GridBagConstraints();
            linkLabelConstraints.gridx = 2;
            linkLabelConstraints.fill = java.awt.GridBagConstraints.NONE;
            linkLabelConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
            linkLabelConstraints.weightx = 0.0D;
            linkLabelConstraints.insets = new java.awt.Insets(5, 0, 0, 5);
            linkLabelConstraints.gridy = 0;

            _linkLabel = new BrowserLinkLabel();
            _linkLabel.setText("[link goes here]");
            _linkLabel.setForeground(java.awt.Color.gray);
            _linkLabel.setLinkURL("http://www.vendor.example");

            java.awt.GridBagConstraints logoConstraints = new java.awt.GridBagConstraints();
            logoConstraints.gridx = 0;
            logoConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
            logoConstraints.gridheight = 2;
            logoConstraints.gridy = 0;

            _logoImage = new javax.swing.JLabel();
            _logoImage.setText("");

            ImageIcon orig = new ImageIcon(getClass().getResource("images/client-icon-64.png"));
            Image scaledImage = orig.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
            _logoImage.setIcon(new ImageIcon(scaledImage));

            _titleBanner = new javax.swing.JPanel();
            _titleBanner.setLayout(new GridBagLayout());
            _titleBanner.setBackground(java.awt.Color.white);
            _titleBanner.add(_logoImage, logoConstraints);
            _titleBanner.add(_linkLabel, linkLabelConstraints);
            _titleBanner.add(_bannerTitleLabel, bannerTitleConstraints);
            _titleBanner.add(_bannerDescLabel, bannerDescConstraints);
        }
        return _titleBanner;
    }

    private javax.swing.JPanel getAccountListPanel()
    {
        if (_accountListPanel == null)
        {
            java.awt.GridBagConstraints accountListComboConstraints = new java.awt.GridBagConstraints();
            accountListComboConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            accountListComboConstraints.gridy = 1;
            accountListComboConstraints.weightx = 1.0D;
            accountListComboConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            accountListComboConstraints.gridx = 1;

            java.awt.GridBagConstraints accountListLabelConstraints = new java.awt.GridBagConstraints();
            accountListLabelConstraints.gridx = 0;
            accountListLabelConstraints.anchor = java.awt.GridBagConstraints.EAST;
            accountListLabelConstraints.weightx = 0.1D;
            accountListLabelConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
            accountListLabelConstraints.gridy = 1;

            _accountListLabel = new javax.swing.JLabel();
            _accountListLabel.setText("[Account List]");
            _accountListLabel.setPreferredSize(new java.awt.Dimension(75, 16));
            _accountListLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

            java.awt.GridBagConstraints accountListOptionConstraints = new java.awt.GridBagConstraints();
            accountListOptionConstraints.gridx = 0;
            accountListOptionConstraints.fill = java.awt.GridBagConstraints.NONE;
            accountListOptionConstraints.weightx = 0.0D;
            accountListOptionConstraints.anchor = java.awt.GridBagConstraints.WEST;
            accountListOptionConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
            accountListOptionConstraints.gridwidth = 2;
            accountListOptionConstraints.gridy = 0;

            _accountListPanel = new javax.swing.JPanel();
            _accountListPanel.setLayout(new GridBagLayout());
            _accountListPanel.add(getAccountListOption(), accountListOptionConstraints);
            _accountListPanel.add(_accountListLabel, accountListLabelConstraints);
            _accountListPanel.add(getAccountListCombo(), accountListComboConstraints);
        }
        return _accountListPanel;
    }

    private JRadioButton getAccountListOption()
    {
        if (_accountListOption == null)
        {
            _accountListOption = new JRadioButton();
            _accountListOption.setText("[Charge to account selected from list]");
            _accountListOption.addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
                    {
                        logger.debug("Select account list option");
                        _accountListCombo.setEnabled(true);
                        _accountListCombo.requestFocus();
                        if (_accountListCombo.getItemCount() > 1)
                        {
                            enableOKButtonIfAllowed();
                        }
                        else
                        {
                            getOkButton().setEnabled(false);
                        }
                    }
                    else
                    {
                        _accountListCombo.setEnabled(false);
                    }
                }
            });
        }
        return _accountListOption;
    }

    private javax.swing.JComboBox getAccountListCombo()
    {
        if (_accountListCombo == null)
        {
            _accountListCombo = new DisabledComboBox(new AccountDisabledTester());
            _accountListCombo.setEnabled(false);
            _accountListCombo.setPreferredSize(new java.awt.Dimension(11, 22));
            _accountListCombo.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    enableOKButtonIfAllowed();
                }
            });
        }
        return _accountListCombo;
    }

    private javax.swing.JCheckBox getApplyToAllInQueue()
    {
        if (_applyToAllInQueue == null)
        {
            _applyToAllInQueue = new javax.swing.JCheckBox();
            _applyToAllInQueue.setText("[apply to all documents in queue (Jobs: ?)]");
        }
        return _applyToAllInQueue;
    }
    
    private void selectBestPrintOption(UserClientConfig clientConfig)
    {
        // Select the most suitable print option to start with
        getPrintOptionPanel().requestFocus();

        ChargeToAccountType defaultSelectedOption = clientConfig.getDefaultSelectedOption();
        
        if (defaultSelectedOption != null)
        {
            switch (defaultSelectedOption)
            {
            case PersonalAccount:
                if (getMainPanel().isAncestorOf(getUserAccountOption()))
                {
                    getUserAccountOption().doClick();
                }
                break;

            case AccountFromList:
                if (getMainPanel().isAncestorOf(getAccountListOption()))
                {
                    getAccountListOption().doClick();
                }
                break;

            case AccountWithPin:
                if (getMainPanel().isAncestorOf(getAccountWithPinOption()))
                {
                    getAccountWithPinOption().doClick();
                }
                break;

            case OtherUser:
                if (getMainPanel().isAncestorOf(getAnotherUserAccountOption()))
                {
                    getAnotherUserAccountOption().doClick();
                }
                break;
            }
        }
        else if (StringUtils.isNotBlank(clientConfig.getServerUserConfig().getDefaultSharedAccountName()))
        {
            if (getMainPanel().isAncestorOf(getAccountListOption()))
            {
                getAccountListOption().doClick();
            }
        }
        else
        {
            ClientPopupInfo lastPopupSelection = clientConfig.getLastPopupSelection();
            if (lastPopupSelection != null)
            {
                switch (lastPopupSelection.getChargeToAccountType())
                {
                case PersonalAccount:
                    if (getMainPanel().isAncestorOf(getUserAccountOption()))
                    {
                        getUserAccountOption().doClick();
                    }
                    break;
    
                case AccountFromList:
                    if (getMainPanel().isAncestorOf(getAccountListOption()))
                    {
                        getAccountListOption().doClick();
                    }
                    break;
    
                case AccountWithPin:
                    if (getMainPanel().isAncestorOf(getAccountWithPinOption()))
                    {
                        getAccountWithPinOption().doClick();
                        _accountPinTextField.setText(lastPopupSelection.getAccountPin());
                    }
                    break;
    
                case OtherUser:
                    if (getMainPanel().isAncestorOf(getAnotherUserAccountOption()))
                    {
                        getAnotherUserAccountOption().doClick();
                        _otherUserTextField.setText(lastPopupSelection.getUserName());
                    }
                    break;
                }
            }
        }
        
        if (clientConfig.getDefaultSelectedAccountPin() != null)
        {
            _accountPinTextField.setText(clientConfig.getDefaultSelectedAccountPin());
        }

        if (getPrintOptionPanel().getComponentCount() == 1)
        {
            if (getAccountWithPinOption().isSelected())
            {
                getAccountPinTextField().requestFocus();
            }
            else if (getAnotherUserAccountOption().isSelected())
            {
                getOtherUserTextField().requestFocus();
            }
        }
    }
}
