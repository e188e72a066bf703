package jp.co.velralio.dsdk.usb.prox;

import javax.usb.UsbDevice;
import javax.usb.UsbException;

/*
 * -- Card reader supported interface --
 */

public interface CardReaderService {

	/**
	 * Add CardListener to this card Reader.
	 * @param listener a card listener.
	 */
	public void addListener(CardListener listener);
	

	/**
	 * Remove CardListener from this card Reader.
	 * @param listener a card listener.
	 */
	public void removeListener(CardListener listener);
	

	/**
	 * Intialize a card reader device for this card Reader.
	 * @param device usb device of card reader
	 */
	public void setDevice(UsbDevice device) throws UsbException;

	/**
	 * The getDevice method returns usb device of card reader
	 */
	public UsbDevice getDevice();
	
	/**
	 * Start reading Usb data
	 */
	public void startReader();

	
	/**
	 * Stop reading Usb data
	 */
	public void stopReader();
	
	
	/**
	 * clear partial card data.
	 */
	public void clearPartialCardData();
	
	/**
	 * Checks whether the read data is valid.
	 * @return a judged result.
	 */
	public boolean isReadValid();
	
	

	/**
	 * A method to be invoked at the time of completing reading.
	 */
	public void readCompleted();
	
	
	/**
	 * clear listeners of this card Reader.
	 */
	public void clearListeners();
	
	/**
	 * Checks whether this card reader is currently reading.
	 * @return a judged result. 
	 */
	public boolean isReading();

	/**
	 * Release the usb interface of the card reader device.
	 */
	public void releaseUsbInterface() throws UsbException;

}
