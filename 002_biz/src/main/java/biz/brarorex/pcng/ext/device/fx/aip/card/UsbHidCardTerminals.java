/*
 * Builds the terminal list for one USB HID device. The constructor names the device from its
 * vendor id, product id and friendly name, then wraps it in a single UsbHidCardTerminal configured
 * with the card plugin's properties. The static helpers turn the device descriptor into the id
 * strings used in terminal names and log lines.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPluginRegistry;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.jniusb.USBDeviceInfo;
import jp.co.fujixerox.xcp.smartcardio.CardException;
import jp.co.fujixerox.xcp.smartcardio.CardTerminals;

public class UsbHidCardTerminals
    extends CardTerminals
{
    private static final Logger logger = LoggerFactory.getLogger(UsbHidCardTerminals.class.getName());

    /**
     * Filled with one terminal in the constructor. list hands out this same list rather than a
     * copy.
     */
    private final List _terminals = new ArrayList();

    public UsbHidCardTerminals( final USBDeviceInfo deviceInfo )
    {
        final String usbDeviceId = getUsbDeviceId( deviceInfo );
        logger.info( "Connect to USB Device: " + deviceInfo );
        logger.info( "USB/HID reader connected: " + usbDeviceId );

        final Properties pluginProperties = XCPPluginRegistry.getCardPlugin().getPluginProperties();
        logger.info( "Card plugin properties: " + pluginProperties );

        _terminals.add( new UsbHidCardTerminal( deviceInfo, makeTerminalName( deviceInfo ), pluginProperties ) );

        logger.info( "Created card terminals: " + this );
    }

    static String makeTerminalName( final USBDeviceInfo deviceInfo )
    {
        // For a device with id 0abc:0001 and friendly name "A B", the name is "HID_0abc:0001_A_B",
        // because spaces in the friendly name become underscores.
        return "HID" + '_' + getUsbIdentifier( deviceInfo ) + '_' + getFriendlyName( deviceInfo ).replace( ' ', '_' );
    }

    static String getUsbDeviceId( final USBDeviceInfo deviceInfo )
    {
        return getUsbIdentifier( deviceInfo ) + " - " + getFriendlyName( deviceInfo );
    }

    static String getUsbIdentifier( final USBDeviceInfo deviceInfo )
    {
        // Each id is printed in lowercase hex and padded to four digits, so vendor 0xabc gives
        // "0abc".
        return XCPUtils.leftPad( Integer.toHexString( deviceInfo.getDescriptor().getIdVendor() ), 4, '0' )
            + ":" + XCPUtils.leftPad( Integer.toHexString( deviceInfo.getDescriptor().getIdProduct() ), 4, '0' );
    }

    static String getFriendlyName( final USBDeviceInfo deviceInfo )
    {
        return UsbHidProvider.getFriendlyName( deviceInfo.getDescriptor().getIdVendor(), deviceInfo.getDescriptor()
            .getIdProduct() );
    }

    public List list( final CardTerminals.State state )
        throws CardException
    {
        // Only State.ALL returns terminals; any other state returns null, not an empty list.
        if( CardTerminals.State.ALL.equals( state ) )
        {
            return _terminals;
        }
        return null;
    }

    public boolean waitForChange( final long timeout )
        throws CardException
    {
        logger.info( "waitForChange: " + timeout );
        try
        {
            // No change is ever detected: the call sleeps for the whole timeout and returns false.
            // It also returns false when interrupted, after setting the interrupt flag again.
            Thread.sleep( timeout );
        }
        catch( final InterruptedException e )
        {
            logger.warning( "Interrupted in waitForChange: " + e );
            Thread.currentThread().interrupt();
        }
        return false;
    }

    public String toString()
    {
        return "UsbCardTerminals{" + "_terminals=" + _terminals + '}';
    }
}
