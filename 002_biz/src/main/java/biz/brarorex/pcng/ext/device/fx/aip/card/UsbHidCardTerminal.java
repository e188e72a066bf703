/*
 * Presents one USB HID card reader as a smart-card terminal whose card state comes from a
 * background UsbHidCardReader thread that the constructor starts. A card counts as present only
 * while that thread is alive and holds a card number. The wait methods poll that state at a fixed
 * interval until it changes or the timeout runs out. connect wraps the terminal in a new
 * UsbHidCard, and the card service later reads the card number back through the card's terminal
 * and getCardReader. close asks the thread to stop and waits briefly for it.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.Properties;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.jniusb.USBDeviceInfo;
import jp.co.fujixerox.xcp.smartcardio.Card;
import jp.co.fujixerox.xcp.smartcardio.CardException;
import jp.co.fujixerox.xcp.smartcardio.CardTerminal;
import jp.co.fujixerox.xcp.smartcardio.ClosableCardTerminal;

public class UsbHidCardTerminal
    extends CardTerminal
    implements ClosableCardTerminal
{
    private static final Logger logger = LoggerFactory.getLogger(UsbHidCardTerminal.class.getName());

    public static final String PROTOCOL_T0 = "T=0";

    public static final String PROTOCOL_T1 = "T=1";

    public static final String PROTOCOL_TCL = "T=CL";

    public static final String PROTOCOL_WILDCARD = "*";

    public static final int DEFAULT_CARD_HOLD_TIME = 3000;

    public static final int DEFAULT_CARD_POLL_TIME = 100;

    /**
     * Holds the last card returned by connect. Only toString reads it, so it stays set after the
     * card is removed.
     */
    private Card card;

    private final String name;

    private final UsbHidCardReader cardReader;

    private final Properties pluginProperties;

    UsbHidCardTerminal( final USBDeviceInfo device, final String name, final Properties pluginProperties )
    {
        this.name = name;
        this.pluginProperties = pluginProperties;

        // Hold and poll times come from the plugin properties, with 3000 ms and 100 ms as the
        // defaults.
        final int holdTime = XCPUtils.getPropertyInt( pluginProperties, "plugin.card-hold-time-millis",
                                                      DEFAULT_CARD_HOLD_TIME );
        final int pollTime = XCPUtils.getPropertyInt( pluginProperties, "plugin.card-poll-time-millis",
                                                      DEFAULT_CARD_POLL_TIME );
        logger.info( "Prepare card reader thread to monitor: " + name + ", hold time=" + holdTime
            + "ms, poll time=" + pollTime + "ms" );

        this.cardReader = new UsbHidCardReader( device, name, holdTime, pollTime );
        // The reader thread is a daemon, so a terminal that is never closed does not keep the JVM
        // alive.
        this.cardReader.setDaemon( true );
        this.cardReader.start();
    }

    public String getName()
    {
        return name;
    }

    /**
     * The protocol argument is only logged. Each successful call builds a fresh UsbHidCard, and a
     * call made with no active card throws CardException instead.
     */
    public Card connect( final String protocol )
        throws CardException
    {
        if( !isCardActive() )
        {
            throw new CardException( "No card inserted" );
        }

        logger.info( this + ": Connect to card via protocol: " + protocol );
        card = new UsbHidCard( this );
        return card;
    }

    public boolean isCardPresent()
        throws CardException
    {
        // A missing card with a dead reader thread is reported as a CardException, not false, so
        // callers can tell "no card" apart from "not monitored". A missing card with a live thread
        // returns false.
        final boolean ret = isCardActive();
        if( ret )
        {
            logger.info( name + ": isCardPresent()=" + true );
        }
        else if( !cardReader.isAlive() )
        {
            logger.severe( name + ": isCardPresent() - Reader is not monitored - " + cardReader );
            throw new CardException( "Card Reader: " + name + " is not currently monitored" );
        }

        return ret;
    }

    boolean isCardActive()
    {
        // Both conditions are needed: a card number left behind by a stopped thread does not count
        // as a present card.
        return cardReader.isAlive() && cardReader.hasCardNo();
    }

    public boolean waitForCardPresent( final long timeout )
        throws CardException
    {
        return cardPresent( timeout );
    }

    public boolean waitForCardAbsent( final long timeout )
        throws CardException
    {
        // True as soon as a poll within the timeout sees no card.
        final long startTime = System.currentTimeMillis();
        // The sleep comes before each check, and the deadline is tested only before sleeping. With
        // a 250 ms timeout, checks run at about 100, 200 and 300 ms; a timeout of zero or less
        // returns false without checking. Polling uses the fixed DEFAULT_CARD_POLL_TIME, not the
        // configured poll time.
        while( startTime + timeout > System.currentTimeMillis() )
        {
            try
            {
                Thread.sleep( DEFAULT_CARD_POLL_TIME );
                // A CardException from a dead reader thread leaves the loop at once instead of
                // being retried.
                if( !isCardPresent() )
                {
                    return true;
                }
            }
            catch( final InterruptedException e )
            {
                // Restoring the interrupt flag lets callers see the interrupt, while the wait
                // reports false as if it had timed out.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return false;
    }

    private boolean cardPresent( long timeout )
        throws CardException
    {
        logger.info( "cardPresent: timeout=" + timeout );
        final long startTime = System.currentTimeMillis();
        // Same polling schedule and interrupt handling as waitForCardAbsent, but it waits for the
        // opposite state.
        while( startTime + timeout > System.currentTimeMillis() )
        {
            try
            {
                Thread.sleep( DEFAULT_CARD_POLL_TIME );
                if( isCardPresent() )
                {
                    return true;
                }
            }
            catch( final InterruptedException e )
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return false;
    }

    public void close()
    {
        logger.info( "Close terminal: " + this );
        cardReader.requestShutdown();
        try
        {
            // The join is bounded to one second, so close returns even if the thread has not
            // stopped. The log line below shows whether it did, and close itself never throws.
            cardReader.join( 1000 );
        }
        catch( final InterruptedException e )
        {
            logger.info( "Interrupted while waiting for card reader close..." );
            Thread.currentThread().interrupt();
        }

        logger.info( "Card reader thread: " + cardReader.getName() + " alive: " + cardReader.isAlive() );
    }

    Properties getPluginProperties()
    {
        return pluginProperties;
    }

    UsbHidCardReader getCardReader()
    {
        return cardReader;
    }

    public String toString()
    {
        // cardPresent here only reflects whether connect has ever succeeded, not the reader's
        // current state.
        return "UsbCardTerminal{" + "name=" + name + ", cardPresent=" + ( card != null ) + '}';
    }
}
