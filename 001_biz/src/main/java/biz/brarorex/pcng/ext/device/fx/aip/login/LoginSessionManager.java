package biz.brarorex.pcng.ext.device.fx.aip.login;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPluginRegistry;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * <p>
 * Container to store session-state information. Currently this encapsulates the in-progress card number, the
 * in-progress login state and the current user session.
 * </p>
 */
public class LoginSessionManager
{
    private static final Logger logger = LoggerFactory.getLogger(LoginSessionManager.class.getName());

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static LoginSessionManager _self;

    private UserSession _userSession;
    private String _inProgressCardNumber;
    private int _cardNumberGeneration;
    private boolean _inProgress;
    private final Properties _pluginProperties;

    private LoginSessionManager(final Properties pluginProperties)
    {
        super();
        _pluginProperties = pluginProperties;
    }

    public static synchronized LoginSessionManager getInstance()
    {
        if (_self == null)
        {
            // The login plugin must already be registered on the first call. Its properties are
            // captured once and read by the delay getters.
            Properties properties = XCPPluginRegistry.getLoginPlugin().getPluginProperties();
            _self = new LoginSessionManager(properties);

        }
        return _self;
    }

    public UserSession getUserSession()
    {
        return _userSession;
    }

    public void setUserSession(final UserSession userSession)
    {
        _userSession = userSession;
    }

    public synchronized String getInProgressCardNumber()
    {
        return _inProgressCardNumber;
    }

    // If cardNumber != null, then it starts a timer that will clear the card number
    // after the login card hold delay in milliseconds
    public synchronized void setInProgressCardNumber(final String cardNumber)
    {
        _inProgressCardNumber = cardNumber;
        final int generation = ++_cardNumberGeneration;

        if (cardNumber != null)
        {
            int delayMillis = getLoginCardHoldDelay();
            // Each non-null value schedules its own clear. When it fires, it clears the card
            // number only if no newer value has been set since.
            timerSchedule(new TimerTask()
            {
                public void run()
                {
                    logger.info("Clear last card number: " + cardNumber);
                    // Same monitor as the synchronized getters and setters, so the clear cannot
                    // interleave with them.
                    synchronized (LoginSessionManager.this)
                    {
                        if (_cardNumberGeneration == generation)
                        {
                            _inProgressCardNumber = null;
                        }
                    }
                }
            }, delayMillis);
        }
    }

    private int getLoginCardHoldDelay()
    {
        // Milliseconds; 5000 when the property is absent.
        return XCPUtils.getPropertyInt(_pluginProperties, "login.card-hold-time-millis", 5000);
    }

    // When set to true, a timer sets the state back to false
    // after the login in-progress time in milliseconds
    public synchronized boolean isInProgress()
    {
        return _inProgress;
    }

    public synchronized void setInProgress(final boolean inProgress)
    {
        this._inProgress = inProgress;

        if (inProgress)
        {
            int delayMillis = getLoginInProgressDelay();
            // Each true value schedules its own reset to false, after the in-progress delay.
            timerSchedule(new TimerTask()
            {
                public void run()
                {
                    logger.info("Clear in-progress login state");
                    synchronized (LoginSessionManager.this)
                    {
                        _inProgress = false;
                    }
                }
            }, delayMillis);
        }
    }

    private int getLoginInProgressDelay()
    {
        // Set a default timeout of 5 secs for the login in-progress timer
        return XCPUtils.getPropertyInt(_pluginProperties, "login.in-progress-time-millis", 5000);
    }

    /**
     * Passing false and null schedules no timers, so reset only clears state.
     */
    public void reset()
    {
        logger.info("reset");

        setInProgress(false);
        setInProgressCardNumber(null);
        setUserSession(null);
    }

    /**
     * One Timer per task. The Timer is cancelled after the task has run, so its thread does not
     * linger.
     */
    static void timerSchedule(final TimerTask task, final int delayMillis)
    {
        Timer t = new Timer();
        t.schedule(new TimerTask()
        {
            public void run()
            {
                task.run();
                t.cancel();
            }
        }, delayMillis);
    }

    public String toString()
    {
        return "LoginSessionManager{" + "inProgress=" + _inProgress + ", cardNumber='" + _inProgressCardNumber + '\''
            + ", userSession=" + _userSession + '}';
    }
}
