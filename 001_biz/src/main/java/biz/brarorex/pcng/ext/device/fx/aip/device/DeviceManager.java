package biz.brarorex.pcng.ext.device.fx.aip.device;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

/**
 * A holder for device configuration.<br/>
 * <br/>
 * A single static instance of the DeviceManager is shared.
 */
public class DeviceManager {

	private static final Logger logger = LoggerFactory.getLogger(DeviceManager.class.getName());
	private static DeviceManager _self;
	
    /**
     * Device model.
     */
    private String _deviceModel;
    
    /**
     * Device API version.
     */
    private Integer _ewbVersion;
    
    
	/**
	 * Private so getInstance is the only way to obtain a DeviceManager.
	 */
	private DeviceManager() {//prevent instances
	}
	
	/**
	 * Created lazily on the first call; synchronized so concurrent first calls still create only
	 * one shared instance.
	 */
	public static synchronized DeviceManager getInstance() {
		if (_self == null) {
			_self = new DeviceManager();
		}
		return _self;
	}

	public String getDeviceModel() {
		return _deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this._deviceModel = deviceModel;
	}

	public Integer getEwbVersion() {
		return _ewbVersion;
	}

	public void setEwbVersion(Integer ewbVersion) {
		this._ewbVersion = ewbVersion;
	}
	
}
