/*
 * Keeps an app's registration on one device's SOAP registration service in step with the wanted
 * settings, talking to the host given at construction over HTTPS on port 443. register reads the
 * current entry, then sends an update using the device's own checksum when anything differs, or a
 * put when no entry exists or the read ends in a SOAP fault. deleteRegistration likewise reads
 * first to get the checksum it must send. Each call takes a fresh port from one static service
 * instance, and each request carries a security header built from the caller's username and
 * password.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.XeroxUtil;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.service.ServiceException;
import com.xerox.webservices.office.cuiregistration._1.AllowSoftKeypadValueError_Exception;
import com.xerox.webservices.office.cuiregistration._1.BrowserNotSupportedException_Exception;
import com.xerox.webservices.office.cuiregistration._1.CUIRegistrationPort;
import com.xerox.webservices.office.cuiregistration._1.CUIRegistrationService;
import com.xerox.webservices.office.cuiregistration._1.ChecksumResponse;
import com.xerox.webservices.office.cuiregistration._1.DeleteRegistrationRequest;
import com.xerox.webservices.office.cuiregistration._1.FailedAuthentication_Exception;
import com.xerox.webservices.office.cuiregistration._1.FailedNoAuthenticationProvided_Exception;
import com.xerox.webservices.office.cuiregistration._1.GetInterfaceVersionRequest;
import com.xerox.webservices.office.cuiregistration._1.GetRegistrationRequest;
import com.xerox.webservices.office.cuiregistration._1.GetRegistrationResponse;
import com.xerox.webservices.office.cuiregistration._1.IPLockoutException_Exception;
import com.xerox.webservices.office.cuiregistration._1.InterfaceVersion;
import com.xerox.webservices.office.cuiregistration._1.InternalServerError_Exception;
import com.xerox.webservices.office.cuiregistration._1.InvalidArgumentException_Exception;
import com.xerox.webservices.office.cuiregistration._1.InvalidChecksumException_Exception;
import com.xerox.webservices.office.cuiregistration._1.InvalidStateException_Exception;
import com.xerox.webservices.office.cuiregistration._1.ListRegistrationsRequest;
import com.xerox.webservices.office.cuiregistration._1.ListRegistrationsResponse;
import com.xerox.webservices.office.cuiregistration._1.ListRegistrationsResponseElement;
import com.xerox.webservices.office.cuiregistration._1.PutRegistrationRequest;
import com.xerox.webservices.office.cuiregistration._1.Registration;
import com.xerox.webservices.office.cuiregistration._1.RegistrationExistsException_Exception;
import com.xerox.webservices.office.cuiregistration._1.RegistrationNotFoundException_Exception;
import com.xerox.webservices.office.cuiregistration._1.RegistryFullException_Exception;
import com.xerox.webservices.office.cuiregistration._1.UnsupportedArgumentException_Exception;
import com.xerox.webservices.office.cuiregistration._1.UpdateRegistrationRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the registration of an application with the device
 */
public class UIRegistrationSoapOutbound {

    private static final Logger logger = LoggerFactory.getLogger(UIRegistrationSoapOutbound.class);

    /**
     * Host name or address of the device. getProxy puts it into every endpoint URL and adds the
     * scheme and port 443 itself, so it should be a bare host.
     */
    private final String _hostName;

    /**
     * Built once when the class is initialised and shared by all instances; only the ports taken
     * from it are per call.
     */
    private static final CUIRegistrationService CUI_REGISTRATION_SERVICE = createCuiRegistrationService();

    public UIRegistrationSoapOutbound(final String hostName) {
        _hostName = hostName;
    }

    /**
     * Get version of the UI Registration service
     */
    public String getInterfaceVersion() {
        if (logger.isDebugEnabled()) {
            logger.debug("getInterfaceVersion - Device: " + _hostName);
        }

        // The request is sent empty, so the result depends only on the device's answer.
        InterfaceVersion r = getProxy().getInterfaceVersion(new GetInterfaceVersionRequest());
        // Joins the three parts with dots, e.g. major 2, minor 1, revision 0 gives "2.1.0".
        return r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getRevision();
    }

    /**
     * Vendor name - the copyright owner, limited to 30 characters
     */
    public static String getVendorName() {
        // Keeps at most the first 30 characters, so a longer owner name is cut and a shorter one
        // is returned unchanged; StringUtils.left gives null for a null owner.
        return StringUtils.left(ApplicationInfo.getInstance().getCopyrightOwner(), 30);
    }

    /**
     * Register app
     * 
     * @return new checksum
     */
    public int register(int checksum, final String name, final String description, final String descriptionUrl,
            final String iconUrl, final String appUrl, final String username, final String password,
            final EIPBrowser browser)
            throws InvalidArgumentException_Exception, RegistrationExistsException_Exception,
            RegistryFullException_Exception, UnsupportedArgumentException_Exception,
            BrowserNotSupportedException_Exception, FailedAuthentication_Exception,
            FailedNoAuthenticationProvided_Exception, InvalidStateException_Exception,
            InvalidChecksumException_Exception, IPLockoutException_Exception, InternalServerError_Exception,
            AllowSoftKeypadValueError_Exception {

        // Starts from the caller's checksum, so when nothing differs that same value is returned.
        int newChecksum = checksum;
        try {
            // A missing entry, reported either as RegistrationNotFoundException or as a SOAP
            // fault, leads to a put below; other exceptions propagate to the caller.
            GetRegistrationResponse resp = getRegistration(name, username, password);
            Registration entry = resp.getEntry();

            // A single difference is enough to update: the checksum, description, description URL,
            // small icon URL, app URL, or the browser enum name compared with the stored browser
            // type string.
            if (checksum != resp.getChecksum() || !description.equals(entry.getDescription())
                    || !descriptionUrl.equals(entry.getDescriptionUrl()) || !iconUrl.equals(entry.getSmallIconUrl())
                    || !appUrl.equals(entry.getUrl()) || !browser.name().equals(resp.getBrowserType())) {

                // This test only picks the log message; both branches go on to the same update.
                if (checksum != resp.getChecksum()) {
                    logger.debug("Checksum mismatch when registering app: " + appUrl + " desired checksum: " + checksum
                            + " response checksum: " + resp.getChecksum() + " so doing update registration");
                } else {
                    logger.debug("App attribute / browser type has changed:  desired appUrl: " + appUrl
                            + " response appUrl: " + entry.getUrl() + " desired browserType: " + browser.name()
                            + " response browserType: " + resp.getBrowserType() + " so doing update registration");
                }

                // Passes the device's current checksum rather than the caller's. For example, if
                // the caller holds 5 and the device reports 7, the update is sent with 7, and the
                // checksum the device then returns becomes the result.
                newChecksum = updateRegistration(name, description, descriptionUrl, iconUrl, appUrl,
                        resp.getChecksum(), username, password, browser);
                logger.debug("Successfully updated app registration: " + appUrl);
            } else {
                logger.debug("No app registration required as nothing has changed");
            }
        } catch (RegistrationNotFoundException_Exception rnfe) {
            logger.debug(
                    "Registration not found and so putting new registration: " + appUrl + " error: " + rnfe.getMessage());
            // The checksum returned by the put becomes the result, replacing the caller's value.
            newChecksum = putRegistration(name, description, descriptionUrl, iconUrl, appUrl, username, password,
                    browser);
            logger.debug("Successfully put new registration1: " + appUrl);
        } catch (SOAPFaultException sfe) {
            // Treat a SOAP fault as a missing registration and try a put registration.
            logger.debug(
                    "Registration received SOAP fault, now do a put registration: " + appUrl + " error: "
                            + sfe.getMessage());

            newChecksum = putRegistration(name, description, descriptionUrl, iconUrl, appUrl, username, password,
                    browser);
            logger.debug("Successfully put new registration2: " + appUrl);
        }

        // Result is the caller's checksum when nothing changed, otherwise the one returned by the
        // update or put; callers keep it for the next register call so an unchanged app needs no
        // write.
        return newChecksum;
    }

    /**
     * Creates a new entry with the fields set exactly as in updateRegistration: enabled, not
     * native, and carrying the truncated vendor name. Returns the device's checksum for the new
     * entry.
     */
    public int putRegistration(final String name, final String description, final String descriptionUrl,
            final String iconUrl, final String appUrl, final String username, final String password,
            final EIPBrowser browser)
            throws InvalidArgumentException_Exception, RegistrationExistsException_Exception,
            RegistryFullException_Exception, UnsupportedArgumentException_Exception,
            BrowserNotSupportedException_Exception, FailedAuthentication_Exception,
            FailedNoAuthenticationProvided_Exception,
            IPLockoutException_Exception, InternalServerError_Exception, AllowSoftKeypadValueError_Exception {

        Registration reg = new Registration();
        reg.setName(name);
        reg.setDescription(description);
        reg.setDescriptionUrl(descriptionUrl);
        reg.setIsDisabled(false);
        reg.setIsNative(false);
        reg.setSmallIconUrl(iconUrl);
        reg.setUrl(appUrl);
        reg.setVendorName(getVendorName());

        PutRegistrationRequest req = new PutRegistrationRequest();
        req.setEntry(reg);
        // The browser type is sent as the enum constant's name, the same string that register
        // compares with resp.getBrowserType().
        req.setBrowserType(browser.name());

        // A new header is built from the caller's credentials for each request.
        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);

        ChecksumResponse resp = getProxy().putRegistration(req, security);

        return resp.getChecksum();
    }

    /**
     * Replaces an existing entry with the given fields. Unlike a put, the request carries a
     * checksum, which register takes from a fresh getRegistration so that it matches the device's
     * current entry.
     */
    public int updateRegistration(final String name, final String description, final String descriptionUrl,
            final String iconUrl, final String appUrl, final int checksum, final String username, final String password,
            final EIPBrowser browser)
            throws InvalidArgumentException_Exception, RegistrationNotFoundException_Exception,
            UnsupportedArgumentException_Exception, BrowserNotSupportedException_Exception,
            FailedAuthentication_Exception, FailedNoAuthenticationProvided_Exception, IPLockoutException_Exception,
            InternalServerError_Exception, InvalidStateException_Exception, InvalidChecksumException_Exception,
            AllowSoftKeypadValueError_Exception {
        Registration reg = new Registration();
        reg.setName(name);
        reg.setDescription(description);
        reg.setDescriptionUrl(descriptionUrl);
        reg.setIsDisabled(false);
        reg.setIsNative(false);
        reg.setSmallIconUrl(iconUrl);
        reg.setUrl(appUrl);
        reg.setVendorName(getVendorName());

        UpdateRegistrationRequest req = new UpdateRegistrationRequest();
        req.setEntry(reg);
        req.setBrowserType(browser.name());
        req.setChecksum(checksum);

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);

        ChecksumResponse resp = getProxy().updateRegistration(req, security);

        return resp.getChecksum();
    }

    /**
     * Returns only the names of the registered apps, one per response element in the order the
     * device sends them; other element fields are dropped.
     */
    public List<String> listRegistrations(String username, String password) throws InternalServerError_Exception {
        ListRegistrationsRequest req = new ListRegistrationsRequest();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);

        ListRegistrationsResponse resp = getProxy().listRegistrations(req, security);
        List<String> result = new ArrayList<>();
        for (ListRegistrationsResponseElement element : resp.getElement()) {
            result.add(element.getName());
        }

        return result;
    }

    /**
     * Reads one entry by name. The response carries the entry together with its checksum and
     * browser type, which register and deleteRegistration both rely on.
     */
    private GetRegistrationResponse getRegistration(String name, String username, String password)
            throws RegistrationNotFoundException_Exception, InternalServerError_Exception {
        GetRegistrationRequest req = new GetRegistrationRequest();
        req.setName(name);

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        return getProxy().getRegistration(req, security);
    }

    /**
     * A missing registration is not treated as an error: not-found, invalid-checksum and
     * SOAP-fault cases are logged at debug level and the method returns normally. The other
     * declared exceptions still reach the caller.
     */
    public void deleteRegistration(final String name, final String username, final String password)
            throws InvalidArgumentException_Exception, InvalidStateException_Exception,
            FailedAuthentication_Exception, FailedNoAuthenticationProvided_Exception,
            IPLockoutException_Exception, InternalServerError_Exception {

        try {
            // Reading first supplies the checksum that the delete request must carry.
            GetRegistrationResponse resp = getRegistration(name, username, password);

            DeleteRegistrationRequest req = new DeleteRegistrationRequest();
            req.setChecksum(resp.getChecksum());
            req.setName(name);

            SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
            getProxy().deleteRegistration(req, security);
        } catch (RegistrationNotFoundException_Exception rnfe) {
            logger.debug("Delete App reg not found: " + rnfe.getMessage());
        } catch (InvalidChecksumException_Exception ice) {
            logger.debug("Delete App invalid checksum: " + ice.getMessage());
        } catch (SOAPFaultException sfe) {
            logger.debug("Delete App error: " + sfe.getMessage());
        }
    }

    /**
     * Builds the HTTPS endpoint on port 443 with the fixed service path on every call and attaches
     * it to a new port from the shared service.
     */
    private CUIRegistrationPort getProxy() {
        URL url;
        try {
            String protocol = "https";
            url = new URL(protocol, _hostName, 443, "/webservices/office/cuiregistration/1");
        } catch (MalformedURLException e) {
            // A malformed URL from a bad host value is rethrown as the unchecked ServiceException,
            // so callers never see MalformedURLException.
            throw new ServiceException(e.getMessage(), e);
        }

        CUIRegistrationPort port = CUI_REGISTRATION_SERVICE.getCUIRegistration();
        // The port is configured through XeroxUtil with this call's URL before it is returned.
        XeroxUtil.configurePort(((BindingProvider) port), url);
        return port;
    }

    /**
     * Loads the WSDL from the classpath relative to CUIRegistrationService and wraps the service
     * so SOAP payloads are logged; it runs once, through the static field initialiser.
     */
    private static CUIRegistrationService createCuiRegistrationService() {
        return SOAPLogMessageHandler.attachPayloadLogger(
                new CUIRegistrationService(CUIRegistrationService.class.getResource("WSDL/CUIRegistration.wsdl"),
                        new QName("http://www.xerox.com/webservices/office/cuiregistration/1", "CUIRegistrationService")),
                CUIRegistrationService.class);
    }
}
