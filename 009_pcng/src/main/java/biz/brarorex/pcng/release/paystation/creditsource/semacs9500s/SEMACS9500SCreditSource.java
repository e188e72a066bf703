package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Lifecycle: startup builds the controller, beginSession runs it on a new thread, debit and
 * canGiveChange delegate to it, and endSession stops the thread and joins it.
 */
public class SEMACS9500SCreditSource implements CreditSource
{
    /**
     * The configuration options for this credit source have this prefix.
     */
    public static final String CONFIG_PREFIX = "sem-acs-9500s.";

    /**
     * The local name of the communication port to use to communicate with the specified device.
     */
    private static final String CONFIG_COMM_PORT_NAME = CONFIG_PREFIX + "comm-port";

    /**
     * The instructions message for the device.
     */
    private static final String CONFIG_INSTRUCTIONS = CONFIG_PREFIX + "instructions";

    private static final String CONFIG_COIN_TUBES_LOW
            = CONFIG_PREFIX + "coin-tubes-low";

    private static final String CONFIG_BILL_STACKER_FULL
            = CONFIG_PREFIX + "bill-stacker-full";

    private static final String CONFIG_ENDING_TRANSACTION
            = CONFIG_PREFIX + "ending-transaction";


    private static final String VENDOR_ID = "YOUR_VENDOR_ID";
    private static final String VENDOR_KEY = "YOUR_VENDOR_KEY";

    private volatile Callbacks _callbacks;
    private volatile DeviceController _controller;
    private volatile Thread _controllerThread;

    /**
     * A unique and persistent string identification code that represents this source of credits.
     */
    public String getVendorId()
    {
        return VENDOR_ID;
    }

    /**
     * The vendor key for this source of credits.
     */
    public String getVendorKey()
    {
        return VENDOR_KEY;
    }

    /**
     * Called to start-up the credit source and configure it for the specified device.
     *
     * @param callbacks     the callbacks interface back to the core
     * @param configuration the configuration for this particular device
     * @return always null
     */
    public Map<String, String> startup(Callbacks callbacks, Map<String, String> configuration)
    {
        _callbacks = callbacks;

        // Only the comm port is required. The message settings may be absent, and they are passed
        // on as null.
        String commPortName = configuration.get(CONFIG_COMM_PORT_NAME);
        if (StringUtils.isBlank(commPortName))
            throw new IllegalArgumentException("Comm port name must not be blank");

        String instructions = configuration.get(CONFIG_INSTRUCTIONS);
        String coinTubesLowMessage = configuration.get(CONFIG_COIN_TUBES_LOW);
        String billStackerFullMessage = configuration.get(CONFIG_BILL_STACKER_FULL);
        String endingTransactionMessage = configuration.get(CONFIG_ENDING_TRANSACTION);

        _controller = new DeviceController(commPortName, callbacks, instructions, coinTubesLowMessage,
                billStackerFullMessage, endingTransactionMessage);
        _controller.startupConfiguration();

        return null; // no further configuration needed...
    }

    /**
     * Logs the shutdown and releases the callbacks, controller and controller thread references.
     */
    public void shutdown()
    {
        _callbacks.logMessage("Shutting down.", null);
        _callbacks = null;
        _controller = null;
        _controllerThread = null;
    }

    /**
     * This should kick off the "start session" process in the specified credit source.
     */
    public void beginSession(Map<String, String> details)
    {
        // start device controller thread working...
        _controllerThread = new Thread(_controller, "SEMACS9500SCreditSourceController");
        _controllerThread.start();
    }

    /**
     * Call this when some money is to be debited from the credit source...
     *
     * @param amount the amount requested to be debited
     */
    public DebitResponse debit(double amount)
    {
        boolean success = _controller.debit(amount);
        // The response always reports the requested amount, whether or not the debit succeeded.
        return new DebitResponse(success, amount, null);
    }

    /**
     * Ask the credit source whether it can provide change.
     */
    public boolean canGiveChange()
    {
        return _controller.canGiveChange();
    }

    /**
     * Call this to indicate that there is no more debiting to be done this session.
     *
     * @return always true
     */
    public boolean endSession()
    {
        // end and join the controller thread...
        _callbacks.logMessage("Asked to end session.", null);
        _callbacks.logMessage("Waiting for device controller thread to end...", null);

        // signal to end, and wait for the thread
        try
        {
            // end() is signalled before join(). join() blocks until the controller's run method
            // returns.
            _controller.end();
            _controllerThread.join();
        }
        catch (InterruptedException ie)
        {
            // The interrupt flag is restored, and the thread reference is still cleared below even
            // if the wait was cut short.
            Thread.currentThread().interrupt();
        }
        _callbacks.logMessage("Device controller thread ended.", null);
        _controllerThread = null;

        return true;
    }
}
