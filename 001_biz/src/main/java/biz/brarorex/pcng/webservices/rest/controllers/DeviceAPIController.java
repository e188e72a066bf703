/*
 * Serves a read-only REST API under /device/1 for external devices: it lists devices, fetches one
 * device, reports a user's available credit at a device and prices copy jobs for each paper size.
 * PrinterManager supplies devices, and printerToDevice turns each one into a Device bean. That
 * bean carries the logged-in user from ExtDeviceIntegrationAPI and a self link built from the
 * current request. Credit and cost lookups run inside TransactionHelper.runInTransaction and first
 * resolve an account: the named shared account when account-name is given, otherwise the user's
 * personal account. Failed lookups throw the nested NoSuch* exceptions, which handleNotFound turns
 * into plain-text 404 replies.
 */
package biz.brarorex.pcng.webservices.rest.controllers;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.NetworkUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.DeviceUserInfo;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/device/1")
public class DeviceAPIController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceAPIController.class);

    public static final String PATH = "/device/1";

    private final UserManager userManager;
    private final AccountManager accountManager;
    private final PrinterManager printerManager;
    private final ExtDeviceIntegrationAPI extDeviceIntegrationAPI;
    private final TransactionHelper transactionHelper;

    /**
     * Read only by createDeviceLink, which takes the scheme, server name, port and servlet path of
     * the request being served from it.
     */
    @Autowired
    HttpServletRequest request;


    @Autowired
    public DeviceAPIController(final UserManager userManager,
                               final AccountManager accountManager,
                               final PrinterManager printerManager,
                               final ExtDeviceIntegrationAPI extDeviceIntegrationAPI,
                               final TransactionHelper transactionHelper) {
        this.accountManager = accountManager;
        this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
        this.userManager = userManager;
        this.printerManager = printerManager;
        this.transactionHelper = transactionHelper;
    }

    /**
     * Both parameters are optional. A blank type selects every external device type; otherwise
     * EXT_ is prefixed, so type=FOO looks up EXT_FOO, which matches the prefix printerToDevice
     * strips. A null serial number is passed into the filter unchanged.
     */
    @GetMapping(path = {"/", ""}, produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    public List<Device> getDevices(
            @RequestParam(name = "serialNumber", required = false) String serialNo,
            @RequestParam(name = "type", required = false) String type
    ) {
        final PrinterFilter f = new PrinterFilter();
        f.setSerialNumber(serialNo);
        final Set<DeviceType> deviceTypes;
        if (StringUtils.isBlank(type)) {
            deviceTypes = DeviceType.anyExternalDevice();
        } else {
            deviceTypes = DeviceType.namedDeviceTypes("EXT_" + type);
        }
        // Collecting into DeviceList rather than a plain list gives the XML form its devices root
        // element.
        final List<Device> deviceList = printerManager.findByType(deviceTypes, f, null, false, -1, -1).stream()
                .map(this::printerToDevice)
                .collect(Collectors.toCollection(DeviceList::new));
        logger.debug("getDevices: serialNo={}, type={}: return {} devices", serialNo, type, deviceList.size());
        return deviceList;
    }

    /**
     * A name that matches no device throws NoSuchDeviceException, which reaches the client as a
     * 404 with that exception's message.
     */
    @GetMapping(path = "/{name}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    public Device getDevice(@PathVariable String name) {
        return printerToDevice(findDevice(name).orElseThrow(() -> new NoSuchDeviceException(name)));
    }

    @GetMapping(path = "/{deviceName}/available-credit", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    public UserCredit getAvailableCredit(@PathVariable String deviceName, @RequestParam("username") String userName,
                                         @RequestParam(value = "account-name", required = false) String accountName,
                                         @RequestParam(value = "child-account-name", required = false) String childAccountName) {
        logger.debug("Getting credit for user: {}, {}", userName, accountName == null ? "personal account" : asString(accountName, childAccountName));
        // The account is resolved before the device, so when both are missing the user or account
        // error is the one reported, unlike getCopyCosts.
        return transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<UserCredit>) () -> {
            final Account account = findAccount(userName, accountName, childAccountName).orElseThrow(userOrAccountNotFound(userName, accountName, childAccountName));
            final Printer device = findDevice(deviceName).orElseThrow(() -> new NoSuchDeviceException(deviceName));
            // Uses the same convention as getCopyCosts: a built-in user account goes as null and
            // any other account as its id. The returned credit and restricted flag are copied
            // unchanged into UserCredit.
            final AvailableCreditAndBalance creditAndBalance = extDeviceIntegrationAPI.getAvailableCreditAndBalance(device.getId(), userName, account.isBuiltInUserAccount() ? null : account.getId());
            return new UserCredit(creditAndBalance.getAvailableCredit(), creditAndBalance.isRestricted());
        });
    }

    /**
     * When paper-sizes is absent, every size in PaperSizeEnum is priced. The device is resolved
     * before the account here, so a missing device wins over a missing user or account.
     */
    @GetMapping(path = "/{deviceName}/copy-costs", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    public List<PageCost> getCopyCosts(@PathVariable String deviceName, @RequestParam("username") String userName,
                                       @RequestParam(value = "account-name", required = false) String accountName,
                                       @RequestParam(value = "child-account-name", required = false) String childAccountName,
                                       @RequestParam(value = "paper-sizes", required = false) List<String> paperSizes) {
        logger.debug("Getting job costs on device '{}' for user: {}, {} and paper sizes: {}", deviceName, userName, accountName == null ? "personal account" : asString(accountName,
                childAccountName), paperSizes == null ? "<ALL>" : paperSizes);
        return transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<List<PageCost>>) () -> {
            final Printer device = findDevice(deviceName).orElseThrow(() -> new NoSuchDeviceException(deviceName));
            final Account userAccount = findAccount(userName, accountName, childAccountName).orElseThrow(userOrAccountNotFound(userName, accountName, childAccountName));
            // The built-in user account is passed as null, and any other account by its id.
            final Long sharedAccountId = userAccount.isBuiltInUserAccount() ? null : userAccount.getId();
            return calculateStandardPageJobCosts(device.getId(), userName, sharedAccountId, paperSizes);
        });
    }

    /**
     * Keeps each enum entry whose name appears in paperSizes. Unknown names are therefore ignored,
     * an empty list yields an empty PageCosts, and the output follows the enum list's order rather
     * than the request's. For example, one valid size name plus one unknown name gives a single
     * PageCost.
     */
    private List<PageCost> calculateStandardPageJobCosts(final long deviceId, String userName, final @Nullable Long sharedAccountId, final List<String> paperSizes) {
        return PaperSizeEnum.getEnumList().stream()
                .filter(paperSizeEnum -> paperSizes == null || paperSizes.contains(paperSizeEnum.getName()))
                .map(paperSizeEnum -> calculateStandardPageJobCosts(deviceId, paperSizeEnum, userName, sharedAccountId))
                .collect(Collectors.toCollection(PageCosts::new));
    }

    /**
     * Makes four calculatePageCost calls per paper size, so a full listing costs four times the
     * number of sizes. The flag pair (false,false) is stored as colorSimplex and (true,true) as
     * grayscaleDuplex.
     */
    private PageCost calculateStandardPageJobCosts(final long deviceId, final PaperSizeEnum paperSizeEnum, String userName, final @Nullable Long sharedAccountId) {
        double colorSimplex = extDeviceIntegrationAPI.calculatePageCost(deviceId, userName, sharedAccountId, paperSizeEnum, false, false);
        double grayscaleSimplex = extDeviceIntegrationAPI.calculatePageCost(deviceId, userName, sharedAccountId, paperSizeEnum, true, false);
        double colorDuplex = extDeviceIntegrationAPI.calculatePageCost(deviceId, userName, sharedAccountId, paperSizeEnum, false, true);
        double grayscaleDuplex = extDeviceIntegrationAPI.calculatePageCost(deviceId, userName, sharedAccountId, paperSizeEnum, true, true);
        // The constructor takes duplex before simplex for each colour mode, which is not the order
        // of the calls above, so argument positions must be checked when editing.
        return new PageCost(paperSizeEnum, colorDuplex, colorSimplex, grayscaleDuplex, grayscaleSimplex);
    }

    /**
     * Turns the manager's nullable result into an Optional so callers can choose which exception
     * to throw.
     */
    private Optional<Printer> findDevice(final String name) {
        return Optional.ofNullable(printerManager.findDevice(name));
    }

    /**
     * Decides lazily by the same test as findAccount. With an accountName set, the shared account
     * was missing and the error names the account; otherwise the user's account was missing and
     * the error names the user.
     */
    private static Supplier<? extends RuntimeException> userOrAccountNotFound(final String userName, final String accountName, final String childAccountName) {
        return () -> {
            if (accountName != null) {
                return new NoSuchAccountException(accountName, childAccountName);
            } else {
                return new NoSuchUserException(userName);
            }
        };
    }

    /**
     * childAccountName is used only together with accountName. Without an accountName, the
     * USER-type account is looked up by userName and any child name is ignored.
     */
    private Optional<Account> findAccount(String userName, String accountName, String childAccountName) {
        if (accountName != null) {
            return Optional.ofNullable(accountManager.getSharedAccountByName(accountName, childAccountName));
        } else {
            return Optional.ofNullable(accountManager.getUserAccount(userName, AccountTypeEnum.USER));
        }
    }

    @ExceptionHandler({
            NoHandlerFoundException.class,
            NoSuchDeviceException.class,
            NoSuchUserException.class,
            NoSuchAccountException.class
    })
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public ResponseEntity<String> handleNotFound(final Exception e) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        String message = e.getMessage();
        return new ResponseEntity<>(message, headers, HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(HttpMessageNotWritableException.class)
    public ResponseEntity<String> handleInternalServerError(Exception e) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        String message = e.getMessage();
        return new ResponseEntity<>(message, headers, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public static class NoSuchDeviceException extends RuntimeException {
        private static final long serialVersionUID = 8649032663041511460L;

        NoSuchDeviceException(final String name) {
            super("Device with name '" + name + "' does not exist.");
        }
    }

    public static class NoSuchUserException extends RuntimeException {
        private static final long serialVersionUID = 2224111762315052842L;

        NoSuchUserException(final String name) {
            super("User with name '" + name + "' does not exist.");
        }
    }

    public static class NoSuchAccountException extends RuntimeException {
        private static final long serialVersionUID = -8760319323796433339L;

        /**
         * Uses asString so the message shows parent and child in the same slash form the debug
         * logs use.
         */
        NoSuchAccountException(final String accountName, final String childAccountName) {
            super("Account with name '" + asString(accountName, childAccountName) + "' does not exist.");
        }
    }

    /**
     * Example: ("Dept", "Team") gives Dept/Team, and ("Dept", null) gives Dept.
     */
    private static String asString(final String accountName, final String childAccountName) {
        return accountName + (childAccountName == null ? "" : "/" + childAccountName);
    }

    @XmlRootElement
    public static class Device {

        public Device() {
        }

        private Device(String name,
                       String type,
                       String serialNumber,
                       @Nullable DeviceUser loggedInUser,
                       String link,
                       String address) {
            this.name = name;
            this.type = type;
            this.serialNumber = StringUtils.trimToNull(serialNumber);
            this.loggedInUser = loggedInUser;
            this.link = StringUtils.trimToNull(link);
            this.address = StringUtils.trimToNull(address);
        }

        @XmlElement
        public String name;

        @XmlElement
        public String type;

        @XmlElement
        public String serialNumber;

        @XmlElement
        public @Nullable
        DeviceUser loggedInUser;

        @XmlElement
        public String link;

        @XmlElement
        public String address;
    }

    /**
     * Strips the EXT_ prefix from the type name, so clients see the same value they would pass as
     * getDevices' type parameter.
     */
    private Device printerToDevice(Printer p) {
        String devType = StringUtils.removeStart(p.getDeviceType().getName(), "EXT_");
        // An absent hostname attribute defaults to empty, which skips resolution below and ends up
        // as a null address through trimToNull.
        String devHost = p.getAttributes().getBoundStringValue("ext-device.hostname", "").getValue();

        // If the configured host is not an IP address, try to resolve it to one.
        if (!devHost.isEmpty() && !NetworkUtils.isIpAddress(devHost)) {
            try {
                // This is a DNS lookup for each device on each request. If it fails, the
                // configured name is kept as the address and the failure is logged only at debug
                // level.
                InetAddress addr = InetAddress.getByName(devHost);
                devHost = addr.getHostAddress();
            } catch (UnknownHostException uhe) {
                logger.debug("Unable to resolve host to IP address: {}", devHost);
            }
        }

        return new Device(
                p.getPrinterName(),
                devType,
                p.getSerialNumber(),
                loggedInUser(p).orElse(null),
                createDeviceLink(p.getPrinterName()),
                devHost
        );
    }

    @XmlRootElement
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY) // allow Jackson to access non-public fields for serialisation
    public static class DeviceUser {

        @XmlElement String username;
        @XmlElement String fullName;
        @XmlElement String email;
        @XmlElement String homeDirectory;
        @XmlElement String cardNumber;
        @XmlElement String office;
        @XmlElement String department;
        @XmlElement String sharedAccountName;

        public DeviceUser() {
        } // required by JAXB

        public DeviceUser(String username, String fullName, String email, String homeDirectory, String cardNumber,
                          String office, String department, String sharedAccountName) {
            this.username = username;
            this.sharedAccountName = sharedAccountName;
            this.fullName = StringUtils.trimToNull(fullName);
            this.email = StringUtils.trimToNull(email);
            this.homeDirectory = StringUtils.trimToNull(homeDirectory);
            this.cardNumber = StringUtils.trimToNull(cardNumber);
            this.office = StringUtils.trimToNull(office);
            this.department = StringUtils.trimToNull(department);
        }
    }

    /**
     * Returns empty when the device reports no logged-in user or when UserManager does not know
     * that username. The shared account name is filled only when the device info has a shared
     * account id that resolves to an account.
     */
    private Optional<DeviceUser> loggedInUser(final Printer printer) {
        final DeviceUserInfo deviceUserInfo = extDeviceIntegrationAPI.getLoggedInUser(printer.getId());
        final User user = Optional.ofNullable(deviceUserInfo)
                .map(u -> userManager.getUser(u.getUsername()))
                .orElse(null);
        if (user != null) {
            // deviceUserInfo cannot be null at this point because user was found through it, so
            // this chain only guards a missing shared account id or account.
            final String sharedAccountName = Optional.ofNullable(deviceUserInfo)
                    .map(DeviceUserInfo::getSharedAccountId)
                    .map(extDeviceIntegrationAPI::getSharedAccountById)
                    .map(SharedAccount::getAccountFullName)
                    .orElse(null);
            return Optional.of(new DeviceUser(
                    user.getUserName(),
                    user.getFullName(),
                    user.getEmail(),
                    user.getHomeDirectory(),
                    user.getCardNumber(),
                    user.getOffice(),
                    user.getDepartment(),
                    sharedAccountName
            ));
        } else {
            return Optional.empty();
        }
    }

    @XmlRootElement(name = "devices")
    public static class DeviceList<T> extends ArrayList<T> {
        private static final long serialVersionUID = 864431589841264460L;

        @XmlElement(name = "device", type = Device.class)
        public List<T> getDevices() {
            return this;
        }
    }

    @XmlRootElement
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY) // allow Jackson to access non-public fields for serialisation
    public static class UserCredit {

        @XmlElement
        double credit;

        @XmlElement
        boolean restricted;

        public UserCredit(final double credit, final boolean restricted) {
            this.credit = credit;
            this.restricted = restricted;
        }

        public UserCredit() {
        }
    }

    /**
     * Appends /device/1/ and the device name to the base URI, then encodes the result, so a device
     * named Lab 1 gets a link ending in /device/1/Lab%201.
     */
    private String createDeviceLink(String deviceName) {
        return UriComponentsBuilder.fromUriString(getBaseURI(request))
                .path(DeviceAPIController.PATH)
                .path("/")
                .path(deviceName)
                .build()
                .encode()
                .toUriString();
    }

    private static String getBaseURI(HttpServletRequest r) {
        // The port is always written out explicitly, even when it is the scheme's default.
        return r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort() + getRealServletPath(r);
    }

    /**
     * For a forwarded request, the servlet path the client originally called replaces the forward
     * target's path, so links point back at the client-facing URL.
     */
    private static Object getRealServletPath(final HttpServletRequest r) {
        return Optional.ofNullable(r.getAttribute(RequestDispatcher.FORWARD_SERVLET_PATH))
                .orElse(r.getServletPath());
    }

    @XmlRootElement
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY) // allow Jackson to access non-public fields for serialisation
    public static class PageCost {

        @XmlElement String paperSize;
        @XmlElement double colorDuplex;
        @XmlElement double colorSimplex;
        @XmlElement double grayscaleDuplex;
        @XmlElement double grayscaleSimplex;

        public PageCost() {
        }

        public PageCost(final PaperSizeEnum paperSize, final double colorDuplex, final double colorSimplex, final double grayscaleDuplex, final double grayscaleSimplex) {
            this.colorDuplex = colorDuplex;
            this.colorSimplex = colorSimplex;
            this.grayscaleDuplex = grayscaleDuplex;
            this.grayscaleSimplex = grayscaleSimplex;
            this.paperSize = paperSize.getName();
        }

    }

    @XmlRootElement(name = "pageCosts")
    public static class PageCosts<T> extends ArrayList<T> {
        private static final long serialVersionUID = -2278651756478269627L;

        @XmlElement(name = "pageCost", type = PageCost.class)
        public List<T> getPageCosts() {
            return this;
        }
    }

}
