package jp.co.velralio.dsdk.usb.prox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.core.hid.prox.UnsupportedCardReader;

import org.apache.log4j.Logger;

/**
 * Card reader manager
 */
public class CardReaderManager {

	private static final Logger logger = Logger.getLogger(CardReaderManager.class);

	private static final String property_file = "card-reader.properties";
	  
	private static String INSTALL_PATH = "";

	private CardReaderManager(){
	}
  
  	public static CardReaderService getCardReaderService(UsbDevice device, String installPath) throws UsbException {
  	  	
 	    // getInstance builds the properties path from this static field, so it has to be assigned
 	    // before that call.
 	    INSTALL_PATH = installPath;
    	return getInstance(device);

        
  	}
	
	
	/**
	 * Get an instance of the card reader based on the vendor, product and revision IDs of the card reader.
	 * 
	 * @return An instance of a CardReaderService object
	 */
	private static CardReaderService getInstance(UsbDevice device) throws UsbException {
		
		// Read class names from the properties file
		Properties properties = new Properties();
    	InputStream inputStream = null;
	    try {
			File file = new File(INSTALL_PATH + File.separator + property_file);
			inputStream = new FileInputStream(file);	    	
	    	properties.load(inputStream);
	    } catch (IOException e) {
	      // A missing or unreadable file is only logged. The properties stay empty, so no key
	      // matches and the unsupported reader is returned.
	      logger.error("not found the " + property_file + " file.", e);
	    } finally {
	    	if(inputStream != null) {
	    		try { inputStream.close(); } catch (Exception e) {}
	    	}
	    }
		
		// Dump current properties
		if (logger.isDebugEnabled()) {
			logger.debug("Card reader definitions: " + properties);
		}
		
		// Attempt to pick up an exact match of the vendor, product and revc ID's. If not found, try a weak match since
		// we have to return something
		CardReaderService cardReader = null;
		String vendorId = UsbUtil.toHexString(device.getUsbDeviceDescriptor().idVendor());
		String productId = UsbUtil.toHexString(device.getUsbDeviceDescriptor().idProduct());
		String bcdDevice = UsbUtil.toHexString(device.getUsbDeviceDescriptor().bcdDevice());

		// Look for a "Perfect match" though product key containing revision
		String className = null;
		// The key is the hex vendor, product and revision strings joined by commas. An empty value
		// counts as no entry.
		className = properties.getProperty(vendorId + "," + productId + "," + bcdDevice);

		if (className == null || "".equals(className)) {
			logger.debug("No exact match, try without revision");
			className = properties.getProperty(vendorId + "," + productId);
		}
		
		// We now should have a class name to load, check if we have one
		if (className == null || className.equals("")) {
			// No card reader found
			
		} else {
			// Trimmed because property values can keep trailing whitespace, which would make the
			// class lookup fail.
			className = className.trim();
			logger.debug("Loading card reader: " + className);
			try {
			    // The class must have a no-argument constructor that newInstance can call.
			    Class c = (jp.co.velralio.dsdk.usb.prox.CardReaderManager.class).getClassLoader().loadClass(className);
			    Object classObj = c.newInstance();
			    // A class that does not implement CardReaderService is dropped without a log
			    // entry, and the fallback below is used.
			    if(classObj instanceof CardReaderService) {
			    	cardReader = (CardReaderService)classObj;
			    	cardReader.setDevice(device);
			    }
			} catch (Exception e) {
				logger.error("Unable to set up card reader handler: " + className + ". " + e.getMessage(), e);
			}			
		}
		
		// No matching card reader found
		if (cardReader == null) {
			cardReader = new UnsupportedCardReader();
			cardReader.setDevice(device);
		}
		return cardReader;
	}

}
