/*
 * Reads device information and scan capabilities from one device's device-configuration SOAP
 * service at https on port 443 under /webservices/office/device_configuration/1. Both replies
 * carry XML strings, which are unmarshalled with a JAXB context built once in the static
 * initialiser and shared by all instances. getDeviceInformation reduces the device-information
 * document to browsers, keyboard support, versions and model. getScanCapabilities either returns
 * fixed sample values or fetches the capability document, merges the top-level input with the
 * WorkflowScanning input through mergeToSingleInput and populateNonEmptyInputs, and reads color
 * modes, resolutions, sides and media sizes from the merged result. If the JAXB context cannot be
 * created, the class still loads, but every later unmarshal throws IllegalStateException.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.XeroxUtil;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.FeedOrientation;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanCapabilities;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Joiner;
import com.papercut.device.web.scan.PaperDimension;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.helper.SecureJaxbUnmarshaller;
import com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilities;
import com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilitiesByServices;
import com.xerox.schemas.enterprise.eipjobcap._1.Input;
import com.xerox.schemas.enterprise.eipjobcap._1.InputTrayEntry;
import com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation;
import com.xerox.schemas.office.cui.deviceinformation._1.InterfaceVersionType;
import com.xerox.webservices.office.device_configuration._1.DeviceConfigurationPort;
import com.xerox.webservices.office.device_configuration._1.DeviceConfigurationService;
import com.xerox.webservices.office.device_configuration._1.DeviceInformationResponse;
import com.xerox.webservices.office.device_configuration._1.GetDeviceCapabilitiesResponseType;
import com.xerox.webservices.office.device_configuration._1.GetDeviceInformationRequest;
import com.xerox.webservices.office.device_configuration._1.InternalServerError_Exception;
import com.xerox.webservices.office.device_configuration._1.VoidRequestType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfigurationSoapOutbound {
    private final static Logger logger = LoggerFactory.getLogger(DeviceConfigurationSoapOutbound.class);
	/**
	 * Created once in the static block and shared by all instances; ports for a particular host
	 * are obtained from it in getProxy.
	 */
	private final static DeviceConfigurationService DEVICE_CONFIGURATION_SERVICE;
	private final String hostname;
	/**
	 * Not final because creation can fail; it stays null in that case, and unmarshal checks for
	 * this before every use.
	 */
	private static JAXBContext context;

	static {
		// The context is given only the two document root classes; JAXB also picks up the classes
		// those roots reference.
		try {
			context = JAXBContext.newInstance(DeviceInformation.class, DeviceJobProcessingCapabilities.class);
		} catch (JAXBException e) {
			// The error is logged rather than rethrown, so class loading and service creation
			// below still go ahead.
			logger.error("Error in JAXB deployment", e);
		}
		// Runs whether or not the JAXB context was created.
		DEVICE_CONFIGURATION_SERVICE = createDeviceConfigurationService();
	}

	/**
	 * Package-private, so instances are made only from within this package.
	 */
	DeviceConfigurationSoapOutbound(final String hostname) {
		this.hostname = hostname;
	}

	XeroxDeviceInformation getDeviceInformation() throws Exception {
		// One SOAP round trip; everything below is read from this single unmarshalled document.
		DeviceInformation deviceInformation = getCUIDeviceInformation();

		// Any missing level in the EIP to browsers chain yields an empty list instead of an
		// exception.
		List<String> supportedBrowsers = Optional.ofNullable(deviceInformation.getEIP())
				.map(DeviceInformation.EIP::getEIPBrowsers)
				.map(DeviceInformation.EIP.EIPBrowsers::getEIPBrowsersSupported)
				.map(DeviceInformation.EIP.EIPBrowsers.EIPBrowsersSupported::getEIPBrowserNameSupport)
				.orElse(Collections.emptyList());

		// Unlike the browser list, Device and Version are read without null checks, so the reply
		// must contain both elements.
		String model = deviceInformation.getDevice().getModel();

		InterfaceVersionType versionType = deviceInformation.getVersion().getEipSoftware();
		// skipNulls drops missing parts rather than printing "null", e.g. major 5, minor 1,
		// revision 3 gives "5.1.3", while major 5, no minor and revision 3 gives "5.3".
		String eipVersion = Joiner.on(".").skipNulls().join(
				versionType.getMajorVersion(),
				versionType.getMinorVersion(),
				versionType.getRevision());

		String firmwareVersion = deviceInformation.getVersion().getSystemSoftware();

		// Maps each browser type to whether it supports an embedded keyboard; a missing flag
		// counts as false.
		Map<String, Boolean> embeddedKeyboardSupport = deviceInformation.getVersion()
				.getEIPBrowserInfo()
				.stream()
				.collect(Collectors.toMap(
						DeviceInformation.Version.EIPBrowserInfo::getBrowserType,
						info -> info.isEmbeddedKeyboardSupported() == null ? false : info.isEmbeddedKeyboardSupported(),
						(kbSupport1, kbSupport2) -> kbSupport1 || kbSupport2));

		logger.debug("DeviceInformation for {} - supportedBrowsers: {}, model: {}, eipVersion: {}, firmwareVersion: {}",
				hostname, supportedBrowsers, model, eipVersion, firmwareVersion);

		// The constructor takes browsers, keyboard map, EIP version, model and firmware in that
		// order, which differs from the order used in the log line above.
		return new XeroxDeviceInformation(supportedBrowsers, embeddedKeyboardSupport, eipVersion, model, firmwareVersion);
	}

	XeroxScanCapabilities getScanCapabilities(boolean fakeCapabilities) throws Exception {
		XeroxScanCapabilities scanCapabilities;
		// With fakeCapabilities set, the device is never contacted and the same fixed values are
		// returned every time.
		if (fakeCapabilities) {
			List<String> colorModes = Arrays.asList("Grayscale", "FullColor", "BlackAndWhite");
			List<String> dpi = Arrays.asList("200x200", "300x300", "600x600");
			List<String> sides = Arrays.asList("ENABLED", "DISABLED");
			// The fake path passes a paper-size set and a max-size map to a five-argument
			// constructor, while the real path passes the raw ScannerMediaSize element.
			Set<PaperSizeEnum> paperSizes = Set.of(PaperSizeEnum.A4, PaperSizeEnum.A3);
			Map<FeedOrientation, PaperDimension> maxMediaSizes = Map.of(FeedOrientation.ShortEdgeFirst,
					new PaperDimension(0.0, 0.0, 297.0, 432.0));
			scanCapabilities = new XeroxScanCapabilities(colorModes, dpi, sides, paperSizes, maxMediaSizes);
		} else {
			// Transport or parsing failures arrive here wrapped in a plain Exception.
			DeviceJobProcessingCapabilities capabilities = getDeviceJobProcessingCapabilities();

			Input allInput = mergeToSingleInput(capabilities);

			// Each section that is missing, or lacks its supported element, gives an empty list
			// rather than null.
			List<String> colorModes = Optional.ofNullable(allInput.getScannerColorModeCapabilities())
					.map(Input.ScannerColorModeCapabilities::getScannerColorModeSupported)
					.map(Input.ScannerColorModeCapabilities.ScannerColorModeSupported::getAllowedValue)
					.orElse(Collections.emptyList());

			List<String> dpi = Optional.ofNullable(allInput.getScannerResolution())
					.map(Input.ScannerResolution::getScannerResolutionSupported)
					.map(Input.ScannerResolution.ScannerResolutionSupported::getAllowedValue)
					.orElse(Collections.emptyList());

			List<String> sides = Optional.ofNullable(
					allInput.getSidesCapabilities())
					.map(Input.SidesCapabilities::getSidesSupported)
					.map(Input.SidesCapabilities.SidesSupported::getAllowedValue)
					.orElse(Collections.emptyList());

			// May be null when neither the top-level input nor the WorkflowScanning input had both
			// a max and a min media size; it is passed on unchanged.
			Input.ScannerMediaSize mediaSizes = allInput.getScannerMediaSize();

			scanCapabilities = new XeroxScanCapabilities(colorModes, dpi, sides, mediaSizes);
		}

		logger.debug("ScanCapabilities for {} - {}", hostname, scanCapabilities);

		return scanCapabilities;
	}

	/**
	 * Each topLevelCapabilities could have additional capabilities associated as well, so merge them all to a single Input
	 */
	Input mergeToSingleInput(DeviceJobProcessingCapabilities topLevelCapabilities) {
		// Starts from an empty Input so that only sections accepted by populateNonEmptyInputs
		// appear in the result.
		Input mergeTarget = new Input();
		// Top-level values go in first so the WorkflowScanning values applied next replace them
		// section by section.
		populateNonEmptyInputs(topLevelCapabilities.getInput(), mergeTarget);

		@Nullable
		DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService.DeviceJobProcessingCapabilities innerCapabilities = getInnerScanningCapabilities(topLevelCapabilities);
		if (innerCapabilities != null) {
			// Example: if the top level has color modes and resolutions but the WorkflowScanning
			// input has only resolutions, the result keeps the top-level color modes and takes the
			// inner resolutions; whole sections are replaced, and their lists are never combined.
			populateNonEmptyInputs(innerCapabilities.getInput(), mergeTarget);
		}

		return mergeTarget;
	}

	/**
	 * Gets WorkflowScanning percolated capabilities
	 */
	@Nullable
	DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService.DeviceJobProcessingCapabilities getInnerScanningCapabilities(DeviceJobProcessingCapabilities topLevelCapabilities) {
		// DeviceJobProcessingCapabilitiesByServices is read without a null check, so the document
		// must contain it.
		List<DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService> capabilitiesByServiceList = topLevelCapabilities.getDeviceJobProcessingCapabilitiesByServices().getCapabilitiesByService();
		for (DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService capabilitiesByService : capabilitiesByServiceList) {
			// Matches the service type exactly, case included, and returns the first match; later
			// WorkflowScanning entries are ignored.
			if ("WorkflowScanning".equals(capabilitiesByService.getServiceType())) {
				return capabilitiesByService.getDeviceJobProcessingCapabilities();
			}
		}

		// No WorkflowScanning entry means mergeToSingleInput uses the top-level input alone.
		return null;
	}

	/**
	 * Copies a section from one Input to the other only when that section is usable; otherwise it
	 * leaves the target's current value alone, which lets a later call override some sections
	 * without erasing others.
	 */
	void populateNonEmptyInputs(Input from, Input to) {
		Input.ScannerColorModeCapabilities colorModes = from.getScannerColorModeCapabilities();
		// A section counts as usable only when its inner supported element is present, not merely
		// the outer wrapper.
		if (colorModes != null && colorModes.getScannerColorModeSupported() != null) {
			to.setScannerColorModeCapabilities(colorModes);
		}

		Input.ScannerResolution dpi = from.getScannerResolution();
		if (dpi != null && dpi.getScannerResolutionSupported() != null) {
			to.setScannerResolution(dpi);
		}

		Input.SidesCapabilities sides = from.getSidesCapabilities();
		if (sides != null && sides.getSidesSupported() != null) {
			to.setSidesCapabilities(sides);
		}

		Input.ScannerMediaSize mediaSizes = from.getScannerMediaSize();
		// Media sizes need both a max and a min size before they are copied; one without the other
		// is skipped.
		if (mediaSizes != null && mediaSizes.getMaxMediaSize() != null && mediaSizes.getMinMediaSize() != null) {
			to.setScannerMediaSize(mediaSizes);
		}
	}

	/**
	 * Collects each supported media size as a pair with the Y dimension first and the X dimension
	 * second; because a set is used, repeated pairs collapse according to the pair's equality.
	 */
	private Set<Pair<InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.YDimensionSupported, InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.XDimensionSupported>> mapDimensions(InputTrayEntry.MediaCollectionSupported media) {
		final Set<Pair<InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.YDimensionSupported, InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.XDimensionSupported>> dimensions = new HashSet<>();
		media.getMediaSizeSupported()
				.forEach(mediaSize ->
						dimensions.add(Pair.from(
								mediaSize.getYDimensionSupported(),
								mediaSize.getXDimensionSupported())));
		return dimensions;
	}

	private DeviceInformation getCUIDeviceInformation() throws JAXBException {
		GetDeviceInformationRequest request = new GetDeviceInformationRequest();
		DeviceInformationResponse response = getProxy().getDeviceInformation(request);
		// The device returns the information document as an XML string, which is logged in full at
		// debug before unmarshalling.
		String data = response.getInformation();
		logger.debug("Unmarshalling DeviceInformation response for {}: {}", hostname, data);
		return unmarshal(data, DeviceInformation.class);
	}

	private <T> T unmarshal(String data, Class<T> targetClass) throws JAXBException {
		// Fails with IllegalStateException when the static block could not create the JAXB
		// context.
		if (context == null) {
			throw new IllegalStateException("JAXB context is not initialized, unable to unmarshal xml.");
		}
		// Uses the shared context; targetClass must be a type that context knows.
		return SecureJaxbUnmarshaller.unmarshal(context, data, targetClass);
	}

	DeviceJobProcessingCapabilities getDeviceJobProcessingCapabilities() throws Exception {
		VoidRequestType voidRequestType = new VoidRequestType();
		try {
			// This is where the WorkflowScanning and top-level capability sets come from for
			// getScanCapabilities.
			GetDeviceCapabilitiesResponseType response = getProxy().getDeviceCapabilities(voidRequestType);
			String data = response.getJobModelCapabilitiesDeviceJobProcessingCapabilities();
			return unmarshal(data, DeviceJobProcessingCapabilities.class);
		} catch (JAXBException | InternalServerError_Exception e) {
			// Only JAXB and device internal-server errors are wrapped here; runtime exceptions,
			// such as one from getProxy, propagate unwrapped.
			throw new Exception(e);
		}
	}

	/**
	 * Builds a new endpoint URL and port on every call; scheme, port 443 and path are fixed.
	 */
	DeviceConfigurationPort getProxy() {
		URL url;
		try {
			url = new URL("https", hostname, 443, "/webservices/office/device_configuration/1");
		} catch (MalformedURLException e) {
			// Wraps the checked exception so getProxy can be called without a throws clause.
			throw new RuntimeException(e.getMessage(), e);
		}

		DeviceConfigurationPort port = DEVICE_CONFIGURATION_SERVICE.getDeviceConfigurationPort();
		// JAX-WS proxies implement BindingProvider, which makes the cast valid;
		// XeroxUtil.configurePort receives the port and this device's URL before use.
		XeroxUtil.configurePort((BindingProvider)port, url);
		return port;
	}

	static DeviceConfigurationService createDeviceConfigurationService() {
		// Loads WSDL/DeviceConfiguration.wsdl relative to DeviceConfigurationService and wraps the
		// service so SOAP payloads are logged.
		return SOAPLogMessageHandler.attachPayloadLogger(
				new DeviceConfigurationService(
						DeviceConfigurationService.class.getResource("WSDL/DeviceConfiguration.wsdl"),
						new QName("http://www.xerox.com/webservices/office/device_configuration/1", "DeviceConfigurationService")),
						DeviceConfigurationService.class);

	}
}
