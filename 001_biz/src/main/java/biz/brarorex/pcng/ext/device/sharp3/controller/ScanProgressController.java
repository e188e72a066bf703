/*
 * Starts Sharp scan jobs, adds scans to them, and reports the outcome back to the device panel. On
 * "scan", processRequest first calls startScanJob when the session has no PaperCut job id yet.
 * startScanJob turns the session's scan settings into device properties through the convert
 * methods and hands them to the manager. Then a background thread adds a scan and sends the panel
 * to scanPromptForward.jsp. If that fails, getDeviceFaultType turns the exception into a short
 * error code for the URL. Each convert method reads one setting by its enum's mapping key and
 * falls back to a fixed device value when the setting is missing or unknown.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;
import biz.brarorex.pcng.ext.device.sharp.SoapOutbound;
import biz.brarorex.pcng.ext.device.sharp.controller.SharpMessageTranslator;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.NetworkUtils;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobFieldFactory;
import com.papercut.server.lang.scan.ScanJobSettings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.DetailEntry;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanProgressController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ScanProgressController.class);

    /**
     * Message keys resolved through SharpMessageTranslator in the request's locale when a job
     * cannot be started.
     */
    public static final String MSG_FAILURE = "ScanProgress.failure";
    public static final String MSG_ERROR_MONOCHROME_JPEG = "ScanProgress.errorMonochromeJpeg";

    private static final String DEVICE_DUPLEX = "DUPLEX";
    private static final String DEVICE_SIMPLEX = "SIMPLEX";

    private static final String DEVICE_COLOR_MODE = "color-mode";
    private static final String DEVICE_COLOR_AUTO = "AUTO";
    private static final String DEVICE_COLOR_FULL_COLOR = "FULL_COLOR";
    private static final String DEVICE_COLOR_GRAYSCALE = "GRAYSCALE";
    private static final String DEVICE_COLOR_MONOCHROME = "MONOCHROME";

    private static final String DEVICE_FILE_TYPE = "file-format";
    private static final String DEVICE_FILE_TYPE_PDF = "PDF";
    private static final String DEVICE_FILE_TYPE_JPEG = "JPEG";
    private static final String DEVICE_FILE_TYPE_TIFF = "TIFF";

    private static final String DEVICE_DPI_100 = "100";
    private static final String DEVICE_DPI_200 = "200";
    private static final String DEVICE_DPI_300 = "300";
    private static final String DEVICE_DPI_600 = "600";

    /**
     * Property key for the original size. The "_R" suffix below is appended to it in landscape for
     * the six fixed sizes listed here.
     */
    public static final String DEVICE_PAPER_SIZE = "original-size";

    private static final String DEVICE_PAPER_SIZE_INVOICE = "INVOICE";
    private static final String DEVICE_PAPER_SIZE_LETTER = "LETTER";
    private static final String DEVICE_PAPER_SIZE_A5 = "A5";
    private static final String DEVICE_PAPER_SIZE_B5 = "B5";
    private static final String DEVICE_PAPER_SIZE_A4 = "A4";
    private static final String DEVICE_PAPER_SIZE_16K = "16K";
    public static final String DEVICE_PAPER_ROTATION_SUFFIX = "_R";

    public static final String DEVICE_ROTATION = "rotation";
    private static final String DEVICE_ROTATION_OFF = "ROT_OFF";
    public static final String DEVICE_ROTATION_90 = "ROT_90";

    /**
     * These codes become the value of the "error" parameter on the scan prompt URL.
     */
    public static final String DEVICE_ERROR_NO_SOURCE = "no_source";
    public static final String DEVICE_ERROR_INSUFFICIENT_CREDIT = "insufficient_credit";
    public static final String DEVICE_ERROR_MULTIPLE_JOBS = "multiple_jobs";

    @Override
    public String getPageName() {
        return "scanProgress.jsp";
    }

    @Override
    public BaseController processRequest(final HttpServletRequest request, HttpServletResponse response) {

        // The "scan" and "cancel" parameters are checked independently, and both paths return
        // null.
        if (request.getParameter("scan") != null) {
            final SharpDeviceSession session = getDeviceSession(request);
            final String uiSessionId = request.getParameter("UISessionId");
            // A blank PaperCut job id means no job exists yet. Later scans in the same job skip
            // straight to adding a scan.
            if (StringUtils.isBlank(session.getScanJobIdPaperCut())) {
                logger.debug("No PaperCut scan job id. Starting a new scan job.");

                String errorMessage = startScanJob(request.getParameter("DeviceId"),
                        session,
                        uiSessionId,
                        request.getLocale());
                // A blank or null message means the job started. Otherwise the user sees the
                // message and then returns to the scan details page.
                if (StringUtils.isNotBlank(errorMessage)) {
                    MessageController mc = getControllerStore().getMessageController();
                    mc.setupMessage(request, errorMessage, getControllerStore().getScanDetailsController());
                    return mc;
                }
            }

            // The scan runs on a new thread so this request returns at once. The outcome reaches
            // the panel only through the showURLScreen call at the end of the thread.
            new Thread(() -> {
                String urlParameter = "";
                try {

                    // A false result means the scan was cancelled, and it is reported with an
                    // empty "cancelled" parameter. On success the prompt URL has no parameters.
                    if (!getSharpManager().addScanToScanJob(session, uiSessionId)) {
                        urlParameter = "?cancelled=";
                    }

                } catch (Exception ex) {
                    // Unrecognised faults yield an empty code, so the URL ends in "?error=".
                    urlParameter = "?error=" + getDeviceFaultType(ex, session);
                }

                logger.debug("Go to scan job user prompt.");
                SoapOutbound soapOut = new SoapOutbound(session);
                soapOut.showURLScreen(uiSessionId,
                        session.getOSADeviceTypeURLPrefix() + "scanPromptForward.jsp" + urlParameter);
            }).start();
        }

        if (request.getParameter("cancel") != null) {
            getSharpManager().cancelScanJob(getDeviceSession(request));
        }

        return null;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Setting up scan progress page.");
        return null;
    }

    @Nullable
    private String startScanJob(String deviceId,
                                SharpDeviceSession session,
                                String uiSessionId,
                                Locale locale) {


        DetailedScanAction scanAction = session.getDetailedScanAction();
        if (scanAction == null) {
            logger.error("Unable to get settings for scanning for session: {}", session);
            return biz.brarorex.pcng.util.Messages.getString(SharpMessageTranslator.class,
                    locale,
                    MSG_FAILURE,
                    new String[0]);
        }

        logger.debug("Starting scan job: PaperCut job ID '{}', device job ID '{}', scan action ID '{}'",
                session.getScanJobIdPaperCut(),
                session.getScanJobIdDevice(),
                scanAction.getId());
        logger.debug("Scan job fields: {}", session.getScanJobFields());
        logger.debug("Scan job settings: {}", session.getScanJobSettings());

        // URLEncoder uses form encoding, which turns a space into "+". A literal plus becomes
        // "%2B", so this replacement only affects spaces. For example, "Copier 1" becomes
        // "Copier%201".
        deviceId = URLEncoder.encode(deviceId, StandardCharsets.UTF_8).replaceAll("\\+", "%20");

        Map<String, String> scanSettings = session.getScanJobSettings();
        Properties deviceProperties = convertSettingsToDeviceProperties(scanSettings);

        // Monochrome JPEG is rejected here, before any call to the device.
        if (DEVICE_FILE_TYPE_JPEG.equals(deviceProperties.getProperty(DEVICE_FILE_TYPE))
                && DEVICE_COLOR_MONOCHROME.equals(deviceProperties.getProperty(DEVICE_COLOR_MODE))) {
            logger.warn("Attempt to create scan job with monochrome JPEGs for session: {}", session);
            return biz.brarorex.pcng.util.Messages.getString(SharpMessageTranslator.class,
                    locale,
                    MSG_ERROR_MONOCHROME_JPEG,
                    new String[0]);
        }

        // The device delivers scanned output by HTTP to this server's sink URL, which carries the
        // encoded device id as a query parameter.
        deviceProperties.put("delivery-info/http-destination/url", getSinkURL() + "?DeviceId=" + deviceId);
        deviceProperties.put("delivery-info/transfer-protocol", "HTTP");
        deviceProperties.put("original-source", DEVICE_COLOR_AUTO);
        deviceProperties.put("custom/message/next-scan-dialog", "true");
        deviceProperties.put("preview", "false");
        deviceProperties.put("special-mode", "NONE");

        // Compression follows the converted color mode: MMR for monochrome and JPEG for every
        // other mode. The ratio is always HIGH.
        if (DEVICE_COLOR_MONOCHROME.equals(deviceProperties.getProperty(DEVICE_COLOR_MODE))) {
            deviceProperties.put("compression", "MMR");
        } else {
            deviceProperties.put("compression", "JPEG");
        }
        deviceProperties.put("compression-ratio", "HIGH");

        logger.debug("Handling scan with properties:{}", deviceProperties);

        // The manager receives both the raw device properties and the PaperCut-side fields and
        // settings built from the same session maps.
        long scanActionId = scanAction.getId();
        Set<ScanJobField> scanJobFields = ScanJobFieldFactory.getFromMap(session.getScanJobFields());

        ScanJobSettings<String> scanJobSettings = ScanSettingsFactory.fromStringMap(scanSettings);

        return getSharpManager().startScanJob(session,
                uiSessionId,
                deviceProperties,
                scanActionId,
                scanJobFields,
                scanJobSettings,
                locale);
    }

    private String getSinkURL() {
        String serverNetAddress = getExtDevicesIntegrationAPI().getServerConfig("system.network-address", "");

        final String SINK_PATH = "/device/sharp_osa3/sink";
        if (StringUtils.isBlank(serverNetAddress)) {
            serverNetAddress = NetworkUtils.getIpAddress();
            logger.debug("Using auto-detected system network address: {}", serverNetAddress);
        } else {
            logger.debug("Using admin configured system network address: {}", serverNetAddress);
        }

        return "http://" + serverNetAddress + (":" + ServerConfig.getInstance().getServerPort()) + SINK_PATH;
    }

    /**
     * Maps each PaperCut scan setting to its device property. Paper size and rotation both depend
     * on the orientation setting.
     */
    private Properties convertSettingsToDeviceProperties(Map<String, String> scanParameters) {
        Properties deviceProperties = new Properties();

        deviceProperties.setProperty("resolution", convertDPI(scanParameters));
        deviceProperties.setProperty(DEVICE_COLOR_MODE, convertColorMode(scanParameters));
        deviceProperties.setProperty(DEVICE_PAPER_SIZE, convertPaperSize(scanParameters));
        deviceProperties.setProperty(DEVICE_ROTATION, convertRotation(scanParameters));
        deviceProperties.setProperty(DEVICE_FILE_TYPE, convertFileType(scanParameters));
        deviceProperties.setProperty("duplex-mode", convertDuplexMode(scanParameters));

        return deviceProperties;
    }

    /**
     * Only a value exactly equal to ENABLED's string gives DUPLEX. A missing or any other value
     * gives SIMPLEX.
     */
    private String convertDuplexMode(Map<String, String> scanParameters) {
        logger.debug("Scan duplex setting: {}", scanParameters.get(DuplexModeEnum.getMappingKey()));
        return DuplexModeEnum.ENABLED.toString().equals(scanParameters.get(DuplexModeEnum.getMappingKey())) ?
                DEVICE_DUPLEX : DEVICE_SIMPLEX;
    }

    private String convertFileType(Map<String, String> scanParameters) {
        // A missing or unknown value gives a null enum, which falls back to PDF. Otherwise the MFD
        // type decides the format: JPEG and TIFF map directly, and anything else becomes PDF.
        FileTypeEnum fileTypeEnum = Optional.ofNullable(FileTypeEnum.getEnum(scanParameters.get(FileTypeEnum.getMappingKey())))
                .map(FileTypeEnum::getMfdType)
                .orElse(FileTypeEnum.PDF);

        String sharpFileFormat = DEVICE_FILE_TYPE_PDF;
        if (fileTypeEnum == FileTypeEnum.JPEG) {
            sharpFileFormat = DEVICE_FILE_TYPE_JPEG;
        } else if (fileTypeEnum == FileTypeEnum.TIFF) {
            sharpFileFormat = DEVICE_FILE_TYPE_TIFF;
        }

        return sharpFileFormat;
    }

    private String convertDPI(Map<String, String> scanParameters) {
        DPIEnum dpi = DPIEnum.getEnum(scanParameters.get(DPIEnum.getMappingKey()));

        // 300 DPI is the fallback for a missing or unrecognised value.
        String resolution = DEVICE_DPI_300;

        if (dpi == DPIEnum._100) {
            resolution = DEVICE_DPI_100;
        } else if (dpi == DPIEnum._200) {
            resolution = DEVICE_DPI_200;
        } else if (dpi == DPIEnum._300) {
            resolution = DEVICE_DPI_300;
        } else if (dpi == DPIEnum._600) {
            resolution = DEVICE_DPI_600;
        }

        return resolution;
    }

    private String convertColorMode(Map<String, String> scanParameters) {
        ColorModeEnum colorMode = ColorModeEnum.getEnum(scanParameters.get(ColorModeEnum.getMappingKey()));

        // A missing or unrecognised color mode is sent as AUTO.
        String deviceColorMode = DEVICE_COLOR_AUTO;
        if (colorMode == ColorModeEnum.COLOR) {
            deviceColorMode = DEVICE_COLOR_FULL_COLOR;
        } else if (colorMode == ColorModeEnum.GRAYSCALE) {
            deviceColorMode = DEVICE_COLOR_GRAYSCALE;
        } else if (colorMode == ColorModeEnum.BLACK_AND_WHITE) {
            deviceColorMode = DEVICE_COLOR_MONOCHROME;
        }

        return deviceColorMode;
    }

    private String convertPaperSize(Map<String, String> scanParameters) {
        // The stored paper size passes through unchanged unless the orientation is landscape and
        // the size is one of the six listed.
        String sharpPaperSize = scanParameters.get(PaperSizeEnum.getMappingKey());

        if (OrientationEnum.LANDSCAPE.getName().equals(scanParameters.get(OrientationEnum.getMappingKey()))) {
            if (DEVICE_PAPER_SIZE_INVOICE.equals(sharpPaperSize)
                    || DEVICE_PAPER_SIZE_LETTER.equals(sharpPaperSize)
                    || DEVICE_PAPER_SIZE_A5.equals(sharpPaperSize)
                    || DEVICE_PAPER_SIZE_B5.equals(sharpPaperSize)
                    || DEVICE_PAPER_SIZE_A4.equals(sharpPaperSize)
                    || DEVICE_PAPER_SIZE_16K.equals(sharpPaperSize)) {
                // For example, A4 in landscape becomes "A4_R". Any other size in landscape is left
                // as it is.
                sharpPaperSize += DEVICE_PAPER_ROTATION_SUFFIX;
            }

        }

        return sharpPaperSize;
    }

    private String convertRotation(Map<String, String> scanParameters) {
        // Rotation is ROT_90 only for portrait with a size outside the six listed sizes. Those six
        // show orientation through the "_R" suffix instead, so portrait A4 gives ROT_OFF, and
        // every landscape job gives ROT_OFF.
        String rotation = DEVICE_ROTATION_OFF;

        if (OrientationEnum.PORTRAIT.getName().equals(scanParameters.get(OrientationEnum.getMappingKey()))) {
            String sharpPaperSize = scanParameters.get(PaperSizeEnum.getMappingKey());

            if (!DEVICE_PAPER_SIZE_INVOICE.equals(sharpPaperSize)
                    && !DEVICE_PAPER_SIZE_LETTER.equals(sharpPaperSize)
                    && !DEVICE_PAPER_SIZE_A5.equals(sharpPaperSize)
                    && !DEVICE_PAPER_SIZE_B5.equals(sharpPaperSize)
                    && !DEVICE_PAPER_SIZE_A4.equals(sharpPaperSize)
                    && !DEVICE_PAPER_SIZE_16K.equals(sharpPaperSize)) {
                rotation = DEVICE_ROTATION_90;
            }
        }

        return rotation;
    }

    /**
     * Only SOAPFaultException is examined. It walks the "osa-detail" detail entries for a
     * "sub-code" child, and the first sub-code that matches a known fault code pair decides the
     * result. Everything else yields an empty string.
     */
    private String getDeviceFaultType(Exception ex, SharpDeviceSession session) {
        if (ex instanceof SOAPFaultException) {
            SOAPFault soapFault = ((SOAPFaultException) ex).getFault();
            final String faultCode = soapFault.getFaultCode();
            String subCode = "";

            if (soapFault.getDetail() != null) {
                Iterator<?> detailEntries = soapFault.getDetail().getDetailEntries();
                while (detailEntries.hasNext()) {
                    DetailEntry detailEntry = (DetailEntry) detailEntries.next();

                    if (detailEntry != null && "osa-detail".equals(detailEntry.getLocalName())) {

                        Iterator<?> childElements = detailEntry.getChildElements();

                        while (childElements != null && childElements.hasNext()) {
                            Object soapElement = childElements.next();
                            if (soapElement instanceof SOAPElement) {
                                if ("sub-code".equals(((SOAPElement) soapElement).getLocalName())) {
                                    subCode = ((SOAPElement) soapElement).getValue();

                                    // A resource fault with OriginalNotDetected means nothing was
                                    // placed in the feeder or on the glass.
                                    if ("Client.Resource".equals(faultCode)
                                            && "OriginalNotDetected".equals(subCode)) {
                                        logger.debug("Device SOAP fault: No source media in the feeder or platen.");
                                        return DEVICE_ERROR_NO_SOURCE;
                                    }

                                    // An access-denied fault is reported as a multiple-jobs error
                                    // only when denying multiple jobs is configured and the login
                                    // still has unfinished jobs. The check is repeated after one
                                    // second, and all other access-denied cases count as
                                    // insufficient credit.
                                    if ("Client.OSASecurity".equals(faultCode)
                                            && "AccessDenied".equals(subCode)) {
                                        SharpLoginSession loginSession = session.getCurrentLogin();

                                        boolean denyMultipleJobs = "y".equalsIgnoreCase(getSharpManager().getDeviceConfig(session,
                                                "ext-device.sharp_osa.deny-multiple-jobs"));
                                        if (loginSession != null &&
                                                !loginSession.allJobsComplete() &&
                                                denyMultipleJobs) {
                                            try {
                                                // An interrupt only shortens the wait; the second
                                                // check below still runs.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException ie) {
                                               // do nothing
                                            }

                                            if (!loginSession.allJobsComplete()) {
                                                logger.debug("Device SOAP fault: User does not have rights to run concurrent jobs.");
                                                return DEVICE_ERROR_MULTIPLE_JOBS;
                                            }
                                        }

                                        logger.debug("Device SOAP fault: The user login account has insufficient credit.");
                                        return DEVICE_ERROR_INSUFFICIENT_CREDIT;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        // Reached for non-SOAP exceptions and for SOAP faults without a recognised sub-code.
        logger.error("Failed to perform scan: {}", ex.getMessage());

        return "";
    }
}
