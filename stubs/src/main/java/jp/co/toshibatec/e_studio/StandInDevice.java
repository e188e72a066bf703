// Stand-in for one of the vendor's multifunction devices, whose firmware is in no part: it answers, on one
// HTTP port, the device services the server calls (device control, WS-Scan scanner, WS-Eventing), keeps
// its settings in memory, sends no events of its own and "scans" a page it draws itself. The page its
// panel shows is the last one the server opened on it.

package jp.co.toshibatec.e_studio;

import com.microsoft.schemas.windows._2006._08.wdp.scan.*;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import jp.co.toshibatec.e_studio.common.*;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.FilterListType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.PagingFilterType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.LogType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.*;
import jp.co.toshibatec.e_studio.deviceservice.deviceinfo.SoftwareListType;
import jp.co.toshibatec.e_studio.eventservice.*;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;
import jp.co.toshibatec.e_studio.outputmanagementservice.EnergySaveSetting;
import jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType;
import jp.co.toshibatec.e_studio.userservice.OwnerType;
import jp.co.toshibatec.e_studio.userservice.userauthentication.LoginMDSResponseType;
import jp.co.toshibatec.e_studio.userservice.userauthentication.UserAuthenticationType;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType;
import org.xmlsoap.schemas.ws._2004._08.eventing.EventSource;
import org.xmlsoap.schemas.ws._2004._08.eventing.ReferenceProperties;
import org.xmlsoap.schemas.ws._2004._08.eventing.Subscribe;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscribeResponse;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscriptionManager;
import org.xmlsoap.schemas.ws._2004._08.eventing.Unsubscribe;

/**
 * A device on this machine: {@code StandInDevice PORT ADMIN_USER ADMIN_PASSWORD} serves it on 127.0.0.1:PORT
 * until the program is stopped. Create the device in the server with host 127.0.0.1, these administrator
 * credentials and its port ({@code ext-device.toshiba.port-num}); its scanner answers on the same port.
 */
public final class StandInDevice {

    private static final String ODCA_VERSION = "V3.0";
    private static final List<String> FORMATS = List.of("pdf", DocumentFormatWKVType.JFIF.value());
    private static final List<String> PERMISSIONS = List.of("PrintJob", "ColorPrint", "CopyJob", "RemoteScan",
            "SendEmail", "StoreToLocalStorage", "FaxTransmission", "EWBAccess", "DeviceSetting", "JobOperation");

    private final Server server;
    private final String adminUser;
    private final String adminPassword;
    private final String serialNumber;

    private final Set<Object> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> scanJobs = new ConcurrentHashMap<>();
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastJobId = new AtomicInteger();
    private final AtomicInteger pagesScanned = new AtomicInteger();

    private volatile MDSSettingType mds = new MDSSettingType();
    private volatile EWBEnvironmentSettingType browser = new EWBEnvironmentSettingType();
    private volatile AuthenticationSettingType authentication = new AuthenticationSettingType();
    private volatile boolean scannerSsl;
    private volatile boolean screenLocked;
    private volatile String panelUser;
    private volatile String panelPage;

    private StandInDevice(final int port, final String adminUser, final String adminPassword) {
        this.server = new Server(new InetSocketAddress("127.0.0.1", port));
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        this.serialNumber = "SI" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        authentication.setUserAuthentication(new UserAuthenticationSettingType());
        NetworkUserAuthenticationSettingType network = new NetworkUserAuthenticationSettingType();
        network.setTopAccessAuthentication(new TopAccessAuthenticationSettingType());
        authentication.setNetworkUserAuthentication(network);
    }

    /**
     * Starts a device on 127.0.0.1:port (0 picks a free port).
     */
    public static StandInDevice start(final int port, final String adminUser, final String adminPassword)
            throws Exception {
        StandInDevice device = new StandInDevice(port, adminUser, adminPassword);
        ServletContextHandler context = new ServletContextHandler();
        CXFNonSpringServlet servlet = new CXFNonSpringServlet();
        context.addServlet(new ServletHolder(servlet), "/*");
        device.server.setHandler(context);
        device.server.start();
        new EndpointImpl(servlet.getBus(), device.new Control()).publish("/OutputManagementService/");
        new EndpointImpl(servlet.getBus(), device.new Scanner()).publish("/ScannerService/");
        new EndpointImpl(servlet.getBus(), device.new Events()).publish("/");
        return device;
    }

    public static void main(final String[] args) throws Exception {
        StandInDevice device = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Device " + device.serialNumber + " listening on 127.0.0.1:" + device.getPort());
        device.server.join();
    }

    public int getPort() {
        return ((org.eclipse.jetty.server.NetworkConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * The page the panel's browser shows: the last one the server opened, or the native screen chosen.
     */
    public String getPanelPage() {
        return panelPage;
    }

    public int getPagesScanned() {
        return pagesScanned.get();
    }

    public void stop() throws Exception {
        server.stop();
    }

    private void showOnPanel(final String page) {
        panelPage = page;
        System.out.println("Panel shows " + page);
    }

    private static OperationResultType ok() {
        return OperationResultType.OPERATION_SUCCEEDED;
    }

    /** The device sends no events, so it lists no subscriptions (it answers as it does when there are none). */
    private static EBridgeServiceException noEvents() {
        return fault("No subscriptions");
    }

    private static EBridgeServiceException fault(final String description) {
        jp.co.toshibatec.e_studio.common.exception.EBridgeServiceExceptionType info =
                new jp.co.toshibatec.e_studio.common.exception.EBridgeServiceExceptionType();
        info.setDescription(description);
        return new EBridgeServiceException(description, info);
    }

    private void check(final SessionTokenType session) throws EBridgeServiceException {
        if (session == null || !sessions.contains(session.getToken())) {
            throw fault("Invalid session token");
        }
    }

    /** The device control service: settings, sessions on the panel, the panel's browser. */
    @WebService(endpointInterface = "jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType",
            targetNamespace = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService")
    public class Control implements OutputManagementServicePortType {

        public SessionTokenType login(final UserAuthenticationType user) throws EBridgeServiceException {
            // Only the administrator pair given at start is accepted. Each success adds a new
            // token to sessions, and only logout takes a token out.
            if (!adminUser.equals(user.getLoginName()) || !adminPassword.equals(user.getPassword())) {
                throw fault("Authentication failed for " + user.getLoginName());
            }
            SessionTokenType session = new SessionTokenType();
            session.setToken(UUID.randomUUID().toString());
            sessions.add(session.getToken());
            return session;
        }

        public void logout(final SessionTokenType session) {
            sessions.remove(session.getToken());
        }

        public DeviceBasicInfoType getBasicDeviceInfo(final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            DeviceBasicInfoType info = new DeviceBasicInfoType();
            info.setMFPSerialNumber(serialNumber);
            return info;
        }

        public SoftwareListType getAllStandardSoftwareInfo(final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            SoftwareInfoType system = new SoftwareInfoType();
            system.setName("System Software");
            system.setVersion("1.0");
            SoftwareListType list = new SoftwareListType();
            list.getSoftware().add(system);
            return list;
        }

        public LoginMDSResponseType loginMDSToken(final MDSUserInfoType user, final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            return loginMDS(user);
        }

        public LoginMDSResponseType loginMDS(final MDSUserInfoType user) {
            // No session is needed and nothing is checked. The name alone becomes the panel user
            // and replaces any user already there.
            panelUser = user.getName();
            LoginMDSResponseType response = new LoginMDSResponseType();
            response.setResult(ok());
            return response;
        }

        public OperationResultType logoutMDS() {
            panelUser = null;
            screenLocked = false;
            return ok();
        }

        public LoginMDSResponseType remoteMDSSessionStart(final MDSUserInfoType user, final String sessionId,
                final boolean authenticated, final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            return loginMDS(user);
        }

        public OperationResultType setAllQuota(final OwnerType owner, final QuotaCategoryType quota,
                final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            // The quota is accepted and dropped. Nothing is stored, so no later call can read it
            // back.
            return ok();
        }

        public OperationResultType setQuotaManagementSetting(final QuotaManagementSettingType setting,
                final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            return ok();
        }

        /** The device keeps no job log of its own: there is nothing to read. */
        public LogType getLog(final List<LogNameType> logs, final FilterListType filter, final PagingFilterType paging,
                final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            return null;
        }

        public OperationResultType unsubscribeUserEvent(final UserEventNameListType events,
                final AddressListType addresses, final SessionTokenType session) {
            // None of the event subscription calls checks the session or keeps anything. Each
            // reports success, and the matching get calls fault as they do when there are none.
            return ok();
        }

        public OperationResultType subscribeUserEvent(final UserEventNameListType events,
                final SubscriptionInfoType info, final SessionTokenType session) {
            return ok();
        }

        public List<UserEventListSubscriptionInfoType> getAllUserEventSubscriptionInfo(final SessionTokenType session) throws EBridgeServiceException {
            throw noEvents();
        }

        public OperationResultType renewUserEventSubscription(final Object events, final SubscriptionInfoType info,
                final SessionTokenType session) {
            return ok();
        }

        public OperationResultType subscribeCredentialEvent(final StringListType events,
                final SubscriptionInfoType info, final SessionTokenType session) {
            return ok();
        }

        public OperationResultType renewCredentialEventSubscription(final StringListType events,
                final SubscriptionInfoType info, final SessionTokenType session) {
            return ok();
        }

        public OperationResultType unsubscribeCredentialEvent(final StringListType events,
                final AddressListType addresses, final SessionTokenType session) {
            return ok();
        }

        public List<CredentialEventListSubscriptionInfoType> getAllCredentialEventSubscriptionInfo(
                final SessionTokenType session) throws EBridgeServiceException {
            throw noEvents();
        }

        public List<WorkflowEventListSubscriptionInfoType> getAllWorkflowEventSubscriptionInfo(
                final SessionTokenType session) throws EBridgeServiceException {
            throw noEvents();
        }

        public OperationResultType unsubscribeWorkflowEvent(final WorkflowEventNameListType events,
                final AddressListType addresses, final Object workflow, final SessionTokenType session) {
            return ok();
        }

        public OperationResultType subscribeWorkflowEvent(final WorkflowEventNameListType events,
                final SubscriptionInfoType info, final String workflow, final SessionTokenType session) {
            return ok();
        }

        public OperationResultType renewWorkflowEventSubscription(final WorkflowEventNameListType events,
                final SubscriptionInfoType info, final String workflow, final SessionTokenType session) {
            return ok();
        }

        /** Every role offers the device's permissions. */
        public RoleSettingType getRole(final String name, final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            PrivilegeType privilege = new PrivilegeType();
            privilege.setName("Functions");
            for (String permission : PERMISSIONS) {
                NameEnableType entry = new NameEnableType();
                entry.setName(permission);
                entry.setEnable(true);
                privilege.getPermission().add(entry);
            }
            RoleSettingType role = new RoleSettingType();
            // The role name is echoed and the privileges are fixed. createRole, deleteRole and
            // importRoleInfoFile keep nothing, so every role name reads back with the same ten
            // enabled permissions.
            role.setName(name);
            role.getPrivilege().add(privilege);
            return role;
        }

        public OperationResultType deleteRole(final String name, final SessionTokenType session) {
            return ok();
        }

        public OperationResultType createRole(final RoleSettingType role, final SessionTokenType session) {
            return ok();
        }

        public OperationResultType importRoleInfoFile(final String name, final DataHandler file,
                final ImportMethodNameType method, final SessionTokenType session) {
            return ok();
        }

        public OperationResultType releaseScreen(final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            screenLocked = false;
            return ok();
        }

        public OperationResultType lockScreen(final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            screenLocked = true;
            return ok();
        }

        public OperationResultType endWorkflow(final String workflow, final SessionTokenType session) {
            return ok();
        }

        public MDSSettingType getMDSSetting(final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            // This returns the object last given to setMDSSetting. Before any set, it is an empty
            // MDSSettingType.
            return mds;
        }

        public OperationResultType setMDSSetting(final MDSSettingType setting, final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            mds = setting;
            return ok();
        }

        public Object getApplicationEnvironmentSetting(final String application, final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            // The application name is ignored. Every application gets the one stored browser
            // setting.
            return browser;
        }

        public OperationResultType setApplicationEnvironmentSetting(final EWBEnvironmentSettingType setting,
                final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            browser = setting;
            return ok();
        }

        /** The device control service (ODCA, version 3.0 only) and the scanner (on this same port). */
        public List<AbstractNetworkSettingType> getNetworkSetting(final StringListType types,
                final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            List<AbstractNetworkSettingType> settings = new ArrayList<>();
            // Types other than ODCA and DPWS are skipped. For example, a request for ODCA and SNMP
            // gives a list of one entry.
            for (String type : types.getItem()) {
                if ("ODCA".equals(type)) {
                    ODCAServiceType odca = new ODCAServiceType();
                    odca.setSupportVersion(ODCA_VERSION);
                    settings.add(odca);
                } else if ("DPWS".equals(type)) {
                    DPWSProtocolType dpws = new DPWSProtocolType();
                    dpws.setEnableSSL(scannerSsl);
                    // The scanner port reported is always this same HTTP port.
                    dpws.setScannerPortNumber(getPort());
                    settings.add(dpws);
                }
            }
            return settings;
        }

        public OperationResultType setNetworkSetting(final List<AbstractNetworkSettingType> settings,
                final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            for (AbstractNetworkSettingType setting : settings) {
                // Any ODCA version but V3.0 fails the whole call. A DPWS entry earlier in the list
                // has already set scannerSsl by then; for example, DPWS with SSL on followed by
                // ODCA V4.0 stores true and still returns OPERATION_FAILED.
                if (setting instanceof ODCAServiceType odca && !ODCA_VERSION.equals(odca.getSupportVersion())) {
                    return OperationResultType.OPERATION_FAILED;
                }
                if (setting instanceof DPWSProtocolType dpws) {
                    // Only the SSL flag is kept, and it is only reported back. The Jetty server
                    // built in the constructor serves plain HTTP whatever its value.
                    scannerSsl = dpws.isEnableSSL();
                }
            }
            return ok();
        }

        public Object getSecuritySetting(final String name, final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            // The name is ignored. Every request gets the one stored setting, which the
            // constructor fills with empty user, network and TopAccess parts.
            return authentication;
        }

        public void setSecuritySetting(final AuthenticationSettingType setting, final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            authentication = setting;
        }

        public void selectScreen(final String screen, final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            // The screen is recorded as "native:" plus its name. For example, "Home" gives
            // "native:Home", which getPanelPage then returns.
            showOnPanel("native:" + screen);
        }

        public OperationResultType changeEWBURL(final String url, final SessionTokenType session)
                throws EBridgeServiceException {
            check(session);
            showOnPanel(url);
            return ok();
        }

        public EnergySaveSetting getEnergySaveSetting(final SessionTokenType session) throws EBridgeServiceException {
            check(session);
            EnergySaveSetting energySave = new EnergySaveSetting();
            // The auto-clear value is fixed at 60, and no call changes it.
            energySave.setAutoClear(60);
            return energySave;
        }

        /** Panel management is a version 4 function: this device has none. */
        public PanelManagementSettingType getPanelManagementSetting(final SessionTokenType session)
                throws EBridgeServiceException {
            throw fault("Not supported");
        }

        public OperationResultType setPanelManagementSetting(final PanelManagementSettingType setting,
                final SessionTokenType session) throws EBridgeServiceException {
            throw fault("Not supported");
        }
    }

    /** The scanner: a platen only, PDF and JPEG, colour, grey and black and white, up to A3. */
    @WebService(endpointInterface = "com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerServiceType",
            targetNamespace = ScannerService.NAMESPACE)
    public class Scanner implements ScannerServiceType {

        public GetScannerElementsResponseType getScannerElements(final GetScannerElementsRequestType request) {
            ScannerElements elements = new ScannerElements();
            for (javax.xml.namespace.QName name : request.getRequestedElements().getName()) {
                ScannerElementDataType data = new ScannerElementDataType();
                // Elements are matched on the end of their local name. Any other requested element
                // still adds an empty data entry to the response.
                if (name.getLocalPart().endsWith("ScannerConfiguration")) {
                    data.setScannerConfiguration(configuration());
                } else if (name.getLocalPart().endsWith("ScannerStatus")) {
                    ScannerState state = new ScannerState();
                    // The scanner is always reported idle, even while a job waits to be retrieved.
                    state.setValue(ScannerStateWKVType.IDLE.value());
                    ScannerStatusType status = new ScannerStatusType();
                    status.setScannerState(state);
                    data.setScannerStatus(status);
                }
                elements.getElementData().add(data);
            }
            GetScannerElementsResponseType response = new GetScannerElementsResponseType();
            response.setScannerElements(elements);
            return response;
        }

        /** A ticket is valid when it asks for a format the scanner writes. */
        public ValidateScanTicketResponseType validateScanTicket(final ValidateScanTicketRequestType request) {
            ValidTicket valid = new ValidTicket();
            // Only the format is checked. The corrected ticket goes back empty whatever the
            // request held.
            valid.setValue(FORMATS.contains(formatOf(request.getScanTicket())));
            ValidScanTicket corrected = new ValidScanTicket();
            ValidationInfo info = new ValidationInfo();
            info.setValidTicket(valid);
            info.setValidScanTicket(corrected);
            ValidateScanTicketResponseType response = new ValidateScanTicketResponseType();
            response.setValidationInfo(info);
            return response;
        }

        public CreateScanJobResponseType createScanJob(final CreateScanJobRequestType request) {
            String format = formatOf(request.getScanTicket());
            JobId id = new JobId();
            id.setValue(lastJobId.incrementAndGet());
            // An unsupported or missing format is replaced by pdf rather than refused. For
            // example, a ticket asking for tiff makes a pdf job.
            scanJobs.put(id.getValue(), FORMATS.contains(format) ? format : FORMATS.getFirst());
            JobToken token = new JobToken();
            // The token is random and kept nowhere. retrieveImage finds the job by its id alone.
            token.setValue(UUID.randomUUID().toString());
            DocumentFormatExtType finalFormat = new DocumentFormatExtType();
            finalFormat.setValue(scanJobs.get(id.getValue()));
            InputSource platen = new InputSource();
            // Every job reports the platen as its input source. Colour, resolution and size in the
            // ticket are neither used nor echoed.
            platen.setValue(DocumentInputSourceWKVType.PLATEN.value());
            DocumentFinalParameters parameters = new DocumentFinalParameters();
            parameters.setFormat(finalFormat);
            parameters.setInputSource(platen);
            CreateScanJobResponseType response = new CreateScanJobResponseType();
            response.setJobId(id);
            response.setJobToken(token);
            response.setDocumentFinalParameters(parameters);
            return response;
        }

        /** The page on the platen, once per job, in the job's format. */
        public RetrieveImageResponseType retrieveImage(final RetrieveImageRequestType request) {
            // Removing the entry limits each job to one page. A second retrieval for the same id,
            // or one for an id never created, reaches the exception below, which CXF sends back as
            // a SOAP fault.
            String format = scanJobs.remove(request.getJobId().getValue());
            if (format == null) {
                throw new IllegalStateException("the server has no images available to aquire.");
            }
            // The page count runs across all jobs, so the third page retrieved reads "Page 3"
            // whichever job it belongs to.
            int page = pagesScanned.incrementAndGet();
            ScanData data = new ScanData();
            data.setValue(new DataHandler(new jakarta.mail.util.ByteArrayDataSource(scanPage(page, format),
                    "pdf".equals(format) ? "application/pdf" : "image/jpeg")));
            RetrieveImageResponseType response = new RetrieveImageResponseType();
            response.setScanData(data);
            return response;
        }

        public CancelJobResponseType cancelJob(final CancelJobRequestType request) {
            return new CancelJobResponseType();
        }

        private String formatOf(final ScanTicketType ticket) {
            DocumentFormatType format = ticket.getDocumentParameters().getFormat();
            return format == null ? null : format.getValue();
        }

        private ScannerConfigurationType configuration() {
            FormatsSupported formats = new FormatsSupported();
            for (String format : FORMATS) {
                DocumentFormatExtType entry = new DocumentFormatExtType();
                entry.setValue(format);
                formats.getFormatValue().add(entry);
            }
            DeviceSettings settings = new DeviceSettings();
            settings.setFormatsSupported(formats);
            ColorEntriesType colors = new ColorEntriesType();
            for (ColorWKVType color : List.of(ColorWKVType.RGB_24, ColorWKVType.GRAYSCALE_8, ColorWKVType.BLACK_AND_WHITE_1)) {
                ColorEntry entry = new ColorEntry();
                entry.setValue(color.value());
                colors.getColorEntry().add(entry);
            }
            Widths widths = new Widths();
            Heights heights = new Heights();
            for (int dpi : new int[] {200, 300, 600}) {
                widths.getWidth().add(number(dpi));
                heights.getHeight().add(number(dpi));
            }
            ResolutionsType resolutions = new ResolutionsType();
            resolutions.setWidths(widths);
            resolutions.setHeights(heights);
            PlatenType platen = new PlatenType();
            platen.setPlatenColor(colors);
            platen.setPlatenResolutions(resolutions);
            platen.setPlatenMinimumSize(size(1000, 1000));
            // In thousandths of an inch, this is 11.7 by 17 inches at most and 1 by 1 inch at
            // least.
            platen.setPlatenMaximumSize(size(11700, 17000));
            ScannerConfigurationType configuration = new ScannerConfigurationType();
            configuration.setDeviceSettings(settings);
            configuration.setPlaten(platen);
            return configuration;
        }

        private IntOneExtType number(final int value) {
            IntOneExtType number = new IntOneExtType();
            number.setValue(value);
            return number;
        }

        /** In thousandths of an inch. */
        private DimensionsType size(final int width, final int height) {
            DimensionsType size = new DimensionsType();
            size.setWidth(number(width));
            size.setHeight(number(height));
            return size;
        }
    }

    /** The page the device draws: its serial number, the page number and the time. */
    private byte[] scanPage(final int page, final String format) {
        // 850 by 1100 pixels is 8.5 by 11 inches at 100 dpi. Whatever resolution the ticket asked
        // for, the JPEG keeps this size and the PDF stretches it over a Letter page.
        BufferedImage image = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.drawString("Page " + page + " scanned on " + serialNumber + " at " + new Date(), 50, 80);
        graphics.dispose();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if ("pdf".equals(format)) {
                try (PDDocument document = new PDDocument()) {
                    PDPage pdfPage = new PDPage(PDRectangle.LETTER);
                    document.addPage(pdfPage);
                    try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                        content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0,
                                PDRectangle.LETTER.getWidth(), PDRectangle.LETTER.getHeight());
                    }
                    document.save(out);
                }
            } else {
                ImageIO.write(image, "jpeg", out);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Scanning failed", e);
        }
    }

    /** The scanner's event source and subscription manager, at the root of the port. */
    @WebService(targetNamespace = "http://schemas.xmlsoap.org/ws/2004/08/eventing")
    public interface Eventing extends EventSource, SubscriptionManager {
    }

    @WebService(endpointInterface = "jp.co.toshibatec.e_studio.StandInDevice$Eventing",
            targetNamespace = "http://schemas.xmlsoap.org/ws/2004/08/eventing")
    public class Events implements Eventing {

        public void ack() {
        }

        public SubscribeResponse subscribeOp(final Subscribe request) {
            // Each subscription gets a new urn:uuid identifier in its manager reference. The
            // request's delivery address and expiry are not read, and nothing is ever delivered.
            String id = "urn:uuid:" + UUID.randomUUID();
            subscriptions.add(id);
            ReferenceProperties properties = new ReferenceProperties();
            properties.getAny().add(new org.xmlsoap.schemas.ws._2004._08.eventing.ObjectFactory().createIdentifier(id));
            EndpointReferenceType manager = new EndpointReferenceType();
            manager.setReferenceProperties(properties);
            SubscribeResponse response = new SubscribeResponse();
            response.setSubscriptionManager(manager);
            return response;
        }

        public void unsubscribeOp(final Unsubscribe request, final String subscription) {
            // An identifier that was never issued is ignored without a fault.
            subscriptions.remove(subscription);
        }
    }

    /** Whether a user's session is open on the panel and whether its screen is locked. */
    @Override
    public String toString() {
        return "StandInDevice[" + serialNumber + ", user=" + panelUser + ", locked=" + screenLocked
                + ", subscriptions=" + Collections.unmodifiableSet(subscriptions).size() + ", panel=" + panelPage + "]";
    }
}
