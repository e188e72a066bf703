/*
 * Kiosk panel that lists a signed-in user's held print jobs and lets them release or cancel one
 * job or all of them, paying through a credit source when pay-and-release applies. activate() must
 * be called with the user before any action: it stores the user, starts the credit source session,
 * fetches account details and loads the job list. deactivate() undoes this, unless the credit
 * source manager refuses to end its session. Server calls run in SwingWorkers: construct() makes
 * the call and finished() updates the table, buttons, balance line or flash messages, then reloads
 * jobs. The inner CreditSourceEventHandler lets credit source callbacks drive the panel, and its
 * dialog methods block the calling thread until the user answers. Events reach the owner through
 * the action listener with the commands DONE, EXIT and ACTIVITY.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.common.release.JobReleaseStatus;
import biz.brarorex.pcng.common.release.ReleaseStationJob;
import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.release.paystation.CreditSourceManager;
import biz.brarorex.pcng.release.paystation.CreditSourceSession;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.GradientPanel;
import biz.brarorex.pcng.util.swing.SwingUtils;
import biz.brarorex.pcng.util.swing.SwingWorker;
import biz.brarorex.pcng.util.swing.flash.FlashCardInput;
import biz.brarorex.pcng.util.swing.flash.FlashInput;
import biz.brarorex.pcng.util.swing.flash.FlashMessage;
import biz.brarorex.pcng.util.swing.flash.FlashPane;
import biz.brarorex.pcng.util.swing.flash.FlashPasswordInput;
import biz.brarorex.pcng.util.swing.flash.FlashYesNo;
import biz.brarorex.pcng.util.tuple.Pair;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseStationJobsPanel extends JPanel
{
    private static final Logger logger = LoggerFactory.getLogger(ReleaseStationJobsPanel.class);
    /**
     * Timeouts in milliseconds passed to the flash pane: 30 s for yes/no prompts and 10 s for
     * informational, warning and error messages.
     */
    private static final int DEFAULT_FLASH_INPUT_TIMEOUT = 30000;
    private static final int DEFAULT_FLASH_MESSAGE_TIMEOUT = 10000;
    /**
     * Document names are cut by StringUtils.abbreviate before they go into prompts; for example, a
     * 55-character name becomes its first 37 characters followed by "...".
     */
    private static final int MAX_DOC_NAME_LENGTH = 40;

    /**
     * Mnemonic keys for the buttons; initComponents also underlines the last capital 'A' in the
     * print-all label when the label has one.
     */
    private static final int HOTKEY_PRINT_ALL = KeyEvent.VK_A;
    private static final int HOTKEY_CANCEL_ALL = KeyEvent.VK_L;
    private static final int HOTKEY_REFRESH = KeyEvent.VK_R;
    private static final int HOTKEY_RECHARGE = KeyEvent.VK_V;
    private static final int HOTKEY_DONE = KeyEvent.VK_D;
    private static final int HOTKEY_EXIT = KeyEvent.VK_X;

    /**
     * Source of the held job list, single and bulk release and cancel, and user account details.
     */
    private final ServerConnection _connection;

    /**
     * True from activate() until a successful deactivate(); CreditSourceEventHandler checks it so
     * that callbacks arriving after the session has ended are dropped.
     */
    private boolean _active;

    /**
     * Stored by setAllowRefreshAll, which also shows or hides the print-all button.
     */
    private boolean _allowRefreshAll = true;
    private boolean _allowCancelAll = true;

    /**
     * Auto-refresh period in seconds; only Manager mode sets it (60). _refreshIn is the countdown
     * that refreshTimerAction lowers once per second and reloadJobs resets to the full period.
     */
    private int _refreshDurationSecs = -1; // -1 means none
    private int _refreshIn = -1;
    private Timer _refreshTimer;
    /**
     * Set once a reload returns jobs and auto-logout is enabled, so in WhenNoRemainingJobs mode a
     * user who signs in to an empty list is not logged out by that first load.
     */
    private boolean _autoLogoutUnlocked;
    /**
     * Set after a successful single-job release in AfterJobRelease mode; the next reloadJobs
     * result then schedules a logout 3 s after it completes.
     */
    private boolean _autoLogoutAfterRefresh;

    /**
     * Copy of the panel font taken in initComponents; the label sizes are scaled from it.
     */
    private Font _defaultFont;

    private JLabel _userMessageArea;
    private JLabel _refreshInLabel;
    private JLabel _balanceLabel;
    private JButton _addValueButton;
    private JButton _refreshButton;
    private JButton _printAllButton;
    private JButton _cancelAllButton;

    private JButton _exitButton;
    protected JButton _logoutButton;

    private PrintJobTablePanel _printJobTable;

    protected final ReleaseStationConfig _config;
    /**
     * Read by worker construct() methods and credit source callbacks as well as by the UI;
     * volatile makes the user assigned in activate() visible to those readers.
     */
    private volatile ReleaseStationUser _user;

    private final ActionListener _actionListener;
    private final PayStationButtonListener _payStationListener;
    private final CreditSourceManager _creditSourceManager;
    /**
     * Owned by this panel and handed out through getPayEventHandler, so the credit source manager
     * can call back into the panel.
     */
    private final CreditSourceEventHandler _creditSourceEventHandler;
    private final FlashPane _flashPane;
    private final OnScreenKeyboard _osk;

    /**
     * Auto-release delay in milliseconds, used whenever the configured timeout is 1000 ms or less.
     */
    private static final int _defaultAutoReleaseTimeout = 4000;
    private Timer _autoReleaseTimer;

    /**
     * The listener stops the timer after its first tick. Each restart() made by a job action
     * therefore gives one extra reload of jobs and balance 10.5 s later, in addition to the
     * immediate reload in the worker's finished(). A second restart within that window pushes the
     * reload back to 10.5 s after the latest action.
     */
    private final Timer _refreshAfterJobActionTimer = new Timer(10500, new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            reloadJobs();
            reloadUserAccountDetails(false);
            _refreshAfterJobActionTimer.stop();
        }
    });

    /**
     * Only builds and lays out the widgets; there is no user yet, so activate() must run before
     * any job action or balance update.
     */
    public ReleaseStationJobsPanel(ServerConnection connection, ReleaseStationConfig config, ActionListener actionListener,
                                   PayStationButtonListener payStationListener, CreditSourceManager creditSourceManager,
                                   FlashPane flashPane, OnScreenKeyboard osk)
    {
        super(new BorderLayout());
        _connection = connection;
        _config = config;
        _actionListener = actionListener;
        _payStationListener = payStationListener;
        _creditSourceManager = creditSourceManager;
        _creditSourceEventHandler = new CreditSourceEventHandler();
        _flashPane = flashPane;
        _osk = osk;
        layoutComponents();
    }

    /**
     * Starts a session for the given user. _user is assigned before the pay-and-release checks and
     * the reloads, because all of them read it. getRootPane() is dereferenced, so the panel must
     * already be inside a window.
     */
    public void activate(ReleaseStationUser user)
    {
        logger.debug("Activate jobs panel");

        _active = true;

        // Clear auto-logout state left over from the previous user before any reload can act on
        // it.
        setAutoLogoutUnlocked(false);
        setAutoLogoutAfterRefresh(false);

        _user = user;
        // Only Manager mode auto-refreshes. Other modes keep _refreshDurationSecs as deactivate()
        // left it, which is -1 (off).
        if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.Manager)
        {
            setRefreshDurationSecs(60);
        }

        _exitButton.setVisible(user.isAuthenticated() && user.isReleaseStationManager());
        // Enter activates Done, which logs the user out through the action listener.
        getRootPane().setDefaultButton(_logoutButton);

        _printJobTable.resetTableLayout();
        _printJobTable.requestFocus();

        if (isPayAndReleaseEnabled())
        {
            // Runs asynchronously; a failure to start the session only puts a message in the user
            // message area.
            CreditSourceSession session = new CreditSourceSession(user);
            initializePayAndRelease(session);
        }

        // Draws the balance line from the details the user object already holds;
        // reloadUserAccountDetails redraws it when fresh details come back from the server.
        setBalanceLabelForUser();
        if (user.isRegisteredUser())
        {
            // Go get new details
            reloadUserAccountDetails(false);
        }

        reloadJobs();

        // In ReleaseAll mode, a named user gets a timed prompt that releases every job
        // automatically unless they decline.
        if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.ReleaseAll && !_user.isAnonymous())
        {
            startAutoReleaseTimer();
        }
    }

    /**
     * Deactivate the jobs panel.
     * <p/>
     * Will return false if the CreditSource session is open, but
     * will not allow closing of the session according to business logic.
     *
     * @return true if successfully deactivated
     */
    public boolean deactivate()
    {
        // Expected off the event thread. endSession on the credit source manager is called
        // directly here, and each UI step is pushed to the event thread with invokeAndWait.
        assert !SwingUtilities.isEventDispatchThread();
        boolean proceed = true;

        runOnEventThread(() -> {
            getParent().setCursor(new Cursor(Cursor.WAIT_CURSOR));
            _flashPane.dismiss();
        }, true);

        // When a credit source session is open, the manager decides whether it may end. A false
        // result leaves the panel active, with its timers and table untouched.
        if (getCreditSourceSession() != null)
        {
            logger.debug("Ending open session with credit source.");
            proceed = getCreditSourceManager().endSession();
        }

        runOnEventThread(() -> getParent().setCursor(Cursor.getDefaultCursor()), true);

        if (!proceed)
        {
            logger.debug("Credit source preventing ending of session.");
            return false;
        }

        // Resets the panel on the event thread and waits, so that a caller who receives true
        // already sees _active as false.
        runOnEventThread(() -> {
            _balanceLabel.setText(null);
            _userMessageArea.setText(null);
            _printJobTable.clear();

            // A duration of -1 makes any refresh tick already queued stop the refresh timer.
            _refreshDurationSecs = -1;
            _refreshIn = -1;
            _refreshAfterJobActionTimer.stop();
            if (_autoReleaseTimer != null)
            {
                _autoReleaseTimer.stop();
            }

            stopRefreshTimer();

            _active = false;
        }, true);
        return true;
    }

    /**
     * Builds a one-line HTML label from the user name, the server balance (or an "unrestricted"
     * text), the credit source's available credit and their sum, then shrinks the font until the
     * text fits. For example, a server figure of 5.00 with 2.50 session credit shows "5.00 + 2.50
     * = 7.50", with the configured labels added.
     */
    private void setBalanceLabelForUser()
    {
        // Manager mode and unregistered users get an empty balance line.
        if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.Manager || !_user.isRegisteredUser())
        {
            _balanceLabel.setText(null);
        }
        else
        {
            final StringBuilder text = new StringBuilder();
            text.append("<html>");

            final ReleaseStationUser.AccountDetails acct = _user.getAccountDetails();
            final CreditSourceManager csm = getCreditSourceManager();

            boolean displayUsernameLabel = !_user.isAnonymous();
            final boolean displayAccountBalance = _config.isShowUserBalance() && !_user.isAnonymous();
            // The credit source figure needs pay-and-release to be active for this user and
            // showCreditSourceBalance set in the pay-and-release config.
            final boolean displayCreditSourceBalance = isPayAndReleaseEnabled() && (csm != null && csm.getPayAndReleaseConfig().isShowCreditSourceBalance());

            if (displayUsernameLabel && StringUtils.isNotBlank(_user.getUserName()))
            {
                text.append(format("user", _user.getUserName()));
                text.append(". ");
            }

            if (displayAccountBalance)
            {
                // Restricted accounts show an amount; unrestricted accounts show a fixed localized
                // text instead.
                if (acct.isRestricted())
                {
                    if (isPayAndReleaseEnabled())
                    {
                        // With pay-and-release active, the shown amount is the manager's
                        // getServerBalanceExcludingServerCreditSource result, formatted by the
                        // manager. The same figure is added to the session credit below.
                        final double balance = getCreditSourceManager().getServerBalanceExcludingServerCreditSource(acct);
                        final String personalBalance = getCreditSourceManager().formatBalance(balance);
                        text.append(format("balance", personalBalance));

                        final String personalBalanceLabel = getCreditSourceManager().getPayAndReleaseConfig().getPersonalBalanceLabel();
                        if (StringUtils.isNotBlank(personalBalanceLabel))
                        {
                            text.append(" ").append(personalBalanceLabel);
                        }
                    }
                    else
                    {
                        text.append(format("balance", acct.getFormattedBalance()));
                    }
                }
                else
                {
                    text.append(format("unrestricted"));
                }
            }

            if (displayCreditSourceBalance)
            {
                final CreditSourceSession session = getCreditSourceManager().getCreditSourceSession();
                if (session != null)
                {
                    // A session that reports no available credit (null) adds nothing, so the line
                    // ends after the account part.
                    final Double availableCredit = session.getAvailableCredit();

                    if (availableCredit != null)
                    {
                        text.append("<b>");

                        // The "+" and "=" parts appear only when the account balance was shown
                        // too; otherwise only the credit amount and its label are written.
                        if (displayAccountBalance)
                        {
                            text.append("  +  ");
                        }

                        text.append(getCreditSourceManager().formatBalance(availableCredit));
                        final String creditSourceBalanceLabel = getCreditSourceManager().getPayAndReleaseConfig().getCreditSourceBalanceLabel();
                        if (StringUtils.isNotBlank(creditSourceBalanceLabel))
                        {
                            text.append(" ").append(creditSourceBalanceLabel);
                        }

                        if (displayAccountBalance)
                        {
                            text.append("  =  ");
                            final double balance = getCreditSourceManager().getServerBalanceExcludingServerCreditSource(acct);
                            // The total is the server figure plus the session credit; for example,
                            // 5.0 + 2.5 is formatted as 7.5.
                            text.append(getCreditSourceManager().formatBalance(balance + availableCredit));
                        }

                        text.append("</b>");
                    }
                }
            }

            text.append("</html>");

            // Each call starts again from 1.1 times the default size, so a shorter text later can
            // grow back. For example, a 12 pt default gives (int) 13.2 = 13 pt.
            _balanceLabel.setFont(new Font(_defaultFont.getName(), _defaultFont.getStyle(), (int) (_defaultFont.getSize() * 1.1)));
            _balanceLabel.setText(text.toString());

            // Shrink the balance label font if > 70% width of panel
            int panelWidth = getWidth();
            // The limit is 70% of the current panel width. Before the panel has been laid out
            // getWidth() is 0, so any text is too wide and the font drops to the 10 pt floor.
            int maxBalanceTextWidth = (int) (panelWidth * 0.7);

            // Each pass takes 90% of the size, truncated and floored at 10. Since the size only
            // shrinks while above 10, the loop ends; for example, 13 → 11 → 10, and then it stops.
            while (ReleaseStationUtils.getLabelTextWidth(_balanceLabel) > maxBalanceTextWidth && _balanceLabel.getFont().getSize() > 10)
            {
                // Shrink font by 10% (at least 10pt) and try again
                Font currentFont = _balanceLabel.getFont();
                int smallerFontSize = (int) (currentFont.getSize() * 0.9);

                if (smallerFontSize < 10)
                {
                    smallerFontSize = 10;
                }

                Font smallerFont = new Font(currentFont.getName(), currentFont.getStyle(), smallerFontSize);
                logger.debug("Balance label is > 70% of panel width ({} > {}), reducing font size to {}pt.",
                    ReleaseStationUtils.getLabelTextWidth(_balanceLabel), maxBalanceTextWidth, smallerFontSize);
                _balanceLabel.setFont(smallerFont);
            }
        }
    }

    /**
     * Fetches the held jobs and refreshes the table, the bulk-action buttons, the countdown and
     * the auto-logout decisions. Every call restarts the countdown from the full period, so any
     * manual refresh or job action also delays the next auto-refresh.
     */
    public void reloadJobs()
    {
        stopRefreshTimer();
        _refreshIn = _refreshDurationSecs;

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        final SwingWorker<List<ReleaseStationJob>> worker = new SwingWorker<List<ReleaseStationJob>>()
        {
            private volatile boolean _hasReleasableJobs = false;
            private volatile boolean _hasCancelableJobs = false;

            @Override
            public List<ReleaseStationJob> construct()
            {
                final String showJobsForUser;
                // In ReleaseAny mode a null user filter asks for every user's jobs; in other modes
                // only the signed-in user's jobs are requested.
                if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.ReleaseAny)
                {
                    showJobsForUser = null; // Fetch jobs for all users
                }
                else
                {
                    showJobsForUser = _user.getUserName();
                }

                // Passes the manager flag, the user filter, the configured printers, true and the
                // default locale string, in the order the connection's getHeldJobs takes them.
                final List<ReleaseStationJob> jobs = _connection.getHeldJobs(
                    _user.isReleaseStationManager(), showJobsForUser, _config.getPrintersToDisplay(), true,
                    Locale.getDefault().toString());

                // Check if any of the jobs can be cancelled or released
                for (ReleaseStationJob job : jobs)
                {
                    if (job.isCanCancel())
                    {
                        _hasCancelableJobs = true;
                        break;
                    }
                }

                for (ReleaseStationJob job : jobs)
                {
                    if (job.isCanRelease())
                    {
                        _hasReleasableJobs = true;
                        break;
                    }
                }

                return jobs;
            }

            public void finished()
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                List<ReleaseStationJob> jobs = get();
                // Each bulk button is enabled only if at least one job allows that action, so an
                // empty list disables both.
                _printAllButton.setEnabled(_hasReleasableJobs);
                _cancelAllButton.setEnabled(_hasCancelableJobs);

                _printJobTable.setJobList(jobs);

                // The countdown label and the timer come back only when auto-refresh is on (period
                // > 0).
                if (_refreshDurationSecs > 0)
                {
                    _refreshInLabel.setText(format("refresh-in", String.valueOf(_refreshIn)));
                    _refreshTimer.restart();
                }

                // Only snaffle auto-logout if there is something there to see...
                if (!jobs.isEmpty() && _config.getAutoLogout().isEnabled())
                {
                    // Can now enable auto-logout if the setting is enabled
                    setAutoLogoutUnlocked(true);
                }

                // A pending after-release logout takes precedence and fires 3 s after this
                // refresh. Otherwise, WhenNoRemainingJobs logs out 500 ms after a refresh that
                // finds the list empty, but only if an earlier refresh in this session unlocked
                // it. For example, a user releases their two jobs and the next reload returns
                // nothing.
                if (isAutoLogoutAfterRefresh())
                {
                    triggerAutoLogout(3000);
                }
                else if (isAutoLogoutUnlocked() && _config.getAutoLogout() == ReleaseStationConfig.AutoLogoutMode.WhenNoRemainingJobs && jobs.isEmpty())
                {
                    triggerAutoLogout(500);
                }
            }
        };

        worker.start();
    }

    /**
     * Must run on the event thread. Both flags are cleared first, so a later reload cannot
     * schedule a second logout. A one-shot Swing timer then clicks Done after delayMS, which sends
     * DONE to the owner.
     */
    protected void triggerAutoLogout(int delayMS)
    {
        assert SwingUtilities.isEventDispatchThread();

        setAutoLogoutUnlocked(false);
        setAutoLogoutAfterRefresh(false);

        final Timer logoutTimer = new Timer(delayMS, e -> _logoutButton.doClick());
        logoutTimer.setRepeats(false);
        logoutTimer.start();
    }

    /**
     * Builds a FormLayout with content columns 1, 3, 5 and 7 separated by 4dlu gaps, appending
     * rows one at a time while `row` tracks the current one. The result is: row 1 message and
     * countdown, row 3 balance, row 5 Done/recharge/refresh, row 7 the growing job table, row 9
     * print-all/cancel-all, and row 11 exit.
     */
    private void layoutComponents()
    {
        initComponents();
        final FormLayout layout = new FormLayout(
            "left:pref, 4dlu, pref:grow, 4dlu, pref, 4dlu, pref");
        this.setLayout(layout);
        final CellConstraints cc = new CellConstraints();

        int row = 0;

        // Gradient box for the user message area
        Color colorA = SwingUtils.getColorWithAlpha(_config.getFontColor(), 0.1f);
        Color colorB = SwingUtils.getColorWithAlpha(_config.getFontColor(), 0.1f);

        GradientPanel gradientPanel = new GradientPanel(colorA, colorB, false);

        layout.appendRow(new RowSpec("fill:pref"));
        row++;
        this.add(_userMessageArea, cc.xy(3, row, "center, bottom"));
        this.add(_refreshInLabel, cc.xy(7, row, "center, bottom"));

        layout.appendRow(new RowSpec(Sizes.DLUX4));
        row++;

        layout.appendRow(new RowSpec("fill:pref"));
        row++;
        this.add(_balanceLabel, cc.xy(1, row, "left, bottom"));

        layout.appendRow(new RowSpec(Sizes.DLUX4));
        row++;
        layout.appendRow(new RowSpec("fill:pref"));
        row++;

        final JPanel logoutButtonPanel = ButtonBarFactory.buildCenteredBar(_logoutButton);
        logoutButtonPanel.setOpaque(false);
        Dimension prefSize = _logoutButton.getPreferredSize();
        // The 1.45 scale comes from Done's natural size and is also applied to the recharge and
        // refresh buttons, which replaces the refresh size set in initComponents.
        final double scaleFactor = 1.45;
        Dimension preferredDimensionForButton = new Dimension(
            (int) (prefSize.getWidth() * scaleFactor),
            (int) (prefSize.getHeight() * scaleFactor));
        _logoutButton.setPreferredSize(preferredDimensionForButton);

        this.add(logoutButtonPanel, cc.xy(1, row));

        // The recharge button is placed only if the pay station is enabled at construction time;
        // otherwise it is created but never shown.
        if (isPayStationEnabled())
        {
            _addValueButton.setPreferredSize(preferredDimensionForButton);
            final JPanel addValueButtonPanel = ButtonBarFactory.buildCenteredBar(_addValueButton);
            addValueButtonPanel.setOpaque(false);
            this.add(addValueButtonPanel, cc.xy(5, row));
        }

        _refreshButton.setPreferredSize(preferredDimensionForButton);
        final JPanel refreshButtonPanel = ButtonBarFactory.buildCenteredBar(_refreshButton);
        refreshButtonPanel.setOpaque(false);
        this.add(refreshButtonPanel, cc.xy(7, row));


        layout.appendRow(new RowSpec(Sizes.DLUX4));
        row++;
        // The gradient is placed at fixed row 2, the gap between the message row and the balance
        // row, spanning all seven columns and aligned to the top.
        this.add(gradientPanel, cc.xyw(1, 2, 7, CellConstraints.FILL, CellConstraints.TOP));

        layout.appendRow(new RowSpec("fill:default:grow"));
        row++;
        this.add(_printJobTable, cc.xyw(1, row, 7));

        layout.appendRow(new RowSpec(Sizes.DLUX4));
        row++;
        layout.appendRow(new RowSpec("fill:pref"));
        row++;

        // Whether the print-all and cancel-all buttons are placed is read from the config once,
        // when the panel is built.
        if (_config.isShowPrintAll())
        {
            final JPanel printAllButtonPanel = ButtonBarFactory.buildCenteredBar(_printAllButton);
            printAllButtonPanel.setOpaque(false);
            this.add(printAllButtonPanel, cc.xy(5, row));
        }

        if (_config.isShowCancelAll())
        {
            final JPanel cancelAllButtonPanel = ButtonBarFactory.buildCenteredBar(_cancelAllButton);
            cancelAllButtonPanel.setOpaque(false);
            this.add(cancelAllButtonPanel, cc.xy(7, row));
        }

        layout.appendRow(new RowSpec(Sizes.DLUX4));
        row++;
        layout.appendRow(new RowSpec("fill:pref"));
        row++;

        // The exit button is always placed; activate() makes it visible only for authenticated
        // release station managers.
        final JPanel exitButtonPanel = ButtonBarFactory.buildCenteredBar(_exitButton);
        exitButtonPanel.setOpaque(false);
        Dimension exitPrefSize = _exitButton.getPreferredSize();
        _exitButton.setPreferredSize(new Dimension(
            (int) (exitPrefSize.getWidth() * scaleFactor),
            (int) (exitPrefSize.getHeight() * scaleFactor)));
        this.add(exitButtonPanel, cc.xy(1, row));
    }

    /**
     * Loads an icon from a classpath resource relative to this class, and returns null when the
     * resource is not found.
     */
    private ImageIcon createImageIcon(String path)
    {
        URL imgURL = getClass().getResource(path);
        if (imgURL != null)
        {
            return new ImageIcon(imgURL);
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates every button with its listener, plus the labels, the countdown timer and the job
     * table. It must run before layoutComponents places them.
     */
    private void initComponents()
    {
        setOpaque(false);
        // create default font so fonts are consistent
        _defaultFont = new Font(this.getFont().getName(), this.getFont().getStyle(), this.getFont().getSize());

        _printAllButton = PrimarySecondaryButtonFactory.getNewPrimaryButton(format("print-all"));
        _printAllButton.setMnemonic(HOTKEY_PRINT_ALL);
        int fontAverageCharWidth = _printAllButton.getFont().getSize();
        Dimension prefSize = _printAllButton.getPreferredSize();
        // increase button size
        _printAllButton.setPreferredSize(new Dimension(
            (int) (prefSize.getWidth() * 1.45),
            (int) (prefSize.getHeight() * 1.45)));
        try
        {
            // setDisplayedMnemonicIndex rejects indexes outside the text. lastIndexOf gives -1
            // when there is no 'A', which Swing accepts as "no underline". Any exception is
            // swallowed so that an unusual localized label cannot stop construction.
            _printAllButton.setDisplayedMnemonicIndex(StringUtils.lastIndexOf(_printAllButton.getText(), 'A'));
        }
        catch (Exception e)
        {
            // Ignored
        }
        biz.brarorex.pcng.util.swing.SwingUtils.setOpaqueIfRequired(_printAllButton);
        _printAllButton.setOpaque(true);
        // The bulk and refresh buttons send ACTIVITY to the owner before doing their work.
        _printAllButton.addActionListener((ActionEvent evt) -> {
            reportActivityToParent();
            printAllClicked();
        });

        _cancelAllButton = PrimarySecondaryButtonFactory.getNewSecondaryButton(format("cancel-all"));
        _cancelAllButton.setMnemonic(HOTKEY_CANCEL_ALL);
        // increase button size
        prefSize = _cancelAllButton.getPreferredSize();
        _cancelAllButton.setPreferredSize(new Dimension(
            (int) (prefSize.getWidth() * 1.45),
            (int) (prefSize.getHeight() * 1.45)));
        _cancelAllButton.addActionListener((ActionEvent evt) -> {
            reportActivityToParent();
            cancelAllClicked();
        });

        _refreshButton = PrimarySecondaryButtonFactory.getNewSecondaryButton(format("refresh"));
        _refreshButton.setMnemonic(HOTKEY_REFRESH);
        _refreshButton.setPreferredSize(new Dimension(
            (int) (prefSize.getWidth() * 1.45),
            (int) (prefSize.getHeight() * 1.45)));
        _refreshButton.addActionListener((ActionEvent evt) -> {
            reportActivityToParent();
            refreshClicked();
        });

        _addValueButton = PrimarySecondaryButtonFactory.getNewSecondaryButton(format("recharge"));
        _addValueButton.setMnemonic(HOTKEY_RECHARGE);
        // Unregistered users only get an error message. Otherwise the pay station listener is told
        // whether the job list had jobs, so it knows whether to come back to this list afterwards.
        _addValueButton.addActionListener((ActionEvent evt) -> {

            if (!_user.isRegisteredUser())
            {
                _flashPane.show(new FlashMessage.ErrorBuilder(
                    format("must-be-registered-user")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                return;
            }

            reportActivityToParent();

            boolean returnToJobList = !_printJobTable.getJobList().isEmpty();
            _payStationListener.rechargeClicked(_user, returnToJobList);
        });

        _logoutButton = PrimarySecondaryButtonFactory.getNewSecondaryButton(format("done"));
        _logoutButton.setMnemonic(HOTKEY_DONE);
        // The event's source is the anonymous listener, not the panel, because `this` here refers
        // to the listener object.
        _logoutButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                logger.debug("Done button clicked.");
                final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "DONE");
                _actionListener.actionPerformed(evt);
            }
        });

        _exitButton = PrimarySecondaryButtonFactory.getNewSecondaryButton(format("exit"));
        _exitButton.setMnemonic(HOTKEY_EXIT);
        _exitButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                logger.debug("Exit button clicked.");
                final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "EXIT");
                _actionListener.actionPerformed(evt);
            }
        });

        _balanceLabel = new JLabel("");

        _balanceLabel.setForeground(_config.getFontColor());
        // The balance font starts at 1.2 times the default, but setBalanceLabelForUser resets it
        // to 1.1 times on every update.
        _balanceLabel.setFont(ReleaseStationUtils.resizeFont(_defaultFont, 1.2));

        _userMessageArea = new JLabel("");

        _userMessageArea.setForeground(_config.getFontColor());
        _userMessageArea.setFont(new Font(_defaultFont.getName(), Font.BOLD, (int) (_defaultFont.getSize() * 1.2)));

        _refreshInLabel = new JLabel("");
        _refreshInLabel.setForeground(SwingUtils.getColorWithAlpha(_config.getFontColor(), 0.4f));

        // One-second ticks drive the refresh countdown.
        _refreshTimer = new Timer(1000, e -> refreshTimerAction());

        _printJobTable = new PrintJobTablePanel(this, _config);
    }

    /**
     * Starts the credit source session on a worker. The Pair holds the balance first and the
     * exception second, and exactly one of them is set.
     */
    private void initializePayAndRelease(CreditSourceSession session)
    {
        logger.debug("Initialise pay and release: {}", session);
        final SwingWorker<Pair<Double, Exception>> worker = new SwingWorker<Pair<Double, Exception>>()
        {
            @Override
            public Pair<Double, Exception> construct()
            {
                try
                {
                    final Double balance = getCreditSourceManager().startPayAndReleaseSession(session);
                    return Pair.from(balance, null);
                }
                catch (Exception e)
                {
                    return Pair.from(null, e);
                }
            }

            public void finished()
            {
                Pair<Double, Exception> result = get();
                if (result.get1() != null)
                {
                    // Only the error branch acts. The cause's message is preferred over the
                    // wrapper's, and a blank message falls back to a generic localized text shown
                    // in the error color.
                    String errorMessage = result.get1().getLocalizedMessage();
                    if (result.get1().getCause() != null)
                        errorMessage = result.get1().getCause().getLocalizedMessage();
                    if (StringUtils.isBlank(errorMessage))
                    {
                        errorMessage = format("error-starting-pay-and-release");
                    }
                    setUserMessage(errorMessage, _config.getErrorFontColor());
                }
            }
        };
        worker.start();
    }

    /**
     * Tells the owner that the user did something. It is called on every click, from credit source
     * callbacks, and before and after each blocking dialog.
     */
    public void reportActivityToParent()
    {
        final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ACTIVITY");
        _actionListener.actionPerformed(evt);
    }

    /**
     * Sets both the period and the countdown. A positive value starts the ticks; 0 or a negative
     * value stops them.
     */
    private void setRefreshDurationSecs(int secs)
    {
        _refreshDurationSecs = secs;
        _refreshIn = secs;
        _refreshInLabel.setText("");

        if (secs > 0)
        {
            _refreshTimer.start();
        }
        else
        {
            _refreshTimer.stop();
        }
    }

    private void stopRefreshTimer()
    {
        _refreshTimer.stop();
        _refreshInLabel.setText("");
    }

    /**
     * Runs once per second. When the countdown reaches 0, reloadJobs resets it to the full period
     * before the label is written. For example, with a period of 60 the label reads 3, 2, 1 and
     * then 60 again while the reload runs.
     */
    private void refreshTimerAction()
    {
        // A negative period means auto-refresh has been switched off, so the ticks are stopped.
        if (_refreshDurationSecs < 0)
        {
            // We have been auto-refreshing in manager mode, but another mode
            // has kicked in to suppress that... So just turn off...
            stopRefreshTimer();
        }

        _refreshIn--;

        if (_refreshIn == 0)
        {
            reloadJobs();
        }

        _refreshInLabel.setText(format("refresh-in", String.valueOf(_refreshIn)));
    }

    /**
     * A configured timeout is used only if it exceeds 1000 ms; for example, 500 becomes 4000. The
     * same delay drives both the timer and the prompt. The timer releases all jobs unless the user
     * answers No, while Yes releases them at once.
     */
    private void startAutoReleaseTimer()
    {
        final int userTimeout = _config.getAutoReleaseTimeout();
        int autoReleaseTimeout = (userTimeout > 1000) ? userTimeout : _defaultAutoReleaseTimeout;
        _autoReleaseTimer = new Timer(autoReleaseTimeout, e -> doAutoReleaseJobs(autoReleaseTimeout));

        _autoReleaseTimer.start();
        _flashPane.show(new FlashYesNo(
                null,
                format("auto-release-all"),
                _config.getFontColor(),
                _config.getBackgroundColor(),
                (yesSelected) -> {
                    if (yesSelected) {
                        doAutoReleaseJobs(autoReleaseTimeout);
                    } else {
                        _autoReleaseTimer.stop();
                    }
                },
                true),
            autoReleaseTimeout);
    }

    /**
     * Stops the auto-release timer first, so the release runs only once whichever of the timer or
     * the Yes answer came first. It then unlocks auto-logout and schedules the logout after the
     * same delay the confirmation message stays up.
     */
    private void doAutoReleaseJobs(int timeout)
    {
        _autoReleaseTimer.stop();
        setAutoLogoutUnlocked(true);
        triggerAutoLogout(timeout);
        if (!_printJobTable.getJobList().isEmpty()) {
            doPrintAll();
            _flashPane.show(new FlashMessage.Builder(format("auto-release-logout-confirmation")).build(), timeout);
        } else {
            _flashPane.show(new FlashMessage.Builder(format("auto-release-no-jobs-logout-confirmation")).build(), timeout);
        }
    }

    /**
     * Asks for confirmation with the 30 s prompt; only Yes goes on to doPrintAll.
     */
    protected void printAllClicked()
    {
        logger.debug("Print all clicked");
        _flashPane.show(new FlashYesNo(
                null,
                format("confirm-release-all"),
                _config.getFontColor(),
                _config.getBackgroundColor(),
                (yesSelected) -> {
                    if (yesSelected) {
                        doPrintAll();
                    }
                },
                false),
            DEFAULT_FLASH_INPUT_TIMEOUT);
    }

    /**
     * Releases every job that currently allows it, summing their costs first. For example,
     * releasable jobs costing 0.50 and 1.20 plus a non-releasable job costing 0.30 give two jobs
     * and a total of 1.70.
     */
    protected void doPrintAll()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        final List<ReleaseStationJob> allJobs = _printJobTable.getJobList();
        final List<ReleaseStationJob> jobsToRelease = new ArrayList<>(allJobs.size());
        double totalCost = 0;
        for (ReleaseStationJob job : allJobs)
        {
            if (job.isCanRelease())
            {
                jobsToRelease.add(job);
                totalCost += job.getCost();
            }
        }

        logger.debug("Print all - {}. Total cost of jobs: {}", _user.isAnonymous() ? "Anonymous" :
                " User: " + _user.getUserName() + " Balance: " + _user.getAccountDetails().getBalance(), totalCost);

        // Anonymous and enough credit?
        if (_user.isAnonymous() &&
            ReleaseStationUtils.compareCredit(totalCost, 0) > 0 &&
            !isEnoughCreditInCreditSourceSession(totalCost))
        {
            _flashPane.show(new FlashMessage.WarnBuilder(format("not-enough-credit-for-all")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        final CreditSourceSession creditSourceSession = getCreditSourceSession();
        // With an open pay-and-release session, only the part of the total above the account
        // balance has to come from the session. For example, a total of 1.70 and a balance of 1.00
        // require 0.70.
        if (isPayAndReleaseEnabled() && creditSourceSession != null)
        {
            // Check there is enough credit left to release all
            final double amountRequiredFromSource = totalCost - _user.getAccountDetails().getBalance();

            logger.debug("Amount required from source (after balance used): {}", amountRequiredFromSource);
            if (!isEnoughCreditInCreditSourceSession(amountRequiredFromSource))
            {
                _flashPane.show(new FlashMessage.WarnBuilder(format("not-enough-credit-for-all")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            // Jobs are paid and released one at a time, charging the job's owner when no releasing
            // user is charged. On the first exception, a blocking error dialog is shown, the
            // session ends (which clicks Done), and null is returned without trying the remaining
            // jobs.
            final SwingWorker<List<CreditSourceManager.PayAndReleaseJobResponse>> worker = new SwingWorker<List<CreditSourceManager.PayAndReleaseJobResponse>>() {
                @Override
                public List<CreditSourceManager.PayAndReleaseJobResponse> construct() {
                    final List<CreditSourceManager.PayAndReleaseJobResponse> results = new ArrayList<>();
                    for (final ReleaseStationJob job : jobsToRelease)
                    {
                        try
                        {
                            String userToCharge = getUserToCharge();
                            if (userToCharge == null) {
                                userToCharge = job.getUserName();
                            }
                            results.add(
                                    getCreditSourceManager().payAndReleaseJob(userToCharge, job.getCost(), _config.getReleaseToQueues(), job.getEventID()));
                        }
                        catch (Exception e)
                        {
                            logger.error("Pay and release job call failed with error: {}", e.getMessage(), e);
                            _creditSourceEventHandler.displayUserDialog(null,
                                    Messages.getString(CreditSourceManager.class, "CreditSourceManager.fatal-credit-source-error", new String[]{e.getMessage()}),
                                    CreditSource.Callbacks.MessageType.Error);
                            _creditSourceEventHandler.endSession(getCreditSourceSession());
                            return null;
                        }
                    }
                    return results;
                }

                public void finished()
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    final List<CreditSourceManager.PayAndReleaseJobResponse> results = get();
                    // Only the first NotEnoughCredit or Failure response is reported. Jobs and the
                    // balance are reloaded whatever the outcome.
                    if (results != null) {
                        for (CreditSourceManager.PayAndReleaseJobResponse result : results) {
                            if (result.getType() == CreditSourceManager.PayAndReleaseJobResponse.Type.NotEnoughCredit) {
                                _flashPane.show(new FlashMessage.WarnBuilder(format("not-enough-credit-for-all")).build(),
                                        DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            } else if (result.getType() == CreditSourceManager.PayAndReleaseJobResponse.Type.Failure) {
                                _flashPane.show(new FlashMessage.WarnBuilder(format("pay-and-release-failure")).build(),
                                        DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            }
                        }
                    }
                    reloadJobs();
                    reloadUserAccountDetails(false);
                }
            };
            worker.start();
        }
        else
        {
            // Without pay-and-release, all job IDs go to the server in one releaseJobs call. The
            // user to charge may be null, in which case no specific user is charged.
            final SwingWorker<JobReleaseStatus> workerNoPnR = new SwingWorker<JobReleaseStatus>()
            {
                @Override
                public JobReleaseStatus construct()
                {
                    final Vector<String> releaseToQueues = _config.getReleaseToQueues();
                    final Vector<String> jobIds = new Vector<>();
                    for (ReleaseStationJob job : jobsToRelease)
                    {
                        jobIds.add(job.getEventID());
                    }

                    return _connection.releaseJobs(jobIds, getUserToCharge(), releaseToQueues, _config.isBlockReleaseOnPrinterError());
                }

                public void finished()
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    final JobReleaseStatus status = get();

                    // A null status shows no message; the list is still reloaded.
                    if (status != null)
                    {
                        switch (status.getStatus())
                        {
                            case Success:
                                break; // Do nothing
                            case NotEnoughCredit:
                                _flashPane.show(new FlashMessage.WarnBuilder(format("not-enough-credit-for-all")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            case NoPotentialRedirectQueues:
                                _flashPane.show(new FlashMessage.WarnBuilder(format("no-potential-redirect-queues")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            case QueueInError:
                                // A queue error is turned into a printer-specific message by
                                // mapErrorInfoStatusToMessage.
                                final String message = mapErrorInfoStatusToMessage(status.getErrorInfo());
                                _flashPane.show(new FlashMessage.WarnBuilder(message).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            case FilterRestriction:
                                _flashPane.show(new FlashMessage.WarnBuilder(format("print-restrictions")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            default:
                                _flashPane.show(new FlashMessage.ErrorBuilder(format("job-release-failed", status.getStatus().name())).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                        }
                    }
                    reloadJobs();
                }
            };
            workerNoPnR.start();
        }

        // Restarted as soon as the worker has been started, so the delayed reload happens 10.5 s
        // after the click, not after the release finishes.
        _refreshAfterJobActionTimer.restart();
    }

    /**
     * Returns the releasing user's name only when chargeUserThatReleases holds; callers that get
     * null either charge the job owner or pass null to the server.
     */
    @Nullable
    protected String getUserToCharge()
    {
        if (chargeUserThatReleases())
        {
            // only if we are in ReleaseAny mode, auth means we should charge the currently auth'd user
            // for any jobs.
            return _user.getUserName();
        }
        else
        {
            // Otherwise no specific user is charged
            return null;
        }
    }

    /**
     * True only in ReleaseAny mode for a registered user who is authenticated or anonymous.
     */
    private boolean chargeUserThatReleases()
    {
        return _config.getMode() == ReleaseStationConfig.ReleaseStationMode.ReleaseAny &&
                (_user.isAuthenticated() || _user.isAnonymous()) &&
                _user.isRegisteredUser();
    }

    /**
     * Asks for confirmation with the 30 s prompt; only Yes goes on to doCancelAll.
     */
    protected void cancelAllClicked()
    {
        _flashPane.show(new FlashYesNo(
                null,
                format("confirm-cancel-all"),
                _config.getFontColor(),
                _config.getBackgroundColor(),
                (yesSelected) -> {
                    if (yesSelected) {
                        doCancelAll();
                    }
                },
                false),
            DEFAULT_FLASH_INPUT_TIMEOUT);
    }

    /**
     * Cancels every job that currently allows it, in one server call. The result is not inspected,
     * and the list is reloaded afterwards.
     */
    protected void doCancelAll()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        final List<ReleaseStationJob> jobs = _printJobTable.getJobList();
        final Vector<String> jobIds = new Vector<>(jobs
            .size());

        for (ReleaseStationJob job : jobs)
        {
            if (job.isCanCancel())
            {
                jobIds.add(job.getEventID());
            }
        }

        final SwingWorker<Object> worker = new SwingWorker<Object>()
        {
            @Override
            public Object construct()
            {
                _connection.cancelJobs(jobIds);
                return null;
            }

            public void finished()
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                reloadJobs();
            }
        };
        worker.start();
        _refreshAfterJobActionTimer.restart();
    }

    protected void refreshClicked()
    {
        logger.debug("Refresh button clicked.");
        reloadJobs();
        reloadUserAccountDetails(false);
    }

    /**
     * Fetches fresh account details for registered users only. If the server returns null, the old
     * details are kept, but the balance line is still redrawn. With block true the caller waits on
     * join, and an interrupt restores the thread's flag and stops the wait.
     */
    private void reloadUserAccountDetails(boolean block)
    {
        if (_user.isRegisteredUser())
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Run on the swing worker thread
            final SwingWorker<Object> worker = new SwingWorker<Object>() {
                ReleaseStationUser.AccountDetails _acct;
                @Override
                public Object construct() {
                    _acct = _connection.getUserAccountDetails(_user.getUserName());
                    return null;
                }

                public void finished() {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    if (_acct != null)
                    {
                        _user.setAccountDetails(_acct);
                    }
                    setBalanceLabelForUser();
                }
            };
            worker.start();
            if (block) {
                try {
                    worker.join();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Clears both action flags up front, so a repeated click on the same job is ignored until this
     * one is settled. Every path that ends without starting a release restores them: not enough
     * anonymous credit, a No answer, or a dismissed prompt.
     */
    public void releaseJobClicked(final ReleaseStationJob job)
    {
        reportActivityToParent();

        if (!job.isCanRelease())
        {
            logger.debug("Tried to release a job with canRelease=false. Ignoring.");
            // Already cancelled or released, ignore
            return;
        }

        // Play it safe
        job.setCanRelease(false);
        job.setCanCancel(false);

        final String docName = StringUtils.abbreviate(job.getDocumentName(), MAX_DOC_NAME_LENGTH);

        boolean doRelease = true;

        // An anonymous release with a positive cost under pay-and-release must be covered by the
        // session credit. Otherwise the not-enough-credit handling runs with a balance of 0.
        if (_user.isAnonymous() &&
            ReleaseStationUtils.compareCredit(job.getCost(), 0) > 0 &&
            isPayAndReleaseEnabled() &&
            !isEnoughCreditInCreditSourceSession(job.getCost()))
        {
            doRelease = false;
            handleNotEnoughCredit(0, job.getCost());
        }

        if (doRelease && isReleaseAndChargeConfirmationRequired(job))
        {
            // The final listener restores the job's flags when the prompt is dismissed without a
            // Yes, just as a No answer does.
            _flashPane.show(
                new FlashYesNo(
                    null,
                    format("confirm-release-and-charge", docName),
                    _config.getFontColor(),
                    _config.getBackgroundColor(),
                    (yesSelected) -> {
                        if (yesSelected) {
                            doReleaseJob(job);
                        } else {
                            job.setCanRelease(true);
                            job.setCanCancel(true);
                        }
                    },
                    false),
                DEFAULT_FLASH_INPUT_TIMEOUT,
                (e) -> { job.setCanRelease(true); job.setCanCancel(true); }
            );
        }
        else if (doRelease)
        {
            doReleaseJob(job);
        }
        else
        {
            job.setCanRelease(true);
            job.setCanCancel(true);
        }
    }

    /**
     * Uses pay-and-release only when it is active, a credit source session is open and the job is
     * charged to a user; every other job goes through the plain server release.
     */
    private void doReleaseJob(final ReleaseStationJob job)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (isPayAndReleaseEnabled() && getCreditSourceSession() != null && job.isChargeToUser())
        {
            final SwingWorker<CreditSourceManager.PayAndReleaseJobResponse> payAndReleaseWorker = new SwingWorker<CreditSourceManager.PayAndReleaseJobResponse>()
            {
                @Override
                public CreditSourceManager.PayAndReleaseJobResponse construct()
                {
                    String userToCharge = getUserToCharge();
                    if (userToCharge == null) {
                        userToCharge = job.getUserName();
                    }
                    final String jobEventId = job.getEventID();
                    logger.debug("Requesting pay and release. [jobEventId={},userToCharge={}]", jobEventId, userToCharge);
                    try
                    {
                        // On an exception: a blocking error dialog is shown, the session ends
                        // (which clicks Done), the job's flags are restored so it can be retried,
                        // and null is returned.
                        return getCreditSourceManager().payAndReleaseJob(userToCharge, job.getCost(), _config.getReleaseToQueues(), jobEventId);
                    }
                    catch (Exception e)
                    {
                        logger.error("Pay and release job call failed with error: {}", e.getMessage(), e);
                        _creditSourceEventHandler.displayUserDialog(null,
                                Messages.getString(CreditSourceManager.class, "CreditSourceManager.fatal-credit-source-error", new String[]{e.getMessage()}),
                                CreditSource.Callbacks.MessageType.Error);
                        _creditSourceEventHandler.endSession(getCreditSourceSession());
                        job.setCanRelease(true);
                        job.setCanCancel(true);
                        return null;
                    }
                }

                public void finished()
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    final CreditSourceManager.PayAndReleaseJobResponse status = get();
                    // Success in AfterJobRelease mode arms the logout that the reload below
                    // triggers. NotEnoughCredit first offers a pay station recharge, and only if
                    // that is unavailable or declined reports the shortfall against the current
                    // balance. Failure shows the response's own message, or a default one.
                    if (status != null && status.getType() != null)
                    {
                        switch (status.getType())
                        {
                            case Success:
                            {
                                if (_config.getAutoLogout() == ReleaseStationConfig.AutoLogoutMode.AfterJobRelease)
                                {
                                    setAutoLogoutAfterRefresh(true);
                                }
                                break;
                            }
                            case NotEnoughCredit:
                            {
                                if (!handleJobViaPayStation(job))
                                {
                                    handleNotEnoughCredit(_user.getAccountDetails().getBalance(), job.getCost());
                                }
                                break;
                            }
                            case Failure:
                            {
                                final String message = (status.getMessage() == null) ? format("pay-and-release-failure") : status.getMessage();
                                _flashPane.show(new FlashMessage.ErrorBuilder(message).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            }
                        };
                    }

                    reloadJobs();
                    reloadUserAccountDetails(false);
                }
            };
            payAndReleaseWorker.start();
        }
        else
        {
            final SwingWorker<JobReleaseStatus> worker = new SwingWorker<JobReleaseStatus>()
            {
                @Override
                public JobReleaseStatus construct()
                {
                    final String jobEventId = job.getEventID();
                    final String userToCharge = getUserToCharge();
                    logger.debug("Requesting release. [jobEventId={},userToCharge={}]", jobEventId, userToCharge);
                    try
                    {
                        // On an exception the error is posted through runOnEventThread, so the
                        // flash pane is updated on the event thread, and the job's flags are
                        // restored.
                        return _connection.releaseJob(jobEventId, userToCharge, _config.getReleaseToQueues(), _config.isBlockReleaseOnPrinterError());
                    }
                    catch (Exception e)
                    {
                        logger.error("Release job call failed with error: {}", e.getMessage(), e);
                        runOnEventThread(() -> _flashPane.show(new FlashMessage.ErrorBuilder(
                            format("job-release-failed", String.valueOf(e.getMessage()))).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT), false);
                        job.setCanRelease(true);
                        job.setCanCancel(true);
                        return null;
                    }
                }

                public void finished()
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    final JobReleaseStatus status = get();

                    if (status != null)
                    {
                        switch (status.getStatus())
                        {
                            case Success:
                            {
                                if (_config.getAutoLogout() == ReleaseStationConfig.AutoLogoutMode.AfterJobRelease)
                                {
                                    setAutoLogoutAfterRefresh(true);
                                }
                                break;
                            }
                            // Without pay-and-release, a credit shortfall offers the pay station
                            // recharge, and shows a plain warning if that is not taken.
                            case NotEnoughCredit:
                                if (!handleJobViaPayStation(job))
                                {
                                    _flashPane.show(new FlashMessage.WarnBuilder(format("not-enough-credit")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                }
                                break;
                            case NoPotentialRedirectQueues:
                                _flashPane.show(new FlashMessage.WarnBuilder(format("no-potential-redirect-queues")).build(),
                                    DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            case QueueInError:
                                final String message = mapErrorInfoStatusToMessage(status.getErrorInfo());
                                _flashPane.show(new FlashMessage.WarnBuilder(message).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            case FilterRestriction:
                                _flashPane.show(new FlashMessage.WarnBuilder(format("print-restrictions")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                            default:
                                _flashPane.show(new FlashMessage.ErrorBuilder(format("job-release-failed", status.getStatus().name())).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
                                break;
                        }
                    }

                    reloadJobs();
                }
            };

            worker.start();
        }

        _refreshAfterJobActionTimer.restart();
    }

    /**
     * More than one printer in error gives one generic message. Otherwise the single printer's
     * status picks the text, and unlisted statuses fall back to "error-other".
     */
    private String mapErrorInfoStatusToMessage(JobReleaseStatus.ReleaseStatusErrorInfo errorInfo)
    {
        if (errorInfo.getPrinterIds().size() > 1)
        {
            return format("error-multiple");
        }
        else
        {
            String s;
            switch (errorInfo.getPrinterStatus())
            {
            case PAPER_JAM: s = format("error-paper-jam"); break;
            case PAPER_OUT: s = format("error-paper-out"); break;
            case OUTPUT_BIN_FULL: s = format("error-output-bin-full"); break;
            case NO_TONER: s = format("error-no-toner"); break;
            case DOOR_OPEN: s = format("error-door-open"); break;
            default: s = format("error-other"); break;
            }
            return s;
        }
    }

    /**
     * Finds the first listed job with this event ID and releases it; an unknown ID does nothing.
     */
    public void releaseJobClicked(final String jobEventId)
    {
        for (ReleaseStationJob job : _printJobTable.getJobList())
        {
            if (job.getEventID().equals(jobEventId))
            {
                logger.debug("Release job called.");
                releaseJobClicked(job);
                return;
            }
        }
    }

    /**
     * The wait cursor is set before the prompt appears. Every outcome puts it back: the worker's
     * finished() after Yes, a No answer, or a dismissed prompt. Unlike release, the job's action
     * flags are not changed here.
     */
    public void cancelJobClicked(final ReleaseStationJob job)
    {
        reportActivityToParent();

        final String docName = StringUtils.abbreviate(job.getDocumentName(), MAX_DOC_NAME_LENGTH);

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        _flashPane.show(new FlashYesNo(
                null,
                format("confirm-cancel", docName), _config.getFontColor(),
                _config.getBackgroundColor(),
                (yesSelected) -> {
                    if (yesSelected) {
                        final SwingWorker<Object> cancelWorker = new SwingWorker<Object>()
                        {
                            @Override
                            public Object construct()
                            {
                                _connection.cancelJob(job.getEventID());
                                return null;
                            }

                            public void finished()
                            {
                                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                reloadJobs();
                            }
                        };

                        cancelWorker.start();
                        _refreshAfterJobActionTimer.restart();
                    } else {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                },
                false),
            DEFAULT_FLASH_INPUT_TIMEOUT,
            (e) -> setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)));
    }

    /**
     * Shows the server's denial reason in a message with fixed background and foreground colors,
     * for the usual 10 s.
     */
    public void deniedJobClicked(final ReleaseStationJob job)
    {
        _flashPane.show(new FlashMessage.Builder(format("denied-reason", job.getDeniedReason()))
            .background(Color.decode("#FFCCCC"))
            .foreground(Color.decode("#CC0000"))
            .build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Only do the "You are about to release and charge..." confirmation if
     * the releasing user is charged, the job has a cost, the job isn't the
     * user's own job and the user isn't anonymous.
     */
    private boolean isReleaseAndChargeConfirmationRequired(ReleaseStationJob job)
    {
        if (!chargeUserThatReleases())
        {
            return false;
        }

        if (job.getCost() <= 0.0)
        {
            return false;
        }

        // A job whose owner matches the charged user, ignoring case, needs no confirmation; for
        // example, "ABC" releasing a job owned by "abc".
        if (StringUtils.equalsIgnoreCase(job.getUserName(), getUserToCharge()))
        {
            return false;
        }

        return !_user.isAnonymous();
    }

    /**
     * If the pay station is enabled for a registered user and we are not in manager mode,
     * ask the user whether to add credit now to release the job.
     * @return true if the recharge to release the job was started
     */
    private boolean handleJobViaPayStation(final ReleaseStationJob job)
    {
        if (isPayStationEnabled() && _user.isRegisteredUser() && _config.getMode() != ReleaseStationConfig.ReleaseStationMode.Manager)
        {
            // JOptionPane shows a modal dialog; the worker's finished() waits here until the user
            // answers, and only Yes starts the recharge.
            if (JOptionPane.showConfirmDialog(this,
                format("add-credit-now"),
                getPopupTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                _payStationListener.rechargeToReleaseJob(_user, job.getCost(), job.getEventID());
                return true;
            }
        }
        return false;
    }

    /**
     * Handles not enough credit. If pay and release is active the credit source manager
     * is consulted first; the default not enough credit message is shown if it returns true.
     * @param balance user account balance, 0 for anonymous users
     * @param jobCost cost of the job
     */
    private void handleNotEnoughCredit(double balance, double jobCost)
    {
        final SwingWorker<Boolean> worker = new SwingWorker<Boolean>() {
            @Override
            public Boolean construct() {
                // With an open session, the manager's notEnoughCredit decides whether the standard
                // warning is still shown. Without a session the warning is always shown.
                if (isPayAndReleaseEnabled() && getCreditSourceSession() != null) {
                    return getCreditSourceManager().notEnoughCredit(balance, jobCost);
                } else {
                    return true;
                }
            }
            @Override
            public void finished()
            {
                final boolean proceed = get();
                if (proceed)
                    _flashPane.show(new FlashMessage.WarnBuilder(format("not-enough-credit")).build(), DEFAULT_FLASH_MESSAGE_TIMEOUT);
            }
        };
        worker.start();
    }

    /**
     * Wraps the text in html tags so the label renders it as HTML. Null text becomes an empty
     * message, and a null color keeps the current foreground.
     */
    protected void setUserMessage(String message, Color color)
    {
        if (message == null)
        {
            message = "";
        }
        String html = "<html>" + message + "</html>";
        _userMessageArea.setText(html);
        if (color != null)
        {
            _userMessageArea.setForeground(color);
        }
    }

    protected String getPopupTitle()
    {
        return format("popup-title");
    }

    /**
     * Every message key is looked up under the "JobPanel." prefix; for example,
     * format("refresh-in", "60") reads "JobPanel.refresh-in" with the argument "60".
     */
    protected static String format(String key, String... args)
    {
        String fullKey = "JobPanel." + key;
        return Messages.getString(ReleaseStationJobsPanel.class, fullKey, args);
    }

    public boolean isAllowCancelAll()
    {
        return _allowCancelAll;
    }

    /**
     * Also shows or hides the cancel-all button to match.
     */
    public void setAllowCancelAll(boolean allowCancelAll)
    {
        _allowCancelAll = allowCancelAll;
        _cancelAllButton.setVisible(allowCancelAll);
    }

    public boolean isAllowRefreshAll()
    {
        return _allowRefreshAll;
    }

    public void setAllowRefreshAll(boolean allowRefreshAll)
    {
        _allowRefreshAll = allowRefreshAll;
        _printAllButton.setVisible(_allowRefreshAll);
    }

    /**
     * False when there is no credit source manager; otherwise the pay station config decides.
     */
    private boolean isPayStationEnabled()
    {
        if (getCreditSourceManager() == null) {
            return false;
        }
        return getCreditSourceManager().getPayStationConfig().isEnabled();
    }

    /**
     * Reads _user, so it is only meaningful after activate(). The checks run in order: manager
     * present, registered user, not Manager mode, restricted balance (anonymous users skip this
     * one), and pay-and-release enabled in config. The manager has the final say for this user.
     */
    private boolean isPayAndReleaseEnabled()
    {
        if (getCreditSourceManager() == null) {
            return false;
        }
        // Must be a registered user
        if (!_user.isRegisteredUser()) {
            return false;
        }
        // Must be a release station, not manager
        if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.Manager) {
            return false;
        }
        // Balance must be "restricted" unless anonymous
        if (!_user.isAnonymous() && !_user.getAccountDetails().isRestricted()) {
            return false;
        }

        // Must be enabled in the pay and release config
        if (getCreditSourceManager().getPayAndReleaseConfig().isEnabled()) {
            return getCreditSourceManager().isPayAndReleaseEnabledForUser(_user.getUserName(), _user.isAnonymous());
        }
        return false;
    }

    @Nullable
    private CreditSourceManager getCreditSourceManager()
    {
        return _creditSourceManager;
    }

    private CreditSourceSession getCreditSourceSession()
    {
        if (getCreditSourceManager() == null) {
            return null;
        }
        return getCreditSourceManager().getCreditSourceSession();
    }

    public CreditSourceEventHandler getPayEventHandler()
    {
        return _creditSourceEventHandler;
    }

    /**
     * These flags are set and read from activate(), the workers' finished() callbacks and timer
     * actions; the accessors synchronize on the panel.
     */
    protected synchronized boolean isAutoLogoutUnlocked()
    {
        return _autoLogoutUnlocked;
    }

    protected synchronized void setAutoLogoutUnlocked(boolean autoLogoutUnlocked)
    {
        _autoLogoutUnlocked = autoLogoutUnlocked;
    }

    protected synchronized boolean isAutoLogoutAfterRefresh()
    {
        return _autoLogoutAfterRefresh;
    }

    protected synchronized void setAutoLogoutAfterRefresh(boolean autoLogoutAfterRefresh)
    {
        _autoLogoutAfterRefresh = autoLogoutAfterRefresh;
    }

    /**
     * On the event thread the runnable runs inline, whatever andWait says. Off it, invokeAndWait
     * or invokeLater is used. An exception thrown by the runnable is logged rather than rethrown,
     * and an interrupt restores the thread's flag.
     */
    private void runOnEventThread(Runnable runnable, boolean andWait)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
        	try
        	{
	            if (andWait)
	            {
	                SwingUtilities.invokeAndWait(runnable);
	            }
	            else
	            {
	                SwingUtilities.invokeLater(runnable);
	            }
        	}
        	catch (InterruptedException ie)
        	{
        		Thread.currentThread().interrupt();
        	}
        	catch (InvocationTargetException ite)
        	{
        		logger.error(ite.getMessage(), ite);
        	}
        }
    }

    /**
     * False when there is no credit source manager; otherwise the manager checks the session
     * credit against the amount.
     */
    private boolean isEnoughCreditInCreditSourceSession(double amount)
    {
        final CreditSourceManager csm = getCreditSourceManager();
        if (csm == null)
        {
            return false;
        }
        return getCreditSourceManager().hasEnoughSessionCreditFor(amount);
    }

    /**
     * Receives credit source callbacks. All of them except userWantsRemainderReturned do nothing,
     * or return null, while the panel is inactive. The dialog methods show a flash component on
     * the event thread, then block the calling thread on a monitor until it is submitted or
     * dismissed.
     */
    class CreditSourceEventHandler implements CreditSourceManager.CreditSourceEventListener
    {
        @Override
        public boolean isActive()
        {
            return _active;
        }

        @Override
        public void reportActivity()
        {
            if (!isActive())
            {
                return;
            }
            runOnEventThread(ReleaseStationJobsPanel.this::reportActivityToParent, false);
        }

        @Override
        public void credit(String formattedTotalAmount, String formattedNewBalance)
        {
            if (!isActive())
            {
                return;
            }
            // New credit triggers an account reload, which redraws the balance line.
            reloadUserAccountDetails(false);
        }

        @Override
        public void updateAvailableCredit(Double amount)
        {
            if (!isActive())
            {
                return;
            }
            runOnEventThread(ReleaseStationJobsPanel.this::setBalanceLabelForUser, false);
        }

        @Override
        public void endSession(CreditSourceSession session)
        {
            if (!isActive())
            {
                return;
            }
            // Ending the session clicks Done, which sends DONE to the owner.
            runOnEventThread(() -> _logoutButton.doClick(), false);
        }

        @Override
        public void displayUserMessage(String message, CreditSource.Callbacks.MessageType type)
        {
            if (!isActive())
            {
                return;
            }
            // Warnings and errors use their configured font colors; any other message type uses
            // the normal font color.
            final Color fontColor;
            switch (type)
            {
                case Warning:
                    fontColor = _config.getWarningFontColor();
                    break;
                case Error:
                    fontColor = _config.getErrorFontColor();
                    break;
                default:
                    fontColor = _config.getFontColor();
                    break;
            }
            runOnEventThread(() -> setUserMessage(message, fontColor), false);
        }

        @Override
        public void displayUserDialog(String title, String message, CreditSource.Callbacks.MessageType type)
        {
            // Must not run on the event thread. There the show step would run inline, and the wait
            // below would then block the very thread that has to deliver the dismissal.
            assert !SwingUtilities.isEventDispatchThread();
            if (!isActive())
            {
                return;
            }
            reportActivityToParent();

            final Pair<Color, Color> messageColors = getMessageColorsByMessageType(type);

            // The flag is checked in a loop while holding the lock. A dismissal that happens
            // before the wait starts is still seen, and spurious wakeups are ignored.
            final Object lock = new Object();
            final boolean[] dismissed = new boolean[1];
            runOnEventThread( () -> {
                    final ActionListener dismissListener = e -> {
                        synchronized (lock)
                        {
                            dismissed[0] = true;
                            lock.notify();
                        }
                    };
                    _flashPane.show(
                        new FlashMessage.Builder(message).title(title)
                                                         .background(messageColors.get0()).foreground(messageColors.get1())
                                                         .build(),
                        null,
                        dismissListener);
                }, true);

            synchronized (lock)
            {
                try
                {
                    while (!dismissed[0])
                    {
                        lock.wait();
                    }
                }
                catch (InterruptedException ie)
                {
                	Thread.currentThread().interrupt();
                }
            }

            reportActivityToParent();
        }

        @Override
        public Boolean displayUserYesNoDialog(String title, String message, CreditSource.Callbacks.MessageType type)
        {
            if (!isActive())
            {
                return null;
            }
                reportActivityToParent();

            // A dismissal without a Yes/No answer leaves result[0] null, so the caller gets null
            // in that case.
            final Boolean[] result = new Boolean[1];
            final boolean[] done = new boolean[1];
            runOnEventThread( () -> {
                    final ActionListener dismissListener = e -> {
                        synchronized (result)
                        {
                            done[0] = true;
                            result.notify();
                        }
                    };
                    _flashPane.show(
                        new FlashYesNo(
                            title,
                            message,
                            _config.getFontColor(),
                            _config.getBackgroundColor(),
                            (yesSelected) -> {
                                synchronized (result)
                                {
                                    result[0] = yesSelected;
                                    done[0] = true;
                                    result.notify();
                                }
                            },
                            true),
                        null,
                        dismissListener);
                }, true);

            // This waits on the result array's monitor, the same object the answer and dismiss
            // listeners notify.
            synchronized (result)
            {
                try
                {
                    while (!done[0])
                    {
                        result.wait();
                    }
                }
                catch (InterruptedException ie)
                {
                	Thread.currentThread().interrupt();
                }
            }

            reportActivityToParent();
            return result[0];
        }

        @Override
        public String displayUserInputDialog(String title, String message)
        {
            if (!isActive())
            {
                return null;
            }
                reportActivityToParent();

            // Returns null when the input is dismissed instead of submitted.
            final String[] input = new String[1];
            final boolean[] done = new boolean[1];
            runOnEventThread( () -> {
                    final ActionListener dismissListener = e -> {
                        synchronized (input)
                        {
                            done[0] = true;
                            input.notify();
                        }
                    };
                    final FlashInput flashInput = new FlashInput.Builder()
                        .title(title)
                        .text(message)
                        .foreground(_config.getFontColor())
                        .background(_config.getBackgroundColor())
                        .submitListener((inputSubmit) -> {
                            synchronized (input)
                            {
                                input[0] = inputSubmit;
                                done[0] = true;
                                input.notify();
                            }
                        })
                        .activityListener((activity) -> reportActivityToParent())
                        .build();
                    // Focusing the input field brings up the on-screen keyboard.
                    flashInput.addFocusListenerOnInput(new OnScreenKeyboardFocusListener(_osk, "flashInput", true));
                    _flashPane.show(flashInput, null, dismissListener);
                }, true);

            synchronized (input)
            {
                try
                {
                    while (!done[0])
                    {
                        input.wait();
                    }
                }
                catch (InterruptedException ie)
                {
                	Thread.currentThread().interrupt();
                }
            }

            reportActivityToParent();
            return input[0];
        }

        @Override
        public String displayUserPasswordInputDialog(String title, String message)
        {
            if (!isActive())
            {
                return null;
            }
            reportActivityToParent();

            // Same blocking pattern as the text input, but with a password field; a dismissal
            // returns null.
            final String[] password = new String[1];
            final boolean[] done = new boolean[1];
            runOnEventThread(() -> {
                final ActionListener dismissListener = e -> {
                    synchronized (password)
                    {
                        done[0] = true;
                        password.notify();
                    }
                };
                final FlashPasswordInput passwordInput = new FlashPasswordInput.Builder()
                    .title(title)
                    .text(message)
                    .foreground(_config.getFontColor())
                    .background(_config.getBackgroundColor())
                    .submitListener((inputSubmit) -> {
                        synchronized (password)
                        {
                            password[0] = inputSubmit;
                            done[0] = true;
                            password.notify();
                        }
                    })
                    .activityListener((activity) -> reportActivityToParent())
                    .build();
                passwordInput.addFocusListenerOnInput(new OnScreenKeyboardFocusListener(_osk, "flashPasswordInput", true));
                _flashPane.show(passwordInput, null, dismissListener);
            }, true);

            synchronized (password)
            {
                try
                {
                    while (!done[0])
                    {
                        password.wait();
                    }
                }
                catch (InterruptedException ie)
                {
                	Thread.currentThread().interrupt();
                }
            }

            reportActivityToParent();
            return password[0];
        }


        @Override
        public String displayUserCardInputDialog(final String title, final String message,
                                                 final String header, final String trailer, final Pattern pattern, final Integer autoSubmitTimeMS)
        {
            if (!isActive())
            {
                return null;
            }

            reportActivityToParent();

            // The header, trailer, pattern and auto-submit time are passed straight to the card
            // input component; a dismissal returns null.
            final String[] cardNumber = new String[1];
            final boolean[] done = new boolean[1];
            runOnEventThread( () -> {
                    final ActionListener dismissListener = e -> {
                        synchronized (cardNumber)
                        {
                            done[0] = true;
                            cardNumber.notify();
                        }
                    };
                    final FlashCardInput flashCardInput = new FlashCardInput.Builder()
                        .title(title)
                        .text(message)
                        .header(header)
                        .trailer(trailer)
                        .pattern(pattern)
                        .autoSubmitTimeMS(autoSubmitTimeMS)
                        .foreground(_config.getFontColor())
                        .background(_config.getBackgroundColor())
                        .submitListener((passwordSubmit) -> {
                            synchronized (cardNumber)
                            {
                                cardNumber[0] = passwordSubmit;
                                done[0] = true;
                                cardNumber.notify();
                            }
                        })
                        .activityListener((activity) -> reportActivityToParent())
                        .build();
                    flashCardInput.addFocusListenerOnInput(new OnScreenKeyboardFocusListener(_osk, "flashCardInput", true));
                    _flashPane.show(flashCardInput, null, dismissListener);
                }, true);

            synchronized (cardNumber)
            {
                try
                {
                    while (!done[0])
                    {
                        cardNumber.wait();
                    }
                }
                catch (InterruptedException ie)
                {
                	Thread.currentThread().interrupt();
                }
            }

            reportActivityToParent();
            return cardNumber[0];
        }

        /**
         * Shows a modal choice between putting the remainder on the account (index 0) and
         * returning it (index 1). Only index 1 gives true, so closing the dialog (-1) keeps the
         * remainder on the account.
         */
        @Override
        public boolean userWantsRemainderReturned(String title, double amount) {
            final boolean[] returnRemainder = new boolean[1];
            runOnEventThread(() -> {
                reportActivityToParent();
                final String message = format("remainder-msg", getCreditSourceManager().formatBalance(amount));
                final Object[] options = {format("remainder-to-account"), format("remainder-return")};
                final int option = JOptionPane.showOptionDialog(ReleaseStationJobsPanel.this,
                        message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                returnRemainder[0] = option == 1;
            }, true);
            return returnRemainder[0];
        }

        /**
         * Maps each of the three message types to FlashMessage's default background and foreground
         * colors, returned as (background, foreground).
         */
        private Pair<Color, Color> getMessageColorsByMessageType(CreditSource.Callbacks.MessageType messageType) {
            final Color background = switch (messageType) {
                case Warning -> FlashMessage.DEFAULT_WARN_BACKGROUND;
                case Error -> FlashMessage.DEFAULT_ERROR_BACKGROUND;
                case Information -> FlashMessage.DEFAULT_INFO_BACKGROUND;
            };
            final Color foreground = switch (messageType) {
                case Warning -> FlashMessage.DEFAULT_WARN_FOREGROUND;
                case Error -> FlashMessage.DEFAULT_ERROR_FOREGROUND;
                case Information -> FlashMessage.DEFAULT_INFO_FOREGROUND;
            };
            return Pair.from(background, foreground);
        }
    }

    /**
     * Implemented by the owner of the panel. rechargeClicked comes from the recharge button;
     * rechargeToReleaseJob comes from a credit shortfall and carries the job's cost and event ID.
     */
    public interface PayStationButtonListener
    {
        void rechargeClicked(ReleaseStationUser user, boolean returnToJobList);
        void rechargeToReleaseJob(ReleaseStationUser user, double jobCost, String jobEventId);
    }

}
