/*
 * Immutable holder for what is known about one device: its model, EIP and firmware versions, the
 * browser types it supports and, per browser type, whether an embedded keyboard is available.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Encapsulates the device specific information.
 */
public class XeroxDeviceInformation {
	
	private final Collection<String> supportedBrowsers;
	private final Map<String, Boolean> embeddedKeyboardSupport;

	private final String model;
	private final String eipVersion;
	private final String firmwareVersion;

	/**
	 * eipVersion comes before model in the argument list, unlike the field order. The collection
	 * and map are stored as given, not copied.
	 */
	public XeroxDeviceInformation(final Collection<String> supportedBrowsers, final Map<String, Boolean> embeddedKeyboardSupport, final String eipVersion,
								  final String model, final String firmwareVersion) {
		this.supportedBrowsers = supportedBrowsers;
		this.embeddedKeyboardSupport = embeddedKeyboardSupport;
		this.model = model;
		this.eipVersion = eipVersion;
		this.firmwareVersion = firmwareVersion;
	}
	
	public Collection<String> getSupportedBrowsers() {
		return supportedBrowsers;
	}

	public Map<String, Boolean> getEmbeddedKeyboardSupport() {
		return embeddedKeyboardSupport;
	}

	/**
	 * Browser types missing from the map count as unsupported; a map holding only "A" mapped to
	 * true returns false for "B".
	 */
	public boolean isEmbeddedKeyboardSupported(final String browserType) {
		return embeddedKeyboardSupport.getOrDefault(browserType, false);
	}

	public String getEipVersion() {
		return eipVersion;
	}

	public String getModel() {
		return model;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append( "supportedBrowsers", supportedBrowsers )
				.append( "embeddedKeyboardSupport", embeddedKeyboardSupport)
				.append( "model", model )
				.append( "eipVersion", eipVersion )
				.append( "firmwareVersion", firmwareVersion )
				.toString();
	}
}
