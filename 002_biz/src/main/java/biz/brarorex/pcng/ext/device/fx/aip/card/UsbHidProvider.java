/*
 * Registers the HID terminal factory with the platform's provider mechanism and carries a built-in
 * table of supported USB card readers. The constructor publishes the factory class name under KEY
 * together with every table entry. That makes the table visible through the provider's properties
 * and also to getFriendlyName, which maps a vendor and product id to a reader name. listUsbDevices
 * logs every device on every USB bus for diagnosis.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.XCPProvider;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.jniusb.USBBusInfo;
import jp.co.fujixerox.xcp.jniusb.USBCore;
import jp.co.fujixerox.xcp.jniusb.USBDeviceDescriptor;
import jp.co.fujixerox.xcp.jniusb.USBDeviceInfo;

public class UsbHidProvider
    extends XCPProvider
{
    private static final Logger logger = LoggerFactory.getLogger(UsbHidProvider.class.getName());

    private static final long serialVersionUID = -1L;

    final static String TYPE = "HID";

    /**
     * The factory SPI class is registered under this key, "TerminalFactory.HID". Table keys extend
     * it with a field name and a reader index.
     */
    final static String KEY = "TerminalFactory." + TYPE;

    final static String NAME = "UsbHidProvider";

    final static String INFO = "PaperCut HID Card Reader Terminal Provider";

    final static double VERSION = getPluginVersion( pluginProperties, 1.0 );

    /**
     * A flat table with six keys per reader (FriendlyName, Type, VendorID, ProductID,
     * InterfaceClass, InterfaceSubClass), each ending in the reader's index, here 0 to 8. Ids are
     * stored as "0x" plus four hex digits so they match the strings that getFriendlyName builds.
     */
    final static Map CARD_READERS;
    static
    {
        CARD_READERS = new HashMap();
        
        // Elatec
        CARD_READERS.put( KEY + ".FriendlyName.0", "Elatec TWN3" );
        CARD_READERS.put( KEY + ".Type.0", "Contactless" );
        CARD_READERS.put( KEY + ".VendorID.0", "0x09d8" );
        CARD_READERS.put( KEY + ".ProductID.0", "0x0310" );
        CARD_READERS.put( KEY + ".InterfaceClass.0", "0x03" ); // HID class
        CARD_READERS.put( KEY + ".InterfaceSubClass.0", "0x01" );
        CARD_READERS.put( KEY + ".FriendlyName.1", "Elatec TWN4" );
        CARD_READERS.put( KEY + ".Type.1", "Contactless" );
        CARD_READERS.put( KEY + ".VendorID.1", "0x09d8" );
        CARD_READERS.put( KEY + ".ProductID.1", "0x0410" );
        CARD_READERS.put( KEY + ".InterfaceClass.1", "0x03" ); // HID class
        CARD_READERS.put( KEY + ".InterfaceSubClass.1", "0x01" );

        // RF Ideas
        CARD_READERS.put( KEY + ".FriendlyName.2", "RFIdeas pcProx/AirID" );
        CARD_READERS.put( KEY + ".Type.2", "Contactless" );
        CARD_READERS.put( KEY + ".VendorID.2", "0x0c27" );
        CARD_READERS.put( KEY + ".ProductID.2", "0x3bfa" );
        CARD_READERS.put( KEY + ".InterfaceClass.2", "0x03" ); // HID class
		CARD_READERS.put( KEY + ".InterfaceSubClass.2", "0x01" );

        CARD_READERS.put(KEY + ".FriendlyName.3", "RFIdeas Playback");
        CARD_READERS.put(KEY + ".Type.3", "Contactless");
        CARD_READERS.put(KEY + ".VendorID.3", "0x0c27");
        CARD_READERS.put(KEY + ".ProductID.3", "0x3cfa");
        CARD_READERS.put(KEY + ".InterfaceClass.3", "0x03"); // HID class
		CARD_READERS.put(KEY + ".InterfaceSubClass.3", "0x01");

        CARD_READERS.put(KEY + ".FriendlyName.4", "RFIdeas pcSwipe");
        CARD_READERS.put(KEY + ".Type.4", "Contact");
        CARD_READERS.put(KEY + ".VendorID.4", "0x0c27");
        CARD_READERS.put(KEY + ".ProductID.4", "0x1000");
        CARD_READERS.put(KEY + ".InterfaceClass.4", "0x03"); // HID class
		CARD_READERS.put(KEY + ".InterfaceSubClass.4", "0x01");

        // Magtek
        CARD_READERS.put( KEY + ".FriendlyName.5", "MagTek Mini" );
        CARD_READERS.put( KEY + ".Type.5", "Contact" );
        CARD_READERS.put( KEY + ".VendorID.5", "0x0801" );
        CARD_READERS.put( KEY + ".ProductID.5", "0x0001" );
        CARD_READERS.put( KEY + ".InterfaceClass.5", "0x03" ); // HID class
        CARD_READERS.put( KEY + ".InterfaceSubClass.5", "0x01" );

        // HID / OmniKey
        CARD_READERS.put( KEY + ".FriendlyName.6", "OmniKey 5427" );
        CARD_READERS.put( KEY + ".Type.6", "Contactless" );
        CARD_READERS.put( KEY + ".VendorID.6", "0x076b" );
        CARD_READERS.put( KEY + ".ProductID.6", "0x5428" );
        CARD_READERS.put( KEY + ".InterfaceClass.6", "0x03" ); // HID class
        CARD_READERS.put( KEY + ".InterfaceSubClass.6", "0x00" );

        // Honeywell
        CARD_READERS.put( KEY + ".FriendlyName.7", "Honeywell Orbit" );
        CARD_READERS.put( KEY + ".Type.7", "Contact" );
        CARD_READERS.put( KEY + ".VendorID.7", "0x0c2e" );
        CARD_READERS.put( KEY + ".ProductID.7", "0x0204" );
        CARD_READERS.put( KEY + ".InterfaceClass.7", "0x03" ); // HID class
        CARD_READERS.put( KEY + ".InterfaceSubClass.7", "0x01" );

        // HID / OmniKey
        CARD_READERS.put( KEY + ".FriendlyName.8", "OmniKey 5127" );
        CARD_READERS.put( KEY + ".Type.8", "Contactless" );
        CARD_READERS.put( KEY + ".VendorID.8", "0x076b" );
        CARD_READERS.put( KEY + ".ProductID.8", "0x5128" );
        CARD_READERS.put( KEY + ".InterfaceClass.8", "0x03" ); // HID class
        CARD_READERS.put( KEY + ".InterfaceSubClass.8", "0x00" );
    }

    static String getFriendlyName( final int vid, final int pid )
    {
        // The ids are formatted like the table entries and then compared ignoring case. For
        // example, vid 0xabc and pid 0x1 become "0x0abc" and "0x0001".
        final String vendor = "0x" + XCPUtils.leftPad( Integer.toHexString( vid ), 4, '0' );
        final String product = "0x" + XCPUtils.leftPad( Integer.toHexString( pid ), 4, '0' );

        // The loop bound is the number of map entries (54), not the number of readers, so indices
        // past the last reader look up missing keys. equalsIgnoreCase with null is false, so those
        // indices never match.
        for( int i = 0; i < CARD_READERS.size(); i++ )
        {
            final String vendorId = (String) CARD_READERS.get( KEY + ".VendorID." + i );
            final String productId = (String) CARD_READERS.get( KEY + ".ProductID." + i );
            if( vendor.equalsIgnoreCase( vendorId ) && product.equalsIgnoreCase( productId ) )
            {
                // The first index whose vendor and product ids both match wins, and null is
                // returned when none matches. The Type and interface keys are not consulted here;
                // they reach callers only through the provider's properties.
                return (String) CARD_READERS.get( KEY + ".FriendlyName." + i );
            }
        }

        return null;
    }

    /**
     * Basic JCF Provider Information - List the name of this provider and what it provides.
     */
    public UsbHidProvider()
    {
        super( NAME, VERSION, INFO );

        put( KEY, UsbHidTerminalFactorySpi.class.getName() );
        // Copies the whole reader table into the provider's own properties, so every key in it can
        // also be looked up through the provider.
        putAll( CARD_READERS );

        logger.info( "Initialized provider: " + getInfo() );
    }

    static void listUsbDevices()
    {
        logger.info( "*** BEGIN USB BUS SCAN ***" );
        int busNo = 0;
        for( final Object o : USBCore.getBusses() )
        {
            final USBBusInfo bus = (USBBusInfo) o;
            int deviceNum = 0;
            // busNo is incremented before its first device is logged, and deviceNum restarts for
            // each bus, so both numberings start at 1. The ids logged here are unpadded hex,
            // unlike the padded form getFriendlyName uses.
            busNo++;
            for( final Object o1 : bus.getDevices() )
            {
                final USBDeviceInfo usbDeviceInfo = (USBDeviceInfo) o1;
                final USBDeviceDescriptor usbDeviceDescriptor = usbDeviceInfo.getDescriptor();
                logger.info( "Bus " + busNo + ", Device " + ++deviceNum + ": "
                    + Integer.toHexString( usbDeviceDescriptor.getIdVendor() ) + ":"
                    + Integer.toHexString( usbDeviceDescriptor.getIdProduct() ) );
            }
        }

        logger.info( "*** END USB BUS SCAN ***" );

    }
}
