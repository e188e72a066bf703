/*
 * Keeps a live registry of the non-hub USB devices reachable through javax.usb and relays attach
 * and detach events to its own listeners. The constructor walks the root hub recursively to fill
 * the registry. It then registers one services listener that updates the registry and forwards
 * each event to the listeners added through addUsbServicesListener. close unregisters that
 * listener, but the registry and the forwarding list stay as they are.
 */
package jp.co.velralio.dsdk.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import org.apache.log4j.Logger;

public class UsbDeviceManager {
	private static final Logger logger = Logger.getLogger(UsbDeviceManager.class);
	
	private UsbServices services = null;
	private UsbServicesListener servicesListener = null;
	
	/**
	 * Vector of UsbDevice objects, written by the constructor and by the services listener
	 * callbacks; getDevices hands out this same instance.
	 */
	private Vector devices = null;
	private List listeners = null;
	
	public UsbDeviceManager() throws UsbException {
		super();
		
		devices = new Vector();
		listeners = new Vector();

		services = UsbHostManager.getUsbServices();
		
		UsbHub rootHub = services.getRootUsbHub();
		
		// rootHub以下のデバイスを取得（ハブ配下も含む）
		init(rootHub);
		
		// USBデバイス接続・切断リスナー登録
		servicesListener = new UsbServicesListener() {
			
			// Hubs are neither stored nor forwarded, so listeners only hear about non-hub
			// attachments.
			public void usbDeviceAttached(UsbServicesEvent use) {
				logger.debug("attached device");
				
				//----------------------------------
				//	デバイス接続
				//----------------------------------
				
				UsbDevice ud = use.getUsbDevice();
				if (!ud.isUsbHub()) {
					
					// デバイスレジストリにデバイスを追加
					devices.add(ud);
					
					// リスナーにデバイス追加を通知
					for (int i = 0; i < listeners.size(); i++) {
						UsbServicesListener lis = (UsbServicesListener)listeners.get(i);
						
						lis.usbDeviceAttached(use);
					}
				}
			}
			
			// Removal matches by reference and stops at the first hit. The event is forwarded to
			// every listener even when no stored device matched, hubs included.
			public void usbDeviceDetached(UsbServicesEvent use) {
				logger.debug("detached device");
				
				//----------------------------------
				//	デバイス切断
				//----------------------------------
				
				UsbDevice ud = use.getUsbDevice();
				
				// デバイスレジストリからデバイスを削除
				for (int i = 0; i < devices.size(); i++) {
					UsbDevice ud_moto = (UsbDevice)devices.get(i);
					if (ud == ud_moto) {
						logger.debug("remove device");
						devices.remove(i);
						break;
					}
				}
				
				// リスナーにデバイス削除を通知
				for (int i = 0; i < listeners.size(); i++) {
					UsbServicesListener lis = (UsbServicesListener)listeners.get(i);
					
					lis.usbDeviceDetached(use);
				}
			}
		};
		
		services.addUsbServicesListener(servicesListener);
	}
	
	/**
	 * Depth-first walk in which hubs contribute only their children, so the registry holds leaf
	 * devices from every tier. Example: root hub, then hub A, then a keyboard gives a registry
	 * holding just the keyboard.
	 */
	private void init(UsbDevice device) {
		
		if (device.isUsbHub()) {		// ハブの場合
			
			// ハブ配下のデバイスを取得
			List attachedDevices = ((UsbHub)device).getAttachedUsbDevices();
			
			// 再帰処理
			for (int i = 0; i < attachedDevices.size(); i++) {
				init((UsbDevice)attachedDevices.get(i));
			}
			
		}else {							// ハブ以外の場合
			
			// デバイスレジストリにデバイスを追加
			devices.add(device);
		}
	}
	
	public void addUsbServicesListener(UsbServicesListener lis) {
		listeners.add(lis);
	}

	public void removeServicesListener(UsbServicesListener lis) {
		for (int i = 0; i < listeners.size(); i++) {
			if (lis == listeners.get(i)) {
				listeners.remove(lis);
				break;
			}
		}
	}

	
	/**
	 * Returns the live Vector, not a snapshot, so its contents change as devices come and go.
	 */
	public List getDevices() {
		return devices;
	}
	
	/**
	 * Any exception from unregistering is ignored, and afterwards the registry no longer follows
	 * attach or detach events.
	 */
	public void close() {
		
		try {
			services.removeUsbServicesListener(servicesListener);
		}catch (Exception e) {
		}
		servicesListener = null;
	}
}
