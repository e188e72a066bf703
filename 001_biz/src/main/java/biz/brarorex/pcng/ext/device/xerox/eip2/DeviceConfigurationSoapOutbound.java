/*
 * Queries a device's device-configuration SOAP endpoint over HTTPS and turns the XML strings it
 * returns into device information and scan capabilities. getCUIDeviceInformation and
 * getDeviceJobProcessingCapabilities fetch an XML string through a port from getProxy and
 * unmarshal it with a shared JAXB context. getScanCapabilities merges the top-level Input with the
 * Input of the WorkflowScanning service. From the merged result it reads color modes, resolutions,
 * sides and scanner media size. The JAXB context and the SOAP service are static and built once in
 * the static initializer; if the context fails, unmarshal throws IllegalStateException while port
 * creation still works.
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

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.ws.BindingProvider;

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
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfigurationSoapOutbound {

    private static final Logger logger = LoggerFactory.getLogger(DeviceConfigurationSoapOutbound.class);

    /**
     * Not final because the static initializer may leave it null after a JAXBException; unmarshal
     * checks for that.
     */
    private static JAXBContext context;
    private static final DeviceConfigurationService DEVICE_CONFIGURATION_SERVICE;
    private final String hostname;

    static {
        try {
            // Both root classes are registered because unmarshal uses this one context for device
            // information and for job processing capabilities alike.
            context = JAXBContext.newInstance(DeviceInformation.class, DeviceJobProcessingCapabilities.class);
        } catch (JAXBException e) {
            logger.error("Error in JAXB deployment", e);
        }
        // Created after the JAXB attempt and outside its try block, so a JAXB failure does not
        // stop the service from being built.
        DEVICE_CONFIGURATION_SERVICE = createDeviceConfigurationService();
    }

    DeviceConfigurationSoapOutbound(final String hostname) {
        this.hostname = hostname;
    }

    XeroxDeviceInformation getDeviceInformation() throws Exception {
        DeviceInformation deviceInformation = getCUIDeviceInformation();

        // Any null link in the EIP, browsers, supported-list chain ends the Optional, giving an
        // empty list instead of a NullPointerException.
        List<String> supportedBrowsers = Optional.ofNullable(deviceInformation.getEIP())
            .map(DeviceInformation.EIP::getEIPBrowsers)
            .map(DeviceInformation.EIP.EIPBrowsers::getEIPBrowsersSupported)
            .map(DeviceInformation.EIP.EIPBrowsers.EIPBrowsersSupported::getEIPBrowserNameSupport)
            .orElse(Collections.emptyList());

        // The device and version elements are read without null checks, so the response must
        // contain them.
        String model = deviceInformation.getDevice().getModel();

        InterfaceVersionType versionType = deviceInformation.getVersion().getEipSoftware();
        // skipNulls drops missing parts instead of printing "null": major 2, minor 1, revision
        // null gives "2.1".
        String eipVersion = Joiner.on(".")
            .skipNulls()
            .join(versionType.getMajorVersion(), versionType.getMinorVersion(), versionType.getRevision());

        String firmwareVersion = deviceInformation.getVersion().getSystemSoftware();

        // Keyed by browser type. A null keyboard flag counts as false, and duplicate browser types
        // are merged with OR, so false then true gives true. Without the merge function toMap
        // would throw IllegalStateException on a repeated type.
        Map<String, Boolean> embeddedKeyboardSupport = deviceInformation.getVersion().getEIPBrowserInfo().stream()
            .collect(
                Collectors.toMap(
                    DeviceInformation.Version.EIPBrowserInfo::getBrowserType,
                    info -> info.isEmbeddedKeyboardSupported() != null && info.isEmbeddedKeyboardSupported(),
                    (kbSupport1, kbSupport2) -> kbSupport1 || kbSupport2
                )
            );

        logger.debug("DeviceInformation for {} - supportedBrowsers: {}, model: {}, " +
            "eipVersion: {}, firmwareVersion: {}", hostname, supportedBrowsers, model, eipVersion, firmwareVersion);

        // The argument order here differs from the order in the log line above.
        return new XeroxDeviceInformation(supportedBrowsers, embeddedKeyboardSupport, eipVersion, model, firmwareVersion);
    }

    XeroxScanCapabilities getScanCapabilities(boolean fakeCapabilities) throws Exception {
        XeroxScanCapabilities scanCapabilities;
        // The fake path builds a fixed set of capabilities without contacting the device at all.
        if (fakeCapabilities) {
            List<String> colorModes = Arrays.asList("Grayscale", "FullColor", "BlackAndWhite");
            List<String> dpi = Arrays.asList("200x200", "300x300", "600x600");
            List<String> sides = List.of("ENABLED", "DISABLED");
            Set<PaperSizeEnum> paperSizes = Set.of(PaperSizeEnum.A4, PaperSizeEnum.A3);
            // Only ShortEdgeFirst gets a maximum size, so the fake capabilities offer no entry for
            // any other feed orientation.
            Map<FeedOrientation, PaperDimension> maxMediaSizes = Map.of(FeedOrientation.ShortEdgeFirst,
                new PaperDimension(0., 0., 297., 432.));
            scanCapabilities = new XeroxScanCapabilities(colorModes, dpi, sides, paperSizes, maxMediaSizes);
        } else {
            // This is the only network call on the real path. The merge that follows lets
            // WorkflowScanning values override top-level ones.
            DeviceJobProcessingCapabilities capabilities = getDeviceJobProcessingCapabilities();
            Input allInput = mergeToSingleInput(capabilities);

            // Each capability list falls back to empty when any link in its chain is null,
            // matching the handling of browsers in getDeviceInformation.
            List<String> colorModes = Optional.ofNullable(allInput.getScannerColorModeCapabilities())
                .map(Input.ScannerColorModeCapabilities::getScannerColorModeSupported)
                .map(Input.ScannerColorModeCapabilities.ScannerColorModeSupported::getAllowedValue)
                .orElse(Collections.emptyList());

            List<String> dpi = Optional.ofNullable(allInput.getScannerResolution())
                .map(Input.ScannerResolution::getScannerResolutionSupported)
                .map(Input.ScannerResolution.ScannerResolutionSupported::getAllowedValue)
                .orElse(Collections.emptyList());

            List<String> sides = Optional.ofNullable(allInput.getSidesCapabilities())
                .map(Input.SidesCapabilities::getSidesSupported)
                .map(Input.SidesCapabilities.SidesSupported::getAllowedValue)
                .orElse(Collections.emptyList());

            // May be null when neither Input had both a maximum and a minimum media size; it is
            // passed on unchanged.
            Input.ScannerMediaSize mediaSizes = allInput.getScannerMediaSize();

            // The real path uses the constructor that takes the raw ScannerMediaSize instead of
            // paper sizes and a dimension map.
            scanCapabilities = new XeroxScanCapabilities(colorModes, dpi, sides, mediaSizes);
        }

        logger.debug("ScanCapabilities for {} - {}", hostname, scanCapabilities);

        return scanCapabilities;
    }

    /**
     * Merges the top-level Input of the device's job processing capabilities with the Input of the
     * "WorkflowScanning" service capabilities (if present) into a single Input object. Only non-empty
     * entries are copied, with the service-specific entries taking precedence.
     *
     * @param topLevelCapabilities A DeviceJobProcessingCapabilities model of the device's job processing capacities.
     * @return An Input object which is a combination of the known Input entries in the supplied topLevelCapabilities object.
     */
    Input mergeToSingleInput(final DeviceJobProcessingCapabilities topLevelCapabilities) {
        // A fresh Input is filled rather than either source, and the top-level values are copied
        // first so the service-specific pass can overwrite them. For example, if the top level has
        // resolution and sides and WorkflowScanning has only resolution, the result holds
        // WorkflowScanning's resolution and the top-level sides.
        Input mergeTarget = new Input();

        populateNonEmptyInputs(topLevelCapabilities.getInput(), mergeTarget);

        DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService.DeviceJobProcessingCapabilities innerCapabilities = getInnerScanningCapabilities(topLevelCapabilities);
        if (innerCapabilities != null) {
            populateNonEmptyInputs(innerCapabilities.getInput(), mergeTarget);
        }

        return mergeTarget;
    }

    @Nullable
    DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService.DeviceJobProcessingCapabilities getInnerScanningCapabilities(
        final DeviceJobProcessingCapabilities topLevelCapabilities) {
        // The by-services element itself is not null-checked, so a response without it throws
        // here.
        List<DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService> capabilitiesByServiceList
            = topLevelCapabilities.getDeviceJobProcessingCapabilitiesByServices().getCapabilitiesByService();

        for (DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService capabilitiesByService : capabilitiesByServiceList) {
            // The first WorkflowScanning entry wins and later ones are ignored; null is also
            // returned when that entry carries no capabilities.
            if ("WorkflowScanning".equals(capabilitiesByService.getServiceType())) {
                return capabilitiesByService.getDeviceJobProcessingCapabilities();
            }
        }

        return null;
    }

    /**
     * Copies each of the four entries by reference, and only when the entry and its supported data
     * are present. Media size needs both a maximum and a minimum. Entries skipped here keep
     * whatever value the target already has.
     */
    void populateNonEmptyInputs(final Input from, final Input to) {
        Input.ScannerColorModeCapabilities colorModes = from.getScannerColorModeCapabilities();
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
        if (mediaSizes != null && mediaSizes.getMaxMediaSize() != null && mediaSizes.getMinMediaSize() != null) {
            to.setScannerMediaSize(mediaSizes);
        }
    }


    /**
     * Builds a set of (Y, X) pairs from every supported media size, with Y first; whether repeated
     * sizes collapse depends on how Pair defines equality.
     */
    private Set<Pair<InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.YDimensionSupported, InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.XDimensionSupported>> mapDimensions(
        InputTrayEntry.MediaCollectionSupported media) {

        Set<Pair<InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.YDimensionSupported, InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.XDimensionSupported>> dimensions = new HashSet<>();
        media.getMediaSizeSupported()
            .forEach(mediaSize -> dimensions.add(Pair.from(mediaSize.getYDimensionSupported(), mediaSize.getXDimensionSupported())));
        return dimensions;
    }

    private DeviceInformation getCUIDeviceInformation() throws JAXBException {
        GetDeviceInformationRequest request = new GetDeviceInformationRequest();
        // A new request object goes to a freshly configured port; the response carries the device
        // information as an XML string, not as typed objects.
        DeviceInformationResponse response = getProxy().getDeviceInformation(request);
        String data = response.getInformation();
        // The raw XML is logged at debug before parsing, so a response that fails to unmarshal can
        // still be inspected.
        logger.debug("Unmarshalling DeviceInformation response for {}: {}", hostname, data);
        return unmarshal(data, DeviceInformation.class);
    }

    private <T> T unmarshal(final String data, final Class<T> targetClass) throws JAXBException {
        // Guards against the static initializer having failed to create the context.
        if (context == null) {
            throw new IllegalStateException("JAXB context is not initialized, unable to unmarshal xml.");
        }

        // Parsing is delegated to SecureJaxbUnmarshaller with the shared context and the expected
        // root class.
        return SecureJaxbUnmarshaller.unmarshal(context, data, targetClass);
    }

    DeviceJobProcessingCapabilities getDeviceJobProcessingCapabilities() throws Exception {
        VoidRequestType voidRequestType = new VoidRequestType();
        // JAXB and server faults are wrapped in a plain Exception so callers handle one checked
        // type. The IllegalStateException from unmarshal is unchecked and passes through
        // unwrapped.
        try {
            GetDeviceCapabilitiesResponseType response = getProxy().getDeviceCapabilities(voidRequestType);
            String data = response.getJobModelCapabilitiesDeviceJobProcessingCapabilities();
            return unmarshal(data, DeviceJobProcessingCapabilities.class);
        } catch (JAXBException | InternalServerError_Exception e) {
            throw new Exception(e);
        }
    }

    DeviceConfigurationPort getProxy() {
        URL url;
        try {
            // Same URL scheme as the access-config client: https on port 443 with a fixed path,
            // rebuilt on every call.
            url = new URL("https", hostname, 443, "/webservices/office/device_configuration/1");
        } catch (MalformedURLException e) {
            // Unlike AccessConfigSoapOutbound, a malformed host here surfaces as a plain
            // RuntimeException.
            throw new RuntimeException(e.getMessage(), e);
        }
        // The port is obtained from the single shared service and then handed with the URL to
        // XeroxUtil for configuration.
        final DeviceConfigurationPort port = DEVICE_CONFIGURATION_SERVICE.getDeviceConfigurationPort();
        XeroxUtil.configurePort((BindingProvider) port, url);
        return port;
    }

    static DeviceConfigurationService createDeviceConfigurationService() {
        // The WSDL is loaded as a classpath resource next to DeviceConfigurationService, and the
        // QName must match the service name declared in it; the payload logger is attached before
        // the service is returned.
        return SOAPLogMessageHandler.attachPayloadLogger(
                new DeviceConfigurationService(
                    DeviceConfigurationService.class.getResource("WSDL/DeviceConfiguration.wsdl"),
                    new QName("http://www.xerox.com/webservices/office/device_configuration/1",
                        "DeviceConfigurationService")),
                DeviceConfigurationService.class);
    }
}
