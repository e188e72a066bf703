/*
 * Runs a Swing kiosk window for a print release station: it signs users in and then switches a
 * CardLayout between a login card, a jobs card and, when enabled, a pay station card. Card
 * numbers, usernames and anonymous requests reach tryCardLogin, tryUsernameLogin or
 * tryAnonymousLogin, either from the login panel, from flash prompts for a PIN or password, or
 * from authentication provider callbacks; all of them finish in completeLogin, which picks the
 * next card from the station mode. Each panel switch runs a SwingWorker whose construct step asks
 * the current panels to deactivate and whose finished step shows the new card only if they agreed.
 * A shared _lastActivity timestamp is refreshed by user activity and polled by an idle thread that
 * returns to the login card, while a Swing timer re-authenticates the station with the server
 * every ten minutes. Closing the window needs manager mode or a user with close rights, and
 * shutdown stops the credit source manager before the process exits.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.common.release.ReleaseStationRegisterUserResponse;
import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.release.authentication.AuthenticationProvider;
import biz.brarorex.pcng.release.paystation.CreditSourceManager;
import biz.brarorex.pcng.release.paystation.CreditSourceSession;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.BrowserLinkUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.concurrent.Threads;
import biz.brarorex.pcng.util.swing.DialogUtils;
import biz.brarorex.pcng.util.swing.GradientPanel;
import biz.brarorex.pcng.util.swing.SwingUtils;
import biz.brarorex.pcng.util.swing.SwingWorker;
import biz.brarorex.pcng.util.swing.flash.FlashMessage;
import biz.brarorex.pcng.util.swing.flash.FlashPane;
import biz.brarorex.pcng.util.swing.flash.FlashPasswordInput;
import biz.brarorex.pcng.util.swing.flash.FlashYesNo;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Uninterruptibles;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Building the frame also shows it, starts the idle thread and the re-authentication timer, and
 * starts any authentication provider; the only way out shown here is exitClicked, which ends the
 * JVM with System.exit.
 */
@SuppressWarnings({ "ChainOfInstanceofChecks", "deprecation" })
public class ReleaseStationFrame extends JFrame
{
    // Protected so other code in the package can log under this class's category.
    protected static final Log logger = LogFactory.getLog(ReleaseStationFrame.class);

    // Timeouts passed as Integer values to FlashPane.show: the input value is used for PIN,
    // password, yes/no and association prompts, the default message value for most errors, the
    // fast value for username warnings, and the shortest one only for the Failed card status.
    private static final int DEFAULT_FLASH_INPUT_TIMEOUT = 30000;
    private static final int DEFAULT_FLASH_MESSAGE_TIMEOUT = 10000;
    private static final int FAST_FLASH_MESSAGE_TIMEOUT = 5000;
    private static final int CARD_AUTH_FAILED_FLASH_MESSAGE_TIMEOUT = 2000;

    // Used on the calling thread for every server exchange here, including station
    // re-authentication from the timer and user, card, PIN, registration and association requests.
    private final transient ServerConnection _serverConnection;

    // config values
    private final transient ReleaseStationConfig _config;

    // May be null; isPayStationEnabled and isPayAndReleaseEnabled return false in that case, so
    // the pay station card and its listeners are only wired when a manager exists.
    private final transient CreditSourceManager _creditSourceManager;
    // A single flash overlay shared by every prompt and message in this frame and by the jobs and
    // pay station panels, so each new show or dismiss replaces whatever another flow had on
    // screen.
    private final transient FlashPane _flashPane;
    // Package-private and shared with the login panel, the exit dialog, the jobs and pay station
    // panels and the flash prompts; prompts show it when their field is clicked and hide it after
    // a submit that succeeds.
    final transient OnScreenKeyboard _osk;

    // gui
    private AuthenticationPanel _loginPanel;
    // The cards are registered under the names "LOGIN", "JOBS" and "PAY_STATION"; only the
    // activate methods switch between them.
    private CardLayout _centreLayout;
    private JPanel _centrePanel;

    private ReleaseStationJobsPanel _jobsPanel;
    // Stays null unless the pay station is enabled at build time, which is why the job and login
    // activations check it before asking it to deactivate.
    private PayStationPanel _payStationPanel;

    // Volatile because the event dispatch thread writes it and the IdleCheck thread reads and
    // resets it; it holds epoch milliseconds from System.currentTimeMillis.
    private volatile long _lastActivity;

    // Shared dismiss callback for warning and error flashes, so the login fields are cleared once
    // the user closes or times out a failure message.
    private final transient ActionListener _flashPaneResetOnDismiss = e -> {
        logger.debug("Flash dismissed, reset");
        _loginPanel.reset();
    };

    // A javax.swing.Timer, so the tick and the blocking authenticate call run on the event
    // dispatch thread; 1000 * 60 * 10 gives a period of 600000 ms, which is ten minutes.
    private final Timer _authenticateTimer = new Timer(1000 * 60 * 10, new ActionListener()
    {
        @Override
        public void actionPerformed(final ActionEvent evt)
        {
            // The timer is stopped while the server call runs and restarted in finally, so a slow
            // call cannot queue more ticks and a thrown exception does not end the cycle.
            _authenticateTimer.stop();
            try
            {
                // Passes false to authenticate; a failed result and any exception are only logged,
                // and the frame's state does not change.
                ReleaseStationAuthResponse response = _serverConnection.authenticate(false);
                if (!response.isAuthenticated())
                {
                    logger.debug("Re-authentication failed. " + response.getErrorMessage());
                }
            }
            catch (final Exception ex)
            {
                logger.debug("Error occurred performing re-authentication.", ex);
            }
            finally
            {
                _authenticateTimer.start();
            }
        }
    });

    public ReleaseStationFrame(
            final ServerConnection serverConnection,
            final ReleaseStationConfig config,
            @Nullable final CreditSourceManager creditSourceManager)
    {
        // The window title comes from the "ReleaseStationFrame.title" message key through format;
        // it must be resolved before super, so only the static helper can be used here.
        super(format("title"));

        _serverConnection = serverConnection;
        _config = config;

        _creditSourceManager = creditSourceManager;
        // The flash pane is created before the credit source manager gets it, so that payment code
        // can show messages on this frame as soon as it is wired.
        _flashPane = new FlashPane(this);
        if (_creditSourceManager != null)
        {
            _creditSourceManager.setFlashPane(_flashPane);
        }
        _osk = new OnScreenKeyboard(config.isOnScreenKeyboardEnabled(), config.getOnScreenKeyboardPath());

        // DO_NOTHING_ON_CLOSE hands closing over to the listener below: manager mode exits at once
        // without confirmation, and every other mode opens the authentication dialog in
        // exitIfAllowed.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent windowEvent)
            {
                logger.debug("windows closing event");
                if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.Manager)
                {
                    logger.debug("manager, allow close");
                    exitClicked(false);
                }
                else
                {
                    exitIfAllowed();
                }
            }
        });

        // Escape dismisses any flash and asks for the login card; the switch still goes through
        // activateLoginPanel, so a panel that refuses to deactivate keeps the current card.
        SwingUtils.addEscapeKeyHandler(this.getRootPane(), e -> {
            logger.debug("Escape key pressed.");
            _flashPane.dismiss();
            activateLoginPanel();
        });

        // determine the icon to use for the application
        setIconImage(Optional.ofNullable(createImageIcon("images/icon-64.png"))
                .map(ImageIcon::getImage)
                .orElse(null));

        // use the metal theme
        try
        {
            // Set before the main panel is built at the next step, so those components pick up the
            // Metal theme; a failure is logged and the default look and feel stays.
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        }
        catch (final Exception ex)
        {
            logger.error("Failed to configure the look and feel to the Metal theme.");
        }

        getContentPane().setBackground(_config.getBackgroundColor());

        // initialise GUI
        JPanel mainPanel = buildMainPanel();
        getContentPane().add(mainPanel);
        // Makes the login panel's button the root pane default, so Enter in the login fields
        // submits without a click.
        _loginPanel.setDefaultButton();

        getContentPane().setBackground(config.getBackgroundColor());
        setBackground(config.getBackgroundColor());

        // isFullScreen returns a nullable Boolean; null falls back to the mode's default, and the
        // cast unboxes the Optional result to a primitive.
        boolean displayFullScreen = (boolean) Optional.ofNullable(_config.isFullScreen())
                .orElse(_config.getMode().isDefaultToFullScreen());
        if (displayFullScreen)
        {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // set the size of frame, go into full screen mode
            setSize(screenSize);
            setExtendedState(MAXIMIZED_BOTH);
            // setUndecorated must run before setVisible, because AWT rejects changing decoration
            // on a frame that is already displayable; removing the title bar keeps the user from
            // closing or moving the kiosk window.
            setUndecorated(true);
        }
        else
        {
            // pack gives the frame its preferred size first, so the layout is valid if the window
            // manager does not honour the maximize.
            pack();
            // Simply maximize the frame to prevent the user from accessing other
            // windows (at the cost of re-sizable windows).
            setExtendedState(MAXIMIZED_BOTH);
        }

        // Show frame
        setVisible(true);
        // Marks activity only once the frame is visible, so the idle countdown starts from when
        // the screen appears and not from when it was built.
        activityOccurred();

        // Manager mode gets no idle timeout; every other mode starts the polling thread.
        if (_config.getMode() != ReleaseStationConfig.ReleaseStationMode.Manager)
        {
            // Build thread to manage login timeouts
            Threads.start("IdleCheck", () -> {
                // The loop never ends; it checks about once a second, so the timeout fires up to a
                // second late. For example, with getMaxIdleSecs() of 60 and the last activity at
                // time T, the first check after T + 60000 ms triggers.
                while (true)
                {
                    Uninterruptibles.sleepUninterruptibly(1000, TimeUnit.MILLISECONDS);
                    if (_lastActivity + _config.getMaxIdleSecs() * 1000L < System
                            .currentTimeMillis())
                    {
                        logger.debug("Idle timeout triggered - last activity: "
                                + new Date(_lastActivity));
                        // Do not want another Timeout event to occur while resetting the panel.
                        // ie. avoid possibility that clicking "Done" resets the panel, followed
                        // by the timeout firing and resetting the panel again.
                        _lastActivity = System.currentTimeMillis();
                        try
                        {
                            // invokeAndWait blocks this thread until the event dispatch thread has
                            // started the login switch; since activateLoginPanel only launches a
                            // worker, the wait is short. Catching Throwable keeps the poll loop
                            // alive.
                            SwingUtilities.invokeAndWait(this::activateLoginPanel);
                        }
                        catch (final Throwable ex)
                        {
                            logger.error(
                                    "Error deactivating the panels: " + ex.getMessage(),
                                    ex);
                        }
                    }
                }
            });
        }

        // The re-authentication timer starts only after the whole GUI is up, so its first tick
        // falls ten minutes after construction.
        _authenticateTimer.start();

        if (config.getAuthenticationProvider() != null)
        {
            logger.debug("Starting authentication provider...");
            // The path comes from the provider's simple class name, so a provider class named Foo
            // reads "extensions/authentication-providers/Foo.properties".
            final String configFileName = "extensions/authentication-providers/"
                    + config.getAuthenticationProvider().getClass().getSimpleName()
                    + ".properties";
            final Map<String, String> configuration = new HashMap<>();
            try
            {
                // The three false flags are passed through to loadPropertiesFile unchanged; any
                // failure, including a missing file, is logged as a warning and leaves the
                // configuration map empty.
                final Properties configProps = ReleaseStationUtils.loadPropertiesFile(
                        configFileName,
                        false,
                        false,
                        false);
                // Keys and values are cast to String; ImmutableMap.copyOf then hands the provider
                // a copy that it cannot change.
                configProps.forEach((k, v) -> configuration.put((String) k, (String) v));
            }
            catch (final Exception ex)
            {
                logger.warn("Authentication provider config file not found at: " + configFileName);
            }
            try
            {
                // The callbacks object gives the provider access to anonymous, card and log-out
                // actions on this frame; a startup failure is logged and shown as an error flash,
                // and the station keeps running.
                config.getAuthenticationProvider().startup(
                        new AuthenticationProviderCallbacks(),
                        ImmutableMap.copyOf(configuration));
                logger.debug("Authentication provider started.");
            }
            catch (final Exception ex)
            {
                logger.error("Authentication provider failed to start: " + ex.getMessage());
                _flashPane.show(new FlashMessage.ErrorBuilder(ex.getMessage()).build());
            }
        }

        // Runs last, after the provider has started, so the login panel and on-screen keyboard
        // begin in their reset state.
        _loginPanel.reset(); // updates on screen keyboard
    }

    // Shows a modal dialog with its own authentication panel and closes the station only for a
    // user whose isCanCloseReleaseStation is true; the call returns once the dialog is hidden.
    private void exitIfAllowed()
    {
        logger.debug("exit if allowed");
        JDialog dialog = new JDialog(this);

        dialog.setTitle(format("auth-to-close"));
        AuthenticationPanel authPanel = new AuthenticationPanel(
                true,
                _config,
                true,
                true,
                false,
                _osk);
        dialog.getContentPane().add(authPanel);
        authPanel.setDefaultButton();
        authPanel.setBorder(Borders.DIALOG_BORDER);

        // Only the "LOGIN" command is handled; other action commands from the panel do nothing.
        authPanel.setActionListener(e -> {
            if ("LOGIN".equals(e.getActionCommand()))
            {
                ReleaseStationUser user = null;

                String cardNumber = authPanel.getCardNumber();
                String userName = authPanel.getUserName();
                String password = authPanel.getPassword();

                logger.debug("try authenticate user for release station exit");
                try
                {
                    // try to authenticate user
                    // try card number
                    if (_config.getCardAuthenticationMode() == ReleaseStationConfig.CardAuthenticationMode.CardNumber &&
                            StringUtils.isNotBlank(cardNumber))
                    {
                        // In CardNumber mode a non-blank card is checked first; a failed card
                        // warns, resets the fields and keeps the dialog open for another try.
                        final ServerConnection.CardAuthenticationResponse r = authenticateUserWithCardNumber(
                                cardNumber,
                                null);

                        user = r.getUser();
                        if (user == null || !user.isAuthenticated())
                        {
                            logger.debug(
                                    "Station exit failed for card no.: "
                                            + StringUtils.trimToEmpty(cardNumber));
                            JOptionPane.showMessageDialog(
                                    dialog,
                                    format("invalid-card"),
                                    getPopupTitle(),
                                    JOptionPane.WARNING_MESSAGE);
                            authPanel.reset();
                            return;
                        }

                        // Records the card on the user, as the main login flow does.
                        user.setAuthenticatedWithCardNumber(cardNumber);

                    }

                    // In modes where the card value is a username, the card input replaces the
                    // typed username. If the card already produced a user in CardNumber mode, user
                    // is non-null and the username step below is skipped.
                    if (_config.getCardAuthenticationMode()
                            .cardValueIsUsername() && StringUtils.isNotBlank(cardNumber))
                    {
                        userName = cardNumber;
                    }

                    // try username
                    if (user == null && StringUtils.isNotBlank(userName))
                    {
                        // Checked against the server with the password; a null or unauthenticated
                        // result warns and keeps the dialog open.
                        user = _serverConnection.authenticateUser(userName, password);
                        if (user == null || !user.isAuthenticated())
                        {
                            logger.debug("Station exit failed for user: " + userName);
                            JOptionPane.showMessageDialog(
                                    dialog,
                                    format("invalid-user-password"),
                                    getPopupTitle(),
                                    JOptionPane.WARNING_MESSAGE);

                            authPanel.reset();
                            return;
                        }
                    }

                    // Reached after a successful check, or when neither input gave a user, for
                    // example both fields blank; in that case the dialog closes without exiting.
                    authPanel.reset();

                    dialog.setVisible(false);
                    dialog.dispose();

                    if (user != null)
                    {
                        if (user.isCanCloseReleaseStation())
                        {
                            // Passes false because the user has just authenticated, so no second
                            // confirmation is asked.
                            exitClicked(false);
                        }
                        else
                        {
                            logger.debug("Station exit, user doesn't have permission to exit.");
                            JOptionPane.showMessageDialog(
                                    dialog,
                                    format("require-shutdown-right"),
                                    getPopupTitle(),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }

                }
                catch (final Exception exc)
                {
                    // An exception is only logged, and the dialog stays open with its fields as
                    // they were.
                    logger.error("Error occurred logging in user: " + userName, exc);
                }
            }
        });
        // Escape on the dialog clears and closes it without exiting; this handler is separate from
        // the frame-level Escape handler.
        SwingUtils.addEscapeKeyHandler(authPanel, e -> {
            logger.debug("Escape pressed on exitIfAllowed auth panel");
            authPanel.reset();
            dialog.setVisible(false);
            dialog.dispose();
        });

        dialog.pack();
        // Modal is set before setVisible, so setVisible blocks here until a listener hides the
        // dialog, and the log below runs only after it closes.
        dialog.setModal(true);
        DialogUtils.centreFrame(dialog);
        dialog.setVisible(true);

        logger.debug("exitIfAllowed - completed");
    }

    private JPanel buildMainPanel()
    {
        logger.debug("Start setup main panel");
        JPanel headerPanel = getHeaderPanel();

        // An alpha of 1.0 gives a fully opaque copy of the configured font colour for the footer
        // labels.
        Color lightTextColor = SwingUtils.getColorWithAlpha(_config.getFontColor(), 1.0f);

        final ApplicationInfo info = ApplicationInfo.getInstance();
        JLabel appNameLabel = new JLabel(
                info.getApplicationName() + " " + info.getDisplayVersion());

        // On ARM hosts with the brand flag set, the label is replaced by a fixed product name
        // followed by the same display version.
        if ("arm".equals(System.getProperty("os.arch")) && info.isPaperCutBrand())
        {
            appNameLabel = new JLabel("PaperCut for Pi" + "  " + info.getDisplayVersion());
        }

        appNameLabel.setForeground(lightTextColor);

        final int year = Calendar.getInstance().get(Calendar.YEAR);
        JLabel copyright = new JLabel("\u00a9 Copyright 1999-" + year + ". " + info.getCopyrightOwner());
        copyright.setForeground(lightTextColor);

        FormLayout layout = new FormLayout(
                "default:grow(1.0), default:grow(1.0)",
                "pref, pref:grow(0.1), fill:pref:grow(10), pref:grow(0.1), pref");
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        panel.setBorder(Borders.DIALOG_BORDER);

        CellConstraints cc = new CellConstraints();
        // The header spans both columns and is centred in row 1; the centre cards fill row 3,
        // whose weight makes it take up most of the height.
        panel.add(headerPanel, cc.xyw(1, 1, 2, CellConstraints.CENTER, CellConstraints.CENTER));
        panel.add(buildCentrePanel(), cc.xyw(1, 3, 2));
        panel.add(appNameLabel, cc.xy(1, 5, CellConstraints.LEFT, CellConstraints.CENTER));
        panel.add(copyright, cc.xy(2, 5, CellConstraints.RIGHT, CellConstraints.CENTER));

        logger.debug("End setup main panel");
        return panel;
    }

    // Builds the CardLayout host; the login card is added first, and CardLayout shows its first
    // card, so the station starts on the login screen.
    private JPanel buildCentrePanel()
    {
        logger.debug("Build centre panel");
        _centreLayout = new CardLayout();
        _centrePanel = new JPanel(_centreLayout);
        _centrePanel.setOpaque(false);

        JPanel loginPanel = buildLoginPanel();
        _centrePanel.add(loginPanel, "LOGIN");

        // Returns true only when a credit source manager exists and its pay station config is
        // enabled, so _creditSourceManager is non-null inside this block.
        if (isPayStationEnabled())
        {
            logger.debug("Paystation enabled, setup paystation panel.");
            PayStationPanel.PayStationPanelListener pspl = new PayStationPanel.PayStationPanelListener()
            {
                @Override
                public void completed(final CreditSourceSession sessionDetails)
                {
                    // A null session is ignored. Otherwise any job tied to the payment is
                    // released, and the user goes back to the job list or to login depending on
                    // the session flag, with a wait cursor for the duration.
                    if (sessionDetails != null)
                    {
                        // Still in the processing stage, so make the cursor a wait cursor.
                        setCursor(new Cursor(Cursor.WAIT_CURSOR));

                        // Something has been added to the session so, just in case there is an
                        // associated print job, try to release it.
                        String jobEventId = sessionDetails.getPrintJobEventId();
                        if (jobEventId != null)
                        {
                            logger.debug("Attempting to release job with ID " + jobEventId +
                                    " for user " + sessionDetails.getUser().getUserName());
                            // Release goes through the jobs panel by job event id, the same as a
                            // release started from the job list.
                            _jobsPanel.releaseJobClicked(jobEventId);
                        }

                        if (sessionDetails.isReturnToPrintJobList())
                        {
                            activateJobPanel(sessionDetails.getUser());
                        }
                        else
                        {
                            activateLoginPanel();
                        }

                        // back to the normal cursor now.
                        setCursor(Cursor.getDefaultCursor());
                    }
                }

                @Override
                public void reportActivity()
                {
                    activityOccurred();
                }

                @Override
                public void errored(final String errorMessage)
                {
                    // A payment error returns to login first and then shows the error, so the
                    // message appears over the login card for the default message timeout.
                    activateLoginPanel();
                    _flashPane.show(new FlashMessage.ErrorBuilder(
                            format("error-during-pay-transaction", errorMessage)).build(),
                            Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT));
                }
            };
            _payStationPanel = new PayStationPanel(
                    _creditSourceManager,
                    _config,
                    pspl,
                    _flashPane,
                    _osk);
            // Payment device events go to the pay station panel's handler; pay-and-release events
            // are wired to the jobs panel further down.
            _creditSourceManager.setPayStationEventListener(_payStationPanel.getPayEventHandler());
            _centrePanel.add(_payStationPanel, "PAY_STATION");
        }

        // Command dispatch for the jobs panel: ACTIVITY refreshes the idle clock, DONE goes back
        // to login, EXIT asks for confirmation before shutdown, and anything else is only logged.
        ActionListener l = e -> {
            String command = e.getActionCommand();
            switch (command)
            {
                case "ACTIVITY":
                    activityOccurred();
                    break;
                case "DONE":
                    activateLoginPanel();
                    break;
                case "EXIT":
                    exitClicked(true);
                    break;
                default:
                    logger.debug("Unhandled action: " + command);
                    break;
            }
        };
        ReleaseStationJobsPanel.PayStationButtonListener paystationButtonListener =
                new ReleaseStationJobsPanel.PayStationButtonListener()
                {
                    @Override
                    public void rechargeClicked(
                            final ReleaseStationUser user,
                            final boolean returnToJobList)
                    {
                        logger.debug("Add Value button clicked.");
                        // A plain recharge passes -1 as the amount and no job id, the same values
                        // completeLogin uses in pay station mode, and keeps the caller's
                        // return-to-list choice.
                        ReleaseStationFrame.this.activatePayStationPanel(
                                user,
                                -1,
                                null,
                                returnToJobList);
                    }

                    @Override
                    public void rechargeToReleaseJob(
                            final ReleaseStationUser user,
                            final double jobCost,
                            final String jobId)
                    {
                        logger.debug("User chose to add value for releasing job.");
                        // A recharge started from a job passes the job's cost and id and always
                        // returns to the job list, so after payment the completed callback can
                        // release that job.
                        ReleaseStationFrame.this.activatePayStationPanel(
                                user,
                                jobCost,
                                jobId,
                                true);
                    }
                };
        _jobsPanel = new ReleaseStationJobsPanel(
                _serverConnection,
                _config,
                l,
                paystationButtonListener,
                _creditSourceManager,
                _flashPane,
                _osk);
        // The credit source manager is non-null here, because isPayAndReleaseEnabled returns false
        // when it is null.
        if (isPayAndReleaseEnabled())
        {
            _creditSourceManager.setPayAndReleaseEventListener(_jobsPanel.getPayEventHandler());
        }

        _centrePanel.add(_jobsPanel, "JOBS");
        // Fixing the preferred size to the login panel's overrides CardLayout's default, which is
        // the size of the largest card, so the jobs and pay station cards do not change the
        // frame's layout.
        _centrePanel.setPreferredSize(_loginPanel.getPreferredSize());
        return _centrePanel;
    }

    // With askForConfirmation false (manager close or an authorised exit) there is no prompt;
    // otherwise a No answer leaves the station running.
    private void exitClicked(final boolean askForConfirmation)
    {
        logger.debug("exit - ask for confirmation: " + askForConfirmation);
        boolean exitApproved = true;
        if (askForConfirmation)
        {
            exitApproved = JOptionPane.showConfirmDialog(
                    this,
                    format("close-release-station"),
                    getPopupTitle(),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        }

        if (!exitApproved)
        {
            logger.debug("exit not approved by user");
            return;
        }

        logger.debug("Start shutdown");
        // The credit source manager is shut down inside the worker's construct step; finished then
        // hides and disposes the frame and calls System.exit(0), which runs whether or not that
        // shutdown succeeded.
        new SwingWorker<Object>()
        {
            @Override
            public Object construct()
            {
                if (_creditSourceManager != null)
                {
                    _creditSourceManager.shutdown();
                }
                return null;
            }

            @Override
            public void finished()
            {
                // Everything has been shutdown (at least attempted), so quit normally.
                logger.debug("Completing station shutdown.");
                ReleaseStationFrame.this.setVisible(false);
                ReleaseStationFrame.this.dispose();
                System.exit(0);
            }
        }.start();
    }

    private void activityOccurred()
    {
        _lastActivity = System.currentTimeMillis();
    }

    // Builds the login card: instructions above the authentication panel. Every action from the
    // panel refreshes the idle clock before LOGIN or ANONYMOUS_LOGIN is handled.
    private JPanel buildLoginPanel()
    {
        logger.debug("Building the login panel.");
        // PANEL (using formlayout)
        this._loginPanel = new AuthenticationPanel(
                false,
                _config,
                _config.isUseUserNameAuthentication(),
                _config.getMode().getRequiresPassword(),
                _config.isUseAnonymousAuthentication(),
                _osk);
        this._loginPanel.setForeground(_config.getFontColor());
        // loginClicked also records activity, so the timestamp is set twice for a login; this has
        // no effect beyond the timestamp.
        this._loginPanel.setActionListener(evt -> {
            activityOccurred();
            if ("LOGIN".equals(evt.getActionCommand()))
            {
                loginClicked();
            }
            else if ("ANONYMOUS_LOGIN".equals(evt.getActionCommand()))
            {
                tryAnonymousLogin();
            }
        });

        // The rows are top filler, instructions, the login panel and bottom filler; the
        // instructions row grows at half the weight of the fillers, keeping the form near the
        // vertical centre.
        FormLayout layout = new FormLayout(
                "default:grow(1.0), default:grow(1.0)",
                "fill:pref:grow, fill:pref:grow(0.5), pref, fill:pref:grow");
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        panel.setBorder(Borders.DIALOG_BORDER);

        // LAYOUT
        CellConstraints cc = new CellConstraints();
        Color colorA = SwingUtils.getColorWithAlpha(_config.getFontColor(), 0.8f);
        Color colorB = SwingUtils.getColorWithAlpha(_config.getFontColor(), 0.0f);
        @SuppressWarnings("unused") GradientPanel line = new GradientPanel(colorA, colorB, true);

        final JPanel instructionPanel = new JPanel(new BorderLayout());
        instructionPanel.setOpaque(false);

        String instructionText;
        // Order of choice: custom instructions from the config, then the card wording when card
        // authentication is on, then the default text.
        if (StringUtils.isNotEmpty(_config.getInstructions()))
        {
            logger.debug("Using custom instructions: " + _config.getInstructions());
            instructionText = _config.getInstructions();
        }
        else if (_config.isUseCardAuthentication())
        {
            instructionText = format("instructions-card");
        }
        else
        {
            instructionText = format("instructions");
        }

        // The text is wrapped as HTML, so custom instructions may hold markup and links, which the
        // hyperlink listener below opens.
        final String html = "<html>" + instructionText + "</html>";
        final JEditorPane jep = new JEditorPane("text/html", html);
        jep.setEditable(false);
        jep.setOpaque(false);
        // This Swing client property makes the HTML renderer use the component's font and
        // foreground, so the bold font and configured colour below apply to the instructions.
        jep.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        // The size is truncated after scaling, so a 12-point default becomes int(14.4) = 14.
        jep.setFont(new Font(
                jep.getFont().getName(),
                Font.BOLD,
                // Make the font 1.2 times the size of the default font to make it
                // easier to read.
                (int) (jep.getFont().getSize() * 1.2)));

        // Only ACTIVATED events act; hover enter and exit events are ignored.
        jep.addHyperlinkListener(hle -> {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()))
            {
                // getDescription returns the raw href text, which is still present when the link
                // could not be parsed as a URL; a blank href is skipped.
                String link = hle.getDescription();
                if (StringUtils.isNotBlank(link))
                {
                    logger.debug("Opening link in browser: " + link);
                    BrowserLinkUtils.openBrowser(link);
                }
            }
        });
        jep.setForeground(_config.getFontColor());
        instructionPanel.add(jep, BorderLayout.CENTER);
        panel.add(instructionPanel, cc.xyw(1, 2, 2, CellConstraints.CENTER, CellConstraints.CENTER));
        panel.add(this._loginPanel, cc.xyw(1, 3, 2, CellConstraints.CENTER, CellConstraints.CENTER));
        return panel;
    }

    // Tries the card input first, then the username; a success returns without touching the
    // fields, and every other outcome, including an exception, ends in the reset at the bottom.
    private void loginClicked()
    {
        logger.debug("Login button clicked.");
        activityOccurred();

        try
        {
            final String cardNumber = _loginPanel.getCardNumber();
            if (_config.isUseCardAuthentication() && StringUtils.isNotBlank(cardNumber))
            {
                // In modes where the card value is a username, the card value goes through the
                // username path; otherwise it goes to the server as a card number with no PIN.
                if (_config.getCardAuthenticationMode().cardValueIsUsername())
                {
                    // A password is asked for only when the mode needs one and the card mode is
                    // exactly Username; other username-style card modes log in with the card value
                    // alone.
                    final boolean requirePassword = _config.getMode().getRequiresPassword()
                            && _config.getCardAuthenticationMode() == ReleaseStationConfig.CardAuthenticationMode.Username;
                    // A false result does not stop here: the typed username is still tried below
                    // if username authentication is on.
                    if (tryUsernameLogin(cardNumber, _loginPanel.getPassword(), requirePassword))
                    {
                        return;
                    }
                }
                else
                {
                    if (tryCardLogin(cardNumber, null))
                    {
                        return;
                    }
                }

            }
            final String userName = _loginPanel.getUserName();
            // The && chain means tryUsernameLogin runs only when username authentication is on and
            // the field is not blank.
            if (_config.isUseUserNameAuthentication() && StringUtils.isNotBlank(userName) && tryUsernameLogin(
                    userName,
                    _loginPanel.getPassword(),
                    _config
                            .getMode()
                            .getRequiresPassword()))
            {
                return;
            }
        }
        catch (final Exception e)
        {
            logger.error("Error occurred logging in user.", e);
        }

        _loginPanel.reset();
    }

    // Returns true when completeLogin accepted the user or when a password prompt took over the
    // screen, and false after any warning it showed.
    private boolean tryUsernameLogin(
            final String username,
            final String password,
            final boolean requiresPassword)
    {
        try
        {
            final ReleaseStationUser user;
            if (requiresPassword)
            {
                // Didn't enter password yet, prompt
                if (StringUtils.isBlank(password))
                {
                    // A blank password in a password mode opens the password prompt instead of
                    // failing; the prompt calls back into this method with requiresPassword true.
                    _loginPanel.reset();
                    handlePasswordRequest(username);
                    return true; // uncommon case (return true keeps onscreen keyboard
                    // continuing to hide)
                }

                user = _serverConnection.authenticateUser(username, password);

                // A null user and an unauthenticated one are treated the same: a fast warning
                // flash whose dismissal clears the login fields.
                if (user == null || !user.isAuthenticated())
                {
                    logger.info("User/pass login failed for user: " + username);
                    _flashPane.show(
                            new FlashMessage.WarnBuilder(format("invalid-user-password")).build(),
                            Integer.valueOf(FAST_FLASH_MESSAGE_TIMEOUT),
                            _flashPaneResetOnDismiss);
                    return false;
                }

                logger.debug("Successfully authenticated user: " + username + " with password.");
            }
            else
            {
                // Without a password only existence is checked, and the user is built locally as
                // registered but not authenticated.
                if (!_serverConnection.userExists(username))
                {
                    _flashPane.show(
                            new FlashMessage.WarnBuilder(format("user-does-not-exist")).build(),
                            Integer.valueOf(FAST_FLASH_MESSAGE_TIMEOUT),
                            _flashPaneResetOnDismiss);
                    return false;
                }

                user = new ReleaseStationUser(username);
                user.setRegisteredUser(true);
                user.setAuthenticated(false);
            }

            // The result of completeLogin is returned, so a mode check that rejects the user, such
            // as a missing manager right, also counts as a failed login.
            return completeLogin(user);
        }
        catch (final Exception e)
        {
            // Any exception, for example from the server call, is shown briefly in a warning with
            // its message and logged, and false is returned.
            final String errorMessage = "An error has occurred: " + e.getMessage();
            _flashPane.show(
                    new FlashMessage.WarnBuilder(errorMessage).build(),
                    Integer.valueOf(FAST_FLASH_MESSAGE_TIMEOUT));
            logger.error(errorMessage);
            return false;
        }
    }

    // Returns false when the configured anonymous account does not exist on the server; that error
    // flash is shown with FlashPane's default timeout and no reset callback.
    private boolean tryAnonymousLogin()
    {
        final String anonymousUsername = _config.getAnonymousUsername();
        logger.debug("Performing anonymous login (as user '" + anonymousUsername + "').");

        if (!_serverConnection.userExists(anonymousUsername))
        {
            _flashPane.show(
                    new FlashMessage.ErrorBuilder(
                            "The configured anonymous username ('" +
                                    anonymousUsername + "') does not exist.").build());
            return false;
        }

        // Built locally as a registered, unauthenticated, anonymous user, then passed through the
        // same mode checks as any other login.
        final ReleaseStationUser user = new ReleaseStationUser(anonymousUsername);
        user.setRegisteredUser(true);
        user.setAuthenticated(false);
        user.setAnonymous(true);

        return completeLogin(user);
    }

    // Returns true when completeLogin accepted the user or when a follow-up prompt (PIN, new PIN
    // or self-registration) took over the screen; every other status returns false after the
    // fields are reset.
    private boolean tryCardLogin(
            final String cardNumber,
            @Nullable final String cardPIN)
    {
        final ServerConnection.CardAuthenticationResponse r = authenticateUserWithCardNumber(
                cardNumber,
                cardPIN);
        // The server response carries the user even on failure statuses; this method relies on
        // that for every status.
        final ReleaseStationUser user = r.getUser();

        // The card and PIN are stored on the user before the status is examined, so the new-PIN
        // flow can later read the card number back from the same user in updatePINAndLogIn.
        user.setAuthenticatedWithCardNumber(cardNumber);
        user.setAuthenticatedWithCardPIN(cardPIN);

        switch (r.getStatus())
        {
            case Success:
            {
                logger.debug("User '" +
                        user.getUserName() +
                        "' successfully authenticated with card: " +
                        cardNumber);
                return completeLogin(user);
            }
            case UnknownCardInvalidType:
                logger.debug("Card login failed due to invalid card type.");
                _flashPane.show(
                        new FlashMessage.ErrorBuilder(r.getStatusMessage()).build(),
                        Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                        _flashPaneResetOnDismiss);
                break;
            case UserDisabled:
                logger.debug("Card login failed due to user account being disabled.");
                _flashPane.show(
                        new FlashMessage.ErrorBuilder(r.getStatusMessage()).build(),
                        Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                        _flashPaneResetOnDismiss);
                break;
            case Failed:
                logger.debug(
                        "Card login failed for card no: " + StringUtils.trimToEmpty(cardNumber));
                _flashPane.show(
                        new FlashMessage.WarnBuilder(r.getStatusMessage()).build(),
                        Integer.valueOf(CARD_AUTH_FAILED_FLASH_MESSAGE_TIMEOUT),
                        _flashPaneResetOnDismiss);
                break;
            // The card is kept in the PIN prompt's closure; submitting the PIN calls this method
            // again with it, and a wrong PIN then comes back as Failed with its short warning.
            case PINRequired:
                logger.debug("PIN required, prompting user...");
                _loginPanel.reset();
                handlePINRequest(cardNumber);
                return true; // uncommon case (return true keeps onscreen keyboard active)
            // The user, already holding the card number, is passed to the new-PIN flow, which
            // resets the PIN on the server and then logs in again.
            case NewPINRequired:
                logger.debug("New PIN required, prompting user...");
                _loginPanel.reset();
                handleNewPINRequest(user);
                return true; // uncommon case (return true keeps onscreen keyboard active)
            case AccessDenied:
                logger.debug("Card login failed.  Server denied access.");
                _flashPane.show(
                        new FlashMessage.ErrorBuilder(r.getStatusMessage()).build(),
                        Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                        _flashPaneResetOnDismiss);
                break;
            case UnknownCardRequestRegistration:
                // When self-registration is off, this status falls through to the silent reset at
                // the end, with no message.
                if (_config.isCardSelfRegistrationEnabled())
                {
                    _loginPanel.reset();
                    handleCardSelfRegistration(cardNumber);
                    return true; // uncommon: keep osk active onscreen
                }
                break;
            // Unlike the registration case, this one breaks out of the switch, so the fields are
            // reset and false is returned even after the association prompt has been shown.
            case UnknownCardRequestAssociation:
                logger.debug("Card self association requested");
                if (_config.isCardSelfAssociationEnabled())
                {
                    _loginPanel.reset();
                    handleCardSelfAssociation(cardNumber);
                }
                break;
            default:
                // no message for unknown card
                break;
        }

        // Shared end for every status that did not return: clear the login fields and report
        // failure.
        _loginPanel.reset();
        return false;
    }

    /**
     * Ask the user to enter their PIN. User will feed input into on-screen keyboard.
     *
     * @param cardNumber card number to authenticate with including pin
     */
    private void handlePINRequest(final String cardNumber)
    {
        // Any flash already shown is dismissed before the PIN prompt so that the prompt replaces
        // it; the prompt stays for the input timeout.
        _flashPane.dismiss();
        _flashPane.show(
                new FlashPasswordInput.Builder().text(format("enter-pin"))
                        .foreground(_config.getFontColor())
                        .background(_config.getBackgroundColor())
                        .mouseActivityListener(new MouseAdapter()
                        {
                            @Override
                            public void mouseClicked(final MouseEvent e)
                            {
                                super.mouseClicked(e);
                                _osk.show();
                            }
                        })
                        .submitListener(userInputPIN -> {
                            // A blank submit is ignored and the prompt stays open for another
                            // attempt.
                            if (StringUtils.isBlank(userInputPIN))
                            {
                                return; // ignore; user pressed enter on keyboard
                            }

                            // The keyboard is hidden only on success; on failure tryCardLogin's
                            // own flash takes over.
                            if (tryCardLogin(cardNumber, userInputPIN))
                            {
                                _osk.hide();
                            }

                        })
                        .activityListener(e -> activityOccurred())
                        .build(),
                Integer.valueOf(DEFAULT_FLASH_INPUT_TIMEOUT));
    }

    /**
     * Ask the user to enter their password. User will feed input into on-screen keyboard.
     *
     * @param username the registered user to prompt
     */
    private void handlePasswordRequest(final String username)
    {
        // ask for password
        String pwlabel = StringUtils.isBlank(_config.getPasswordLabel()) ?
                Messages.getString(ReleaseStation.class, "AuthenticationPanel.password") :
                _config.getPasswordLabel();
        // The password label from the config, or the default one from the panel's message bundle,
        // is placed into the "enter-password" message.
        String label = format("enter-password", pwlabel);
        _flashPane.dismiss();
        _flashPane.show(
                new FlashPasswordInput.Builder().text(label)
                        .foreground(_config.getFontColor())
                        .background(_config.getBackgroundColor())
                        .mouseActivityListener(new MouseAdapter()
                        {
                            @Override
                            public void mouseClicked(final MouseEvent e)
                            {
                                super.mouseClicked(e);
                                _osk.show();
                            }
                        })
                        .submitListener(password -> {
                            if (StringUtils.isBlank(password))
                            {
                                return; // ignore; user pressed enter on keyboard
                            }
                            // Calls back into tryUsernameLogin with the password required, so a
                            // blank value cannot start another prompt and a wrong one shows the
                            // usual warning.
                            if (tryUsernameLogin(
                                    username,
                                    password,
                                    true))
                            {
                                _osk.hide();
                            }
                        })
                        .activityListener(e -> activityOccurred())
                        .build(),
                Integer.valueOf(DEFAULT_FLASH_INPUT_TIMEOUT));
    }

    /**
     * Ask the user to enter and confirm a new pin number.
     *
     * @param user the registered internal user to give a new PIN
     */
    private void handleNewPINRequest(final ReleaseStationUser user)
    {
        // The colours and the activity listener are read once and shared by both prompts in this
        // two-step flow.
        final Color foreground = _config.getFontColor();
        final Color background = _config.getBackgroundColor();
        // Each keystroke or input event in either prompt refreshes the idle clock, so a user
        // typing a PIN is not timed out.
        final ActionListener activityListener = e -> activityOccurred();
        _flashPane.dismiss();
        _flashPane.show(
                new FlashPasswordInput.Builder()
                        .text(format("enter-new-pin-desc"))
                        .label(format("enter-new-pin-label"))
                        .foreground(foreground)
                        .background(background)
                        .mouseActivityListener(new MouseAdapter()
                        {
                            @Override
                            public void mouseClicked(final MouseEvent e)
                            {
                                super.mouseClicked(e);
                                _osk.show();
                            }
                        })
                        .submitListener(new FlashPasswordInput.SubmitListener()
                        {
                            @Override
                            public void submitPerformed(final String pin)
                            {
                                if (StringUtils.isBlank(pin))
                                {
                                    return; // ignore; user pressed enter on keyboard
                                }

                                // validate pin
                                if (pin.length() < 4)
                                {
                                    // A new PIN must be at least four characters long: "123" gets
                                    // this warning, while "1234" moves on to confirmation.
                                    _flashPane.show(
                                            new FlashMessage.WarnBuilder(
                                                    format("enter-new-pin-min-4-digits"))
                                                    .build(),
                                            Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT));
                                    return;
                                }

                                // The keyboard is hidden between the two steps; clicking the
                                // confirm field shows it again.
                                _osk.hide();

                                _flashPane.show(
                                        new FlashPasswordInput.Builder()
                                                .label(format("confirm-new-pin"))
                                                .foreground(foreground)
                                                .background(background)
                                                .mouseActivityListener(new MouseAdapter()
                                                {
                                                    @Override
                                                    public void mouseClicked(final MouseEvent e)
                                                    {
                                                        super.mouseClicked(e);
                                                        _osk.show();
                                                    }
                                                })
                                                .submitListener(confirmPIN -> {
                                                    // Plain string equality: only a confirmation
                                                    // matching the first entry exactly goes on to the
                                                    // server.
                                                    if (pin.equals(confirmPIN))
                                                    {
                                                        if (updatePINAndLogIn(user, pin))
                                                        {
                                                            _osk.hide();
                                                        }
                                                    }
                                                    else
                                                    {
                                                        _flashPane.show(
                                                                new FlashMessage.WarnBuilder(
                                                                        format(
                                                                                "confirm-new-pin-no-match"))
                                                                        .build(),
                                                                Integer
                                                                        .valueOf(
                                                                                DEFAULT_FLASH_MESSAGE_TIMEOUT));
                                                    }
                                                })
                                                .activityListener(activityListener)
                                                .build(),
                                        Integer.valueOf(DEFAULT_FLASH_INPUT_TIMEOUT));
                            }
                        })
                        .activityListener(activityListener)
                        .build(),
                Integer.valueOf(DEFAULT_FLASH_INPUT_TIMEOUT));
    }

    /**
     * @param user user who is logging in
     * @param newPIN new PIN number to log in
     *
     * @return true if the login was completed.
     */
    private boolean updatePINAndLogIn(
            final ReleaseStationUser user,
            final String newPIN)
    {
        // The card number comes from the user that tryCardLogin filled in before opening this
        // flow.
        final String cardNumber = user.getAuthenticatedWithCardNumber();
        final ServerConnection.ResetUserCardPINResponse response =
                _serverConnection.resetUserCardPIN(
                        cardNumber,
                        newPIN);

        // Only the exact status "SUCCESS" counts; after it, the login is repeated with the new PIN
        // so the usual card status handling and completeLogin apply.
        if ("SUCCESS".equals(response.getStatus()))
        {
            return tryCardLogin(cardNumber, newPIN);
        }
        else
        {
            _flashPane.show(
                    new FlashMessage.ErrorBuilder(response.getStatusMessage()).build(),
                    Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                    _flashPaneResetOnDismiss);
            return false;
        }
    }

    /**
     * Initiate the flow for card self-association.
     *
     * @param cardNumberIn card to associate with the target user
     */
    private void handleCardSelfAssociation(final String cardNumberIn)
    {
        // The assert only checks at runtime when assertions are enabled with -ea.
        assert SwingUtilities.isEventDispatchThread();

        logger.debug("Starting card self-association");

        // Trim to a *non-empty* string or null (we don't want empty strings)
        final String cardNumber = StringUtils.trimToNull(cardNumberIn);

        // trimToNull maps " 1234 " to "1234" and a string of spaces to null; null just resets the
        // login fields.
        if (cardNumber == null)
        {
            _loginPanel.reset();
            return;
        }

        // The yes/no flash shows no title; Yes moves to the username and password prompt, and No
        // dismisses the flash, which also runs the reset listener.
        _flashPane.show(
                new FlashYesNo(
                        null,
                        format("associate-card"),
                        _config.getFontColor(),
                        _config.getBackgroundColor(),
                        yesSelected -> {
                            if (yesSelected)
                            {
                                beginCardSelfAssociation(cardNumber);
                            }
                            else
                            {
                                _flashPane.dismiss();
                            }
                        },
                        false),
                Integer.valueOf(DEFAULT_FLASH_INPUT_TIMEOUT),
                _flashPaneResetOnDismiss);
    }

    /**
     * Initiate the flow for card self-registration
     *
     * @param cardNumberIn card requested for registration
     */
    private void handleCardSelfRegistration(final String cardNumberIn)
    {
        assert SwingUtilities.isEventDispatchThread();

        logger.debug("Starting card self-registration");

        // Trim to a *non-empty* string or null (we don't want empty strings)
        final String cardNumber = StringUtils.trimToNull(cardNumberIn);

        if (cardNumber == null)
        {
            _loginPanel.reset();
            return;
        }

        // verify card matches allowed cards
        if (_config.getCardSelfRegistrationAllowedCardRegex() != null)
        {
            // find accepts a match anywhere in the card number unless the pattern is anchored, so
            // a pattern "12" allows a card "A12B".
            final Matcher m = _config.getCardSelfRegistrationAllowedCardRegex()
                    .matcher(cardNumber);
            if (!m.find())
            {
                logger.info(
                        "Card number does not match defined regex. Card: " + cardNumber +
                                " Regex: " +
                                _config.getCardSelfRegistrationAllowedCardRegex());
                _flashPane.show(
                        new FlashMessage.WarnBuilder(format("register-card-disallowed-type"))
                                .build(),
                        Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                        _flashPaneResetOnDismiss);
                return;
            }
        }

        // When confirmation is off, registration starts at once, with no prompt.
        if (_config.isCardSelfRegistrationConfirm())
        {
            // Let user confirm action
            _flashPane.show(
                    new FlashYesNo(
                            null,
                            format("register-card"),
                            _config.getFontColor(),
                            _config.getBackgroundColor(),
                            yesSelected -> {
                                if (yesSelected)
                                {
                                    beginCardSelfRegistration(cardNumber);
                                }
                                else
                                {
                                    _flashPane.dismiss();
                                }
                            },
                            false),
                    Integer.valueOf(DEFAULT_FLASH_INPUT_TIMEOUT),
                    _flashPaneResetOnDismiss);
        }
        else
        {
            // Don't prompt, just register
            beginCardSelfRegistration(cardNumber);
        }
    }

    /**
     * Prompt for a username and password and associate the card with that user.
     *
     * @param cardNumber card number for association request
     */
    private void beginCardSelfAssociation(final String cardNumber)
    {
        // Collects a username and password and asks the server to link the card to that account;
        // the result is only shown as a message and no login follows.
        assert SwingUtilities.isEventDispatchThread();

        _flashPane.show(
                new FlashSelfAssociationUserPasswordInput.Builder().onScreenKeyboard(_osk)
                        .foreground(_config.getFontColor())
                        .background(_config.getBackgroundColor())
                        .submitListener((userInputUsername, userInputPassword) -> {

                            // Both fields are required; a submit with either one blank is ignored
                            // and the prompt stays.
                            if (StringUtils.isBlank(userInputPassword) || StringUtils.isBlank(
                                    userInputUsername))
                            {
                                return; // ignore; user pressed enter on keyboard
                            }

                            _osk.hide();

                            // The server call runs synchronously on the event dispatch thread, and
                            // the screen waits for the reply.
                            final boolean result = _serverConnection.associateCardNumber(
                                    userInputUsername,
                                    userInputPassword,
                                    cardNumber);

                            if (result)
                            {
                                // Success.  Tell the user.
                                _flashPane.show(
                                        new FlashMessage.WarnBuilder(
                                                format("self-association-successful")).build(),
                                        Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                                        _flashPaneResetOnDismiss);
                            }
                            else
                            {
                                // Tell the user the operation did not succeed.
                                _flashPane.show(
                                        new FlashMessage.WarnBuilder(
                                                format("self-association-fail")).build(),
                                        Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                                        _flashPaneResetOnDismiss);
                            }
                        })
                        .activityListener(e -> activityOccurred())
                        .build(),
                Integer.valueOf(DEFAULT_FLASH_INPUT_TIMEOUT));
    }

    /**
     * Register internal user using provided card number.
     *
     * @param cardNumber card number for association request
     */
    private void beginCardSelfRegistration(final String cardNumber)
    {
        assert SwingUtilities.isEventDispatchThread();
        // The PIN stays empty unless the config asks for one; the same value goes to registration
        // and to the follow-up login.
        String cardPIN = "";
        if (_config.isCardSelfRegistrationRequestPin())
        {
            // register with pin: prompt for pin

            RegisterUserDetailsDialog d = new RegisterUserDetailsDialog(ReleaseStationFrame.this);
            // The modal dialog blocks until it is closed; an empty result, whether from cancelling
            // or entering nothing, aborts registration.
            d.setVisible(true); // modal
            cardPIN = d.getEnteredPIN();
            d.dispose();

            if (cardPIN.isEmpty())
            {
                _loginPanel.reset();
                return;
            }
        }

        // register user:
        final ReleaseStationRegisterUserResponse r =
                _serverConnection.registerInternalUserWithCardNumber(
                        cardNumber,
                        cardPIN);

        // Only the exact status "SUCCESS" leads to login; if the follow-up card login does not
        // give an authenticated user, the method returns without changing panels.
        if ("SUCCESS".equals(r.getStatusCode()))
        {
            // SUCCESS
            // log in
            final ServerConnection.CardAuthenticationResponse car = authenticateUserWithCardNumber(
                    cardNumber,
                    cardPIN);
            final ReleaseStationUser rsUser = car.getUser();
            if (rsUser != null && rsUser.isAuthenticated())
            {
                rsUser.setAuthenticatedWithCardNumber(cardNumber);
                rsUser.setAuthenticatedWithCardPIN(cardPIN);

                // The new account's username is shown before login when the config asks for it, in
                // a modal dialog that blocks until acknowledged.
                if (_config.isCardSelfRegistrationDisplayUsername())
                {
                    JOptionPane.showMessageDialog(
                            this,
                            format("register-success", rsUser.getUserName()),
                            getPopupTitle(),
                            JOptionPane.INFORMATION_MESSAGE);
                }

                completeLogin(rsUser);
            }
        }
        else
        {
            // ERROR
            logger.info(
                    "Unable to create internal user from card: " + cardNumber +
                            ". Status code: " +
                            r.getStatusCode());

            // The message key is made from the status code; for example, code X looks up
            // "ReleaseStationFrame.REG_USER_ERR_X". A result starting with "!" is treated as a
            // missing message, as in authenticateUserWithCardNumber.
            String errMsg = format("REG_USER_ERR_" + r.getStatusCode());
            if (errMsg.startsWith("!"))
            {
                // message not found
                errMsg = "Unknown error code: " + r.getStatusCode();
            }

            JOptionPane.showMessageDialog(
                    this,
                    format("register-user-error") + "\n\n" + errMsg,
                    getPopupTitle(),
                    JOptionPane.WARNING_MESSAGE);
            _loginPanel.reset();
        }
    }

    // Applies the mode rules and starts the panel switch, returning false only when a rule blocks
    // the user. A true result means the switch was requested; it can still be refused later by a
    // panel's deactivate or activate.
    private boolean completeLogin(final ReleaseStationUser user)
    {
        // Manager mode admits only users with the release station manager flag; the warning's
        // dismissal returns to a reset login form.
        if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.Manager
                && !user.isReleaseStationManager())
        {
            logger.info(
                    "User without release station manager rights tried to login: " +
                            user.getUserName());
            _flashPane.show(
                    new FlashMessage.WarnBuilder(format("require-manager-right")).build(),
                    Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                    _flashPaneResetOnDismiss); // dismiss just shows login panel
            return false;
        }
        else if (_config.getMode() == ReleaseStationConfig.ReleaseStationMode.PayStation)
        {
            logger.debug("In pay station mode. Going directly to pay station panel.");
            // Check that user isn't internal or client-side
            if (!user.isRegisteredUser())
            {
                final String msg = Messages.getString(
                        ReleaseStationJobsPanel.class,
                        "JobPanel.must-be-registered-user");
                _flashPane.show(
                        new FlashMessage.ErrorBuilder(msg).build(),
                        Integer.valueOf(DEFAULT_FLASH_MESSAGE_TIMEOUT),
                        _flashPaneResetOnDismiss);
                return false;
            }
            // Pay station mode skips the job list: no requested amount, no job, and no return to
            // the list when payment finishes.
            activatePayStationPanel(user, -1, null, false);
        }
        else
        {
            activateJobPanel(user);
        }

        if (logger.isDebugEnabled())
        {
            final Runtime r = Runtime.getRuntime();
            final Locale l = Locale.getDefault();

            // Byte counts are divided by 1024 twice to get megabytes; for example, 268435456 bytes
            // free is shown as 256.
            logger.debug(
                    "Memory usage: "
                            + Formatter.formatMegabytes(
                            (r.freeMemory() / 1024.0) / 1024.0,
                            l)
                            + "MB / "
                            + Formatter.formatMegabytes(
                            (r.totalMemory() / 1024.0) / 1024.0,
                            l)
                            + "MB (max "
                            + Formatter.formatMegabytes(
                            (r.maxMemory() / 1024.0) / 1024.0,
                            l)
                            + "MB)");
        }

        return true;
    }

    // Switches to the jobs card once the pay station panel, if present, agrees to deactivate; the
    // jobs panel is not asked here.
    private void activateJobPanel(final ReleaseStationUser user)
    {
        logger.debug("Preparing to activate the jobs panel.");

        new SwingWorker<Boolean>()
        {
            @Override
            public Boolean construct()
            {
                // Check with the pay station panel to see if it can be deactivated.
                if (_payStationPanel != null && !_payStationPanel.deactivate())
                {
                    logger.debug("Pay station panel could not be deactivated.");
                    return false;
                }

                return true;
            }

            @Override
            public void finished()
            {
                // get returns construct's result; false leaves the current card and the login
                // fields untouched.
                if (!get())
                {
                    return;
                }

                _loginPanel.reset();
                logger.debug("Activating the jobs panel.");
                _centreLayout.show(_centrePanel, "JOBS");
                _jobsPanel.activate(user);
                // Activating the jobs card restarts the idle clock, so the user has the full
                // timeout to pick a job.
                _lastActivity = System.currentTimeMillis();
            }
        }.start();
    }

    // Reached from Escape, the idle thread, DONE, payment completion or errors, and provider
    // log-out; both panels must agree to deactivate, otherwise the current card stays.
    private void activateLoginPanel()
    {
        logger.debug("Preparing to activate the login panel.");

        new SwingWorker<Boolean>()
        {
            @Override
            public Boolean construct()
            {
                // Check with the pay station panel to see if it can be deactivated.
                if (_payStationPanel != null && !_payStationPanel.deactivate())
                {
                    logger.debug("Pay station panel could not be deactivated.");
                    return false;
                }

                // The pay station panel is asked first; if it refuses, the jobs panel is never
                // asked.
                if (!_jobsPanel.deactivate())
                {
                    logger.debug("Jobs panel could not be deactivated.");
                    return false;
                }

                return true;
            }

            @Override
            public void finished()
            {
                // we have the answer now.
                if (!get())
                {
                    return;
                }

                logger.debug("Activating the login panel.");
                // After the card switch, the provider's onLoginScreen hook runs last, so the login
                // card is showing by the time the provider is told.
                _centreLayout.show(_centrePanel, "LOGIN");
                _loginPanel.reset();
                _lastActivity = System.currentTimeMillis();

                if (_config.getAuthenticationProvider() != null)
                {
                    // Give the authentication provider and opportunity to react to this event.
                    _config.getAuthenticationProvider().onLoginScreen();
                }
            }
        }.start();
    }

    // The requested amount, job id and return flag are packed into the session, which the pay
    // station panel later hands back through the completed callback.
    private void activatePayStationPanel(
            final ReleaseStationUser user, final double requestedAmount,
            @Nullable final String jobId,
            final boolean returnToJobList)
    {
        // Must be called on the event dispatch thread; the button listeners and completeLogin both
        // run there.
        assert SwingUtilities.isEventDispatchThread();

        logger.debug("Preparing to activate the pay station panel.");

        new SwingWorker<Boolean>()
        {
            @Override
            public Boolean construct()
            {
                // Check with the jobs panel to see if it can be deactivated.
                if (!_jobsPanel.deactivate())
                {
                    logger.debug("Jobs panel could not be deactivated.");
                    return false;
                }

                final CreditSourceSession session =
                        new CreditSourceSession(user, requestedAmount, jobId, returnToJobList);
                // The pay station panel can refuse the session, and then the jobs card, already
                // deactivated, stays showing.
                if (!_payStationPanel.activate(session))
                {
                    logger.debug("Pay station panel refused activation.");
                    return false;
                }

                return true;
            }

            @Override
            public void finished()
            {
                // we have the answer now.
                if (!get())
                {
                    return;
                }

                logger.debug("Activating the pay station panel.");
                // The Done button gets focus, so Enter or the keyboard can finish the payment step
                // at once.
                _centreLayout.show(_centrePanel, "PAY_STATION");
                _payStationPanel.focusDoneButton();
                _lastActivity = System.currentTimeMillis();
            }
        }.start();
    }

    private String getPopupTitle()
    {
        return format("popup-title");
    }

    // The header is the logo followed by the title, centred by FlowLayout.
    private JPanel getHeaderPanel()
    {
        // use a flow layout to centre the components.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // attempt to load custom graphic. Use built in if there are
        // any problems.
        ImageIcon imageIcon = null;
        // A configured logo file is tried first; if it gives no icon, the bundled 64-pixel icon is
        // used.
        if (StringUtils.isNotBlank(_config.getLogoFileName()))
        {
            imageIcon = createImageIconFromFile(_config.getLogoFileName());
        }
        if (imageIcon == null)
        {
            imageIcon = createImageIcon("images/icon-64.png");
        }

        // add image to panel
        JLabel logoImage = new JLabel();
        logoImage.setIcon(imageIcon);
        panel.add(logoImage);

        JLabel title = new JLabel();
        // The title uses the default font face at a fixed 30-point plain size; the configured
        // title overrides the bundled one when it is not blank.
        title.setFont(new Font(title.getFont().getName(), Font.PLAIN, 30));
        title.setHorizontalAlignment(JLabel.LEFT);
        if (StringUtils.isBlank(_config.getTitle()))
        {
            DialogUtils.setTextHandlingFontDisplayProblems(title, format("title"));
        }
        else
        {
            DialogUtils.setTextHandlingFontDisplayProblems(title, _config.getTitle());
        }
        title.setForeground(_config.getFontColor());
        panel.add(title);

        panel.setOpaque(false);
        return panel;
    }

    // Adds the class prefix to the key and resolves it from the ReleaseStation message bundle with
    // the given arguments; for example, "popup-title" is looked up as
    // "ReleaseStationFrame.popup-title".
    protected static String format(final String key, final String... args)
    {
        String fullKey = "ReleaseStationFrame." + key;
        return Messages.getString(ReleaseStation.class, fullKey, args);
    }

    /**
     * Returns an ImageIcon, or null if the path is invalid.
     *
     * @param path path to image
     *
     * @return image icon if successfully created or null
     */
    @Nullable
    private ImageIcon createImageIcon(final String path)
    {
        // Without a leading slash, Class.getResource resolves the path relative to this class's
        // package, so the icon is read from the release/images folder on the classpath.
        URL imgURL = this.getClass().getResource(path);
        if (imgURL != null)
        {
            return new ImageIcon(imgURL);
        }
        else
        {
            logger.debug("Unable to load image: " + path);
            return null;
        }
    }

    /**
     * Returns an ImageIcon, or null if the path is invalid.
     *
     * @param path path to image
     *
     * @return image icon if successfully created or null
     */
    @Nullable
    private ImageIcon createImageIconFromFile(final String path)
    {
        try
        {
            // Loads from a file system path instead of the classpath; only a thrown exception
            // leads to null here.
            return new ImageIcon(path);
        }
        catch (final Exception e)
        {
            logger.error("Unable to load image: " + path + ". Using default.", e);
            return null;
        }
    }

    /**
     * Convenience method for checking if pay station is enabled in the configuration.
     *
     * @return true if pay station is enabled in its credit source session manager, false otherwise.
     */
    private boolean isPayStationEnabled()
    {
        if (_creditSourceManager == null)
        {
            return false;
        }

        // The manager's pay station config decides, so a pay station card exists only when both
        // the manager and that flag are present.
        return _creditSourceManager.getPayStationConfig().isEnabled();
    }

    /**
     * Convenience method for checking if pay and release is enabled in the configuration.
     *
     * @return true if pay and release is enabled in its credit source session manager,
     *         false otherwise.
     */
    private boolean isPayAndReleaseEnabled()
    {
        if (_creditSourceManager == null)
        {
            return false;
        }

        return _creditSourceManager.getPayAndReleaseConfig().isEnabled();
    }

    /**
     * Authenticate the associated user with a card and optional PIN (or ID), using a localized
     * status description where one is available.
     *
     * @param cardNumber source card number
     * @param pin often a PIN but can be any secondary card ID
     *
     * @return card authentication response
     */
    private ServerConnection.CardAuthenticationResponse authenticateUserWithCardNumber(
            final String cardNumber,
            @Nullable final String pin)
    {
        // The PIN, self-registration and self-association flags from the config go to the server
        // with the card, so the server can answer with statuses such as PINRequired or
        // UnknownCardRequestRegistration.
        ServerConnection.CardAuthenticationResponse response =
                _serverConnection.authenticateUserWithCardNumber(
                        cardNumber,
                        pin,
                        _config.isPINRequired(),
                        _config.isCardSelfRegistrationEnabled(),
                        _config.isCardSelfAssociationEnabled());

        // Always use localized status description
        String localStatusDescription = Messages.getString(
                ServerConnection.CardAuthenticationResponse.Status.class,
                "CardAuthenticationResponse.Status." + response.getStatus().name());
        // The key is built from the enum name, for example
        // "CardAuthenticationResponse.Status.Failed"; a blank result or one starting with "!"
        // keeps the server's own message.
        if (StringUtils.isNotBlank(localStatusDescription) && !localStatusDescription.startsWith(
                "!"))
        {
            // The response is rebuilt with the same status code and user and only the message
            // replaced, because the status message is read from the response.
            response = new ServerConnection.CardAuthenticationResponse(
                    response.getStatus().getCode(),
                    localStatusDescription,
                    response.getUser());
        }

        return response;
    }

    // Lets the authentication provider drive the frame; login requests are only accepted while the
    // login card's panel is on screen, and otherwise they return false.
    private class AuthenticationProviderCallbacks implements AuthenticationProvider.Callbacks
    {
        @Override
        public boolean authenticateAsAnonymous()
        {
            logger.debug("Authentication provider requested anonymous login.");
            // isShowing is false when another card is active, so a card read by the provider
            // during a job or payment session is ignored.
            if (!_loginPanel.isShowing())
            {
                logger.debug("Login panel is not active, ignoring login request.");
                return false;
            }
            return tryAnonymousLogin();
        }

        @Override
        public boolean authenticateWithCardId(final String cardOrId)
        {
            logger.debug("Authentication provider requested card/id login. [cardOrId=" + cardOrId + "]");
            if (!_loginPanel.isShowing())
            {
                logger.debug("Login panel is not active, ignoring login request.");
                return false;
            }
            // The provider's value is treated as a card number with no PIN and goes through the
            // same status handling as a typed card.
            return tryCardLogin(cardOrId, null);
        }

        @Override
        public boolean authenticateWithUsername(
                final String username,
                @Nullable final String sharedSecretFile)
        {
            throw new UnsupportedOperationException(
                    "authenticateWithUsername is currently unimplemented. Contact support for details.");
        }

        /**
         * Reports whether the login form is currently on screen, using the same test the login
         * callbacks apply.
         */
        @Override
        public boolean isOnLoginScreen()
        {
            return _loginPanel.isShowing();
        }

        @Override
        public void logOut()
        {
            // Goes through the normal switch, so a panel that refuses to deactivate blocks a
            // provider log-out too.
            activateLoginPanel();
        }
    }
}
